/*
 * An Android bound service that returns a query binder only for intents carrying its one action,
 * and that binder hands out either a permission-request binder or a PDF converter binder by task
 * name. A conversion copies the content behind the caller's URI into a hidden folder under the
 * app's files directory, runs PDFConverterTool on it under a shared lock on a task executor, then
 * shares the resulting PDF through the file provider with read grants. It reports the status code
 * and URI through the caller's callback, after which the copied source is deleted. Cancel requests
 * run on a separate cached pool so they can reach a conversion that is holding the lock. destory
 * marks the tool finished, cancels and clears its cached converter, and stopAll kills the whole
 * process.
 */
package cn.norvavio.moffice.service.lite.pdfconvertertool;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.norvavio.moffice.plugin.app.PluginApp;
import cn.norvavio.moffice.plugin.app.parser.StringUtil;
import cn.norvavio.moffice.plugin.app.provider.MofficeFileProvider;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.plugin.app.util.MD5Util;
import cn.norvavio.moffice.service.exposed.QueryBinderService;
import cn.norvavio.moffice.service.exposed.pdfconverter.CancelConverCallback;
import cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterCallback;
import cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterService;
import cn.norvavio.moffice.service.lite.exposedservice.BinderTaskNameConstant;
import cn.norvavio.moffice.service.lite.exposedservice.NewPermissionStub;
import cn.norvavio.moffice.service.lite.exposedservice.ThreadExecutorControl;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewPdfConverterLiteService extends Service {
    /**
     * Only bind intents whose action equals this string get a binder; any other action, or none,
     * makes onBind return null.
     */
    private static final String PdfConverter_New_Action = "cn.norvavio.moffice.service.lite.pdfconverter.new.action";
    /**
     * Created on the first PDF_CONVERTER query and reused for every later query, so all clients
     * share one converter binder.
     */
    private PDFConverterService.PDFConverterServiceStub mPDFConverterService;

    private NewPermissionStub mPermissionStub;
    /**
     * Each conversion task holds this for its whole copy, convert and callback run, so two
     * requests never write into the shared output folder or drive the static PDFConverterTool at
     * the same time.
     */
    private Object mPdfConverterLock = new Object();
    private ThreadExecutorControl mThreadExecutorControl;

    private ExecutorService executorService;
    private QueryBinderService.QueryBinderStub queryBinderService;

    /**
     * synchronized so binder threads asking to cancel at the same moment still share one pool,
     * which stays separate from the executor that runs conversions.
     */
    private synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    /**
     * Runs PDFConverterTool.cancelConvert on a pool thread and passes its status code to the
     * callback if one was given. It does not take mPdfConverterLock, so it can act on the
     * conversion that currently holds it. A RemoteException from a client that has gone away is
     * only logged.
     */
    private void cancelConver(final CancelConverCallback cancelConverCallback) {
        getExecutorService().submit(new Runnable() {
            public void run() {
                try {
                    int cancelResult = PDFConverterTool.cancelConvert();
                    if (cancelConverCallback != null) {
                        cancelConverCallback.callback(cancelResult);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Delivers the result and then deletes the copied source at oldPath on every path: after a
     * successful callback, after a RemoteException, before rethrowing any other error, and when no
     * callback was given. Callers pass an empty path when there is no copy to remove.
     */
    private void callbackInner(PDFConverterCallback callback, int errorCode, Bundle data, String oldPath) {
        if (callback != null) {
            try {
                callback.callback(errorCode, data);
                FileUtil.delFile(oldPath);
            } catch (RemoteException e) {
                e.printStackTrace();
                FileUtil.delFile(oldPath);
            } catch (Throwable th) {
                FileUtil.delFile(oldPath);
                throw th;
            }
        } else {
            FileUtil.delFile(oldPath);
        }
    }

    /**
     * Lazily builds the single query binder. Clients ask it by task name for REQUEST_PERMISSION or
     * PDF_CONVERTER, and an empty or unknown name gets null.
     */
    private QueryBinderService.QueryBinderStub getQueryBinderService() {
        if (this.queryBinderService == null) {
            this.queryBinderService = new QueryBinderService.QueryBinderStub() {
                @Override
                public IBinder queryBinder(String taskName) {
                    if (TextUtils.isEmpty(taskName)) {
                        return null;
                    }
                    if (taskName.equals(BinderTaskNameConstant.REQUEST_PERMISSION)) {
                        // The permission stub is created once and given this service as its
                        // context.
                        if (mPermissionStub == null) {
                            mPermissionStub = new NewPermissionStub(NewPdfConverterLiteService.this);
                        }
                        return mPermissionStub.getRequestPermissionStub();
                    } else if (!taskName.equals(BinderTaskNameConstant.PDF_CONVERTER)) {
                        return null;
                    } else {
                        if (mPDFConverterService == null) {
                            mPDFConverterService = new PDFConverterService.PDFConverterServiceStub() {

                                @Override
                                public void cancelConvert(CancelConverCallback cancelConverCallback) {
                                    NewPdfConverterLiteService.this.cancelConver(cancelConverCallback);
                                }


                                @Override
                                public void stopAll() throws RemoteException {
                                    // Ends this service's whole process, dropping any running
                                    // conversion and every cached converter with nothing cleaned
                                    // up first.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }

                                @Override
                                public void convertToPdf(final Uri inputFileUri, final PDFConverterCallback pdfConverterCallback) {
                                    // Clears the finished flag that destory sets, because
                                    // pdfConverter returns ConverterFinished while it is true;
                                    // this runs on the binder thread before the task is queued.
                                    if (PDFConverterTool.isFinished()) {
                                        PDFConverterTool.setisFinished(false);
                                    }

                                    getTaskExecutor().submit(new Runnable() {
                                        public void run() {
                                            // The same bundle carries the output URI on success
                                            // and is sent empty on failure.
                                            Bundle data = new Bundle();
                                            synchronized (mPdfConverterLock) {
                                                try {
                                                    String outFilePath;
                                                    // URIs whose paths give the same name part map to
                                                    // the same copied file, which the length check below
                                                    // may then reuse.
                                                    String fileName = StringUtil.getNamePart(inputFileUri.getPath());

                                                    // Both the copied source and the PDF live in the
                                                    // hidden .topdf folder under the app's internal
                                                    // files directory, which is created on first use.
                                                    outFilePath = PluginApp.getInstance().getContext().getFilesDir().getAbsolutePath().concat(File.separator) + ".topdf/";

                                                    File outFilePathFile = new File(outFilePath);
                                                    if (!outFilePathFile.exists()) {
                                                        outFilePathFile.mkdirs();
                                                    }

                                                    String oldFilePathName = outFilePath + fileName;

                                                    // A null stream is reported as PARSE_URI_FAIL with
                                                    // nothing to delete; an exception thrown here
                                                    // reaches the outer catch, which sends the same
                                                    // code.
                                                    InputStream inputStream = getContentResolver().openInputStream(inputFileUri);
                                                    if (inputStream == null) {
                                                        callbackInner(pdfConverterCallback, PDFConverterTool.PARSE_URI_FAIL, data, "");
                                                        return;
                                                    }

                                                    File oldFile = new File(oldFilePathName);
                                                    // An existing copy is reused only when its length
                                                    // equals available() on the new stream; otherwise
                                                    // the content is copied over it. When the copy is
                                                    // reused, the stream is closed here because nothing
                                                    // reads it.
                                                    if (!oldFile.exists() || oldFile.length() != inputStream.available()) {
                                                        FileUtil.copyFileEx(inputStream, oldFile, true);
                                                    } else {
                                                        inputStream.close();
                                                    }

                                                    // The PDF name is the MD5 of the URI path plus the
                                                    // copy's modification time. A fresh copy therefore
                                                    // gives a new name, while a reused copy gives the
                                                    // same name, which is deleted first so that only the
                                                    // converter's output can make newFile exist.
                                                    String newFilePathName = outFilePath + MD5Util.getMD5(inputFileUri.getPath() + oldFile.lastModified()) + ".pdf";
                                                    File newFile = new File(newFilePathName);
                                                    if (newFile.exists()) {
                                                        newFile.delete();
                                                    }

                                                    // Runs while the lock is held; the returned code
                                                    // goes to the client whether or not it is Success.
                                                    int result = PDFConverterTool.pdfConverter(oldFilePathName, newFilePathName, getApplicationContext());

                                                    // Success here is judged by the output file
                                                    // existing, not by the result code, which is
                                                    // forwarded either way.
                                                    if (newFile.exists()) {
                                                        // The PDF is shared as a file-provider content URI,
                                                        // and read access is granted to the system print
                                                        // spooler and one other fixed package so that they
                                                        // can open it.
                                                        Uri uri = MofficeFileProvider.getUriForFile(NewPdfConverterLiteService.this, newFilePathName);
                                                        grantUriPermission("com.android.printspooler", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        grantUriPermission("cn.norvavio.kmo.mi_kmoservice_sdk", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        data.putParcelable("Uri", uri);
                                                        callbackInner(pdfConverterCallback, result, data, oldFilePathName);
                                                    } else {
                                                        // an empty name or ".." resolves to a folder, which is never deleted
                                                        callbackInner(pdfConverterCallback, result, data, oldFile.isFile() ? oldFilePathName : "");
                                                    }
                                                } catch (Throwable th) {
                                                    // Any failure, including copy or provider errors, is
                                                    // reported as PARSE_URI_FAIL with nothing deleted.
                                                    callbackInner(pdfConverterCallback, PDFConverterTool.PARSE_URI_FAIL, data, "");
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void destory() {
                                    // Sets the finished flag first so a conversion that has not
                                    // started yet returns ConverterFinished, then queues a cancel
                                    // with no callback and clears the tool's cached converter and
                                    // type.
                                    if (!PDFConverterTool.isFinished()) {
                                        PDFConverterTool.setisFinished(true);
                                    }
                                    NewPdfConverterLiteService.this.cancelConver(null);
                                    PDFConverterTool.destory();
                                }

                            };
                        }
                        return mPDFConverterService;
                    }
                }
            };
        }
        return this.queryBinderService;
    }

    /**
     * Conversions go to the executor owned by ThreadExecutorControl, created on first use, not to
     * the cancel pool.
     */
    private ExecutorService getTaskExecutor() {
        if (mThreadExecutorControl == null) {
            mThreadExecutorControl = new ThreadExecutorControl();
        }
        return mThreadExecutorControl.getTaskExecutor();
    }

    /**
     * Returns the shared query binder only for an intent with exactly the new action; a null
     * intent or any other action gets no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null) {
            return null;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action) || !PdfConverter_New_Action.equals(action)) {
            return null;
        }
        return getQueryBinderService();
    }

    /**
     * PluginApp is set up here, since a process that only runs this service has not done it yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PluginApp.getInstance().init(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Drops the binder and executor references so that a new instance of the service builds
        // them again.
        super.onDestroy();
        if (this.queryBinderService != null) {
            this.queryBinderService = null;
        }
        executorService = null;
        mThreadExecutorControl = null;
    }
}
