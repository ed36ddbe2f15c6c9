/*
 * Exposes a PDF conversion binder that only callers from a fixed package list may use. onBind
 * hands out the stub only for one action, and each stub method first checks the caller through
 * isWhiteListCalling. A conversion copies the content URI into a private ".topdf" directory and
 * runs PDFConverterTool on the task executor while holding one lock, so conversions run one at a
 * time. It then grants read access to the output to every listed package and reports through the
 * callback, after which the copied input is deleted. Cancellation runs on a separate cached pool
 * without that lock, so it can reach PDFConverterTool while a conversion is running.
 */
package cn.norvavio.moffice.service.lite.work.exportpdf;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.norvavio.moffice.plugin.app.PluginApp;
import cn.norvavio.moffice.plugin.app.parser.StringUtil;
import cn.norvavio.moffice.plugin.app.provider.MofficeFileProvider;
import cn.norvavio.moffice.plugin.app.util.ClearBackUp;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.plugin.app.util.MD5Util;
import cn.norvavio.moffice.service.lite.exposedservice.ThreadExecutorControl;
import cn.norvavio.moffice.service.lite.pdfconvertertool.PDFConverterTool;
import cn.norvavio.moffice.service.work.pdfconverter.CancelConverCallback;
import cn.norvavio.moffice.service.work.pdfconverter.PDFConverterCallback;
import cn.norvavio.moffice.service.work.pdfconverter.PDFConverterService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewPdfConverterLiteService extends Service {
    /**
     * onBind returns a binder only for this exact action; any other action gets null.
     */
    static final String PdfConverter_New_Action = "cn.norvavio.moffice.service.lite.work.exportpdf.action";
    /**
     * Prefix for MIME types like "exportpdf/docx": when MimeTypeMap knows no extension, the part
     * after the prefix ("docx") is used as the extension.
     */
    static final String mimeTypeFormat = "exportpdf/";
    ExecutorService executorService;
    ThreadExecutorControl mThreadExecutorControl;
    PDFConverterService.PDFConverterServiceStub mPDFConverterService;
    /**
     * Held for the whole body of each conversion task, so tasks on the task executor convert one
     * at a time.
     */
    Object mPdfConverterLock = new Object();
    /**
     * UID whose verdict mIsWhiteListCalling holds; the starting value marks that nothing is cached
     * yet, and onDestroy puts it back.
     */
    private int mCurrentCallingUId = -10001;
    private String dirPath;
    private boolean mIsWhiteListCalling = false;

    /**
     * Callers must map to one of these package names, and every output URI is granted read access
     * for each of them.
     */
    private final String[] WHITE_LIST = new String[]{
            "com.android.printspooler",
            "cn.norvavio.kmo.mi_kmoservice_sdk",
            "com.huawei.printservice",
            "cn.norvavio.moffice.work.exportpdf",
            "com.sec.android.app.myfiles"
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent or any other action yields a null binder, so the bind gives the client no
        // interface.
        if (intent == null) {
            return null;
        }
        String action = intent.getAction();
        IBinder ret = null;
        if (!TextUtils.isEmpty(action) && PdfConverter_New_Action.equals(action)) {
            ret = getPDFConverterService();
        }
        return ret;
    }

    /**
     * PluginApp is set up here, since a process that only runs this service has not done it yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PluginApp.getInstance().init(getApplicationContext());
        // dirPath ends in "/.topdf/", and the worker builds file paths by plain concatenation, so
        // the trailing slash is needed.
        dirPath = PluginApp.getInstance().getContext().getFilesDir().getAbsolutePath().concat(File.separator)
                + ".topdf/";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cached caller verdict and drops the binder and executors; the getters rebuild
        // them lazily if they are needed again.
        mCurrentCallingUId = -10001;
        mIsWhiteListCalling = false;
        if (mPDFConverterService != null) {
            mPDFConverterService = null;
        }

        executorService = null;
        mThreadExecutorControl = null;
    }


    /**
     * Builds the stub once and reuses it. Refused callers of convertToPdf and cancelConvert get
     * Authority_Fail, while the other methods do nothing for them.
     */
    private PDFConverterService.PDFConverterServiceStub getPDFConverterService() {

        if (mPDFConverterService == null) {
            mPDFConverterService = new PDFConverterService.PDFConverterServiceStub() {

                @Override
                public void deleteTempFile() throws RemoteException {
                    if (isWhiteListCalling()) {
                        // Same path as dirPath, rebuilt from PluginApp's context; the whole
                        // directory is cleared, including outputs of earlier conversions.
                        String dirPath = (PluginApp.getInstance().getContext().getFilesDir().getAbsolutePath()).concat(File.separator) + ".topdf/";
                        ClearBackUp.forceClearDir(new File(dirPath));
                    }
                }

                @Override
                public void stopAll() throws RemoteException {
                    if (isWhiteListCalling()) {
                        // Ends the whole process, taking the service and any running conversion
                        // with it.
                        Process.killProcess(Process.myPid());
                    }
                }

                @Override
                public void destory() {
                    if (isWhiteListCalling()) {
                        // Marks the tool finished, queues a cancel with no callback, then tears
                        // the tool down.
                        if (!PDFConverterTool.isFinished()) {
                            PDFConverterTool.setisFinished(true);
                        }
                        cancelConver(null);
                        PDFConverterTool.destory();
                    }
                }

                @Override
                public void convertToPdf(Uri input, Bundle extra, PDFConverterCallback callback) {
                    if (isWhiteListCalling()) {
                        reallyConvertToPdf(input, extra, callback);
                    } else {
                        try {
                            // A refused conversion gets an empty bundle; a RemoteException here
                            // means the caller is gone and is ignored.
                            callback.callback(PDFConverterTool.Authority_Fail, new Bundle());
                        } catch (RemoteException e) {
                        }
                    }
                }

                @Override
                public void cancelConvert(CancelConverCallback callback) {
                    if (isWhiteListCalling()) {
                        cancelConver(callback);
                    } else {
                        try {
                            callback.callback(PDFConverterTool.Authority_Fail);
                        } catch (RemoteException e) {

                        }
                    }

                }
            };
        }
        return mPDFConverterService;
    }


    /**
     * Synchronized so that concurrent cancels create only one cached pool.
     */
    synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    /**
     * The task executor comes from a ThreadExecutorControl that is created on first use.
     */
    ExecutorService getTaskExecutor() {
        if (mThreadExecutorControl == null) {
            mThreadExecutorControl = new ThreadExecutorControl();
        }
        return mThreadExecutorControl.getTaskExecutor();
    }

    void reallyConvertToPdf(final Uri input, final Bundle extra, final PDFConverterCallback callback) {
        // Clears the finished flag before queuing, so a later destory can set it again to stop
        // this run.
        if (PDFConverterTool.isFinished()) {
            PDFConverterTool.setisFinished(false);
        }


        getTaskExecutor().submit(new Runnable() {

            @Override
            public void run() {

                Bundle extrasBundle = new Bundle();

                synchronized (mPdfConverterLock) {
                    try {
                        // inputUri is put in first, so every callback, including failures, carries
                        // it.
                        extrasBundle.putParcelable("inputUri", input);

                        // The name starts with the MD5 of the full URI string, so the same URI
                        // always maps to the same copy and an earlier copy can be reused.
                        String md5 = MD5Util.getMD5(input.toString());
                        String filename = md5 + "_" +
                                StringUtil.getNamePart(input.getPath());
                        String mimeType = "";
                        if (extra != null) {
                            mimeType = extra.getString("MINETYPE", "");
                        }

                        String ext = getExtensionFromMimeType(mimeType);
                        // When "MINETYPE" is given, the name is rebuilt from the path name without
                        // its extension plus the extension derived from that type.
                        if(!TextUtils.isEmpty(mimeType)) {
                            filename = md5 + "_" +
                                    StringUtil.getNamePartWithoutExtension(input.getPath()) + "." + ext;
                        }
                        File dirFile = new File(dirPath);
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }

                        //最终要执行的文件
                        String inputPath = dirPath + filename;
                        // Rejects any name whose canonical path leaves dirPath; it is reported as
                        // PARSE_URI_FAIL, and the empty delete path removes nothing.
                        if (!isInsideDir(dirFile, new File(inputPath))) {
                            callbackInner(callback, PDFConverterTool.PARSE_URI_FAIL, extrasBundle, "");
                            return;
                        }


                        InputStream inputStream = getContentResolver().openInputStream(input);
                        if (inputStream == null) {
                            callbackInner(callback, PDFConverterTool.PARSE_URI_FAIL, extrasBundle, "");
                            return;
                        }
                        File inputFile = new File(inputPath);
                        // Copies again when no copy exists or its length differs from available();
                        // otherwise the existing copy is reused and the stream is closed.
                        if (!inputFile.exists() || (inputFile.length() != inputStream.available())) {
                            FileUtil.copyFileEx(inputStream, inputFile, true);
                        } else {
                            inputStream.close();
                        }
                        // The output name hashes the URI path together with the copy's
                        // modification time, so a fresh copy gets a fresh output name.
                        String outputPath = dirPath + MD5Util.getMD5(input.getPath() + inputFile.lastModified()) + ".pdf";

                        File outputFile = new File(outputPath);
                        // Removes any earlier output, so if the file exists after the conversion,
                        // this run produced it.
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }

                        int ret = PDFConverterTool.pdfConverter(inputPath, outputPath, getApplicationContext());

                        // The output URI is sent only when an output file exists, and ret is passed
                        // through unchanged as the result code.
                        if (outputFile.exists()) {
                            // Access to the output goes out only as a MofficeFileProvider URI, and
                            // read permission is granted to every listed package, not just the
                            // caller.
                            Uri outUri = MofficeFileProvider.getUriForFile(NewPdfConverterLiteService.this, outputPath);
                            for (String pkg : WHITE_LIST) {
                                grantUriPermission(pkg, outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            extrasBundle.putParcelable("outputUri", outUri);
                        }
                        // Passing inputPath makes callbackInner delete the copied input after the
                        // callback; the PDF is kept.
                        callbackInner(callback, ret, extrasBundle, inputPath);
                    } catch (Throwable e) {
                        // Any failure, including I/O or permission errors, is reported as
                        // PARSE_URI_FAIL, and the copied input is not deleted here.
                        callbackInner(callback, PDFConverterTool.PARSE_URI_FAIL, extrasBundle, "");
                    }
                }
            }
        });
    }


    void cancelConver(final CancelConverCallback cancelConverCallback) {
        // Runs on the cached pool, not the task executor, and does not take mPdfConverterLock, so
        // it is not queued behind a running conversion.
        getExecutorService().submit(new Runnable() {

            @Override
            public void run() {
                try {
                    int ret = PDFConverterTool.cancelConvert();
                    // destory passes null, so its cancel reports nothing.
                    if (cancelConverCallback != null) {
                        cancelConverCallback.callback(ret);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Synchronized because binder threads call it concurrently. The package lookup runs only when
     * the calling UID differs from the cached one, and a null name matches no entry.
     */
    private synchronized boolean isWhiteListCalling() {
        int uid = Binder.getCallingUid();
        if (mCurrentCallingUId != uid) {
            mIsWhiteListCalling = false;
            String name = getPackageManager().getNameForUid(uid);
            for (String item : WHITE_LIST) {
                if (item.equals(name)) {
                    mIsWhiteListCalling = true;
                    break;
                }
            }
            mCurrentCallingUId = uid;
        }
        return mIsWhiteListCalling;
    }

    /**
     * delFilePath is deleted in finally, even when the callback is null or throws; callers pass ""
     * when there is nothing to delete.
     */
    private void callbackInner(PDFConverterCallback callback, int result, Bundle bundle, String delFilePath) {
        try {
            if (callback != null) {
                callback.callback(result, bundle);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            FileUtil.delFile(delFilePath);
        }
    }

    private boolean isInsideDir(File base, File file) throws IOException {
        // The appended separator stops a sibling such as "/x/.topdfA/f" from matching the base
        // "/x/.topdf/".
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    private String getExtensionFromMimeType(String mimetype) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
        // Falls back to the text after "exportpdf/"; any other type unknown to MimeTypeMap yields
        // whatever MimeTypeMap returned.
        if (TextUtils.isEmpty(ext) && mimetype.startsWith(mimeTypeFormat)) {
            ext = mimetype.substring(mimeTypeFormat.length());
        }
        return ext;
    }
}
