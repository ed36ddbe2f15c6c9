/*
 * Runs an Android bound service that turns a list of image URIs into one PDF for another app.
 * onBind hands out a query binder for a single action, and that binder returns either the
 * storage-permission stub or the conversion stub by task name. Each conversion request is queued
 * on an executor and runs under one lock: non-local images are copied into a cache directory,
 * PicConverterPdfTool writes the PDF under the files directory, and the result and a content URI
 * go back through the caller's callback. onCreate must run first, because it sets up PluginApp and
 * the cache path that conversions use.
 */
package cn.norvavio.moffice.service.lite.imageconverterpdf;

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
import cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfCallback;
import cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfService;
import cn.norvavio.moffice.service.lite.exposedservice.BinderTaskNameConstant;
import cn.norvavio.moffice.service.lite.exposedservice.NewPermissionStub;
import cn.norvavio.moffice.service.lite.exposedservice.ThreadExecutorControl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class PicConverterPdfLiteService extends Service {
    private static final String PicConverterPdf_Action = "cn.norvavio.moffice.service.lite.picconverterpdf.action";
    private QueryBinderService.QueryBinderStub queryBinderService;
    private NewPermissionStub mPermissionStub;
    private ImageConverterPdfService.ImageConverterPdfServiceStub mImageConverterPdfService;
    /**
     * Held for the whole conversion, so even if the executor runs tasks in parallel only one
     * conversion copies files and builds a PDF at a time.
     */
    private Object mPdfConverterLock = new Object();
    private ThreadExecutorControl mThreadExecutorControl;
    /**
     * Cache directory for copied images, set in onCreate. It ends in a slash because file names
     * are appended to it directly.
     */
    private String dirPath;

    /**
     * Any positive converter result maps to SUCCESS and zero or below maps to
     * ERROR_CONVERTER_FAILED, so the raw value reaches the caller only through the bundle. The
     * finally block deletes the listed files even when the callback is null or fails.
     */
    private void callbackInner(ImageConverterPdfCallback callback, int success, Bundle data, List<String> files) {
        try {
            if (null != callback) {
                try {
                    callback.callback(success > 0 ? PicConverterPdfTool.SUCCESS : PicConverterPdfTool.ERROR_CONVERTER_FAILED, data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // temporary image copies are removed whatever the outcome
            if (files != null && files.size() > 0) {
                for (String path : files) {
                    FileUtil.delFile(path);
                }
            }
        }
    }

    /**
     * Canonical paths resolve '..' segments and symbolic links before the prefix test. The added
     * separator keeps out a sibling that shares the prefix: for dir /data/app, the file
     * /data/app2/x is tested against /data/app/ and fails, while /data/app/x passes.
     */
    private static boolean isInsideDirectory(File file, File dir) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Built once and cached; onDestroy drops the reference, so a later bind builds a new one.
     */
    private QueryBinderService.QueryBinderStub getQueryBinderService() {
        if (queryBinderService == null) {
            queryBinderService = new QueryBinderService.QueryBinderStub() {
                @Override
                public IBinder queryBinder(final String taskName) {
                    // An empty or unknown task name gets null, so the client receives no binder
                    // for it.
                    if (TextUtils.isEmpty(taskName)) {
                        return null;
                    }
                    if (taskName.equals(BinderTaskNameConstant.REQUEST_PERMISSION)) {
                        if (mPermissionStub == null) {
                            mPermissionStub = new NewPermissionStub(PicConverterPdfLiteService.this);
                        }
                        return mPermissionStub.getRequestPermissionStub();
                    } else if (taskName.equals(BinderTaskNameConstant.IMAGE_CONVERTER_PDF)) {
                        if (mImageConverterPdfService == null) {
                            mImageConverterPdfService = new ImageConverterPdfService.ImageConverterPdfServiceStub() {
                                @Override
                                public void imageConverterPdf(final List<Uri> imgFiles, final int source, final ImageConverterPdfCallback imageConverterPdfCallback) {
                                    // The binder call returns at once; all copying, conversion and
                                    // the callback happen on the executor thread.
                                    getTaskExecutor().submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            Uri pdfUri;
                                            int success=0;
                                            Bundle bundle =new Bundle();
                                            List<String> files =new ArrayList();
                                            List<String> copies =new ArrayList();
                                            synchronized (mPdfConverterLock) {
                                                try {
                                                    for(Uri uri:imgFiles){
                                                            String path = "";
                                                            File file=null;
                                                            try {
                                                                // getPath can return null, which makes the File
                                                                // constructor throw. The empty catch then leaves
                                                                // file null, so the URI is treated as non-local
                                                                // below.
                                                                path = uri.getPath();
                                                                file=new File(path);
                                                            } catch (Throwable e) {
                                                            }
                                                            File appDataDir = new File(getApplicationInfo().dataDir);
                                                            if(file!=null && file.exists() && isInsideDirectory(file, appDataDir)){
                                                                // This return leaves the whole task, not just this
                                                                // URI. The finally block still runs and reports
                                                                // failure with success still 0, and no PDF is built.
                                                                return;
                                                            }
                                                            // not a readable local file: copy the content into the cache directory
                                                            if(TextUtils.isEmpty(path) || file==null || !file.exists()){
                                                                // The cache name joins the MD5 of the full URI
                                                                // string with the name part of its path: for a name
                                                                // part a.jpg the path is dirPath + md5 + "_a.jpg",
                                                                // so different URIs with the same file name get
                                                                // different copies.
                                                                String fileName= StringUtil.getNamePart(uri.getPath());
                                                                File cacheDir =new File(dirPath);
                                                                if(!cacheDir.exists()){
                                                                    cacheDir.mkdirs();
                                                                }
                                                                path= dirPath+MD5Util.getMD5(uri.toString())+"_"+fileName;
                                                                File tmpFile=new File(path);
                                                                // An empty name part, or one whose canonical path
                                                                // falls outside the cache directory, ends the task
                                                                // without a PDF.
                                                                if(TextUtils.isEmpty(fileName) || !isInsideDirectory(tmpFile, cacheDir)){
                                                                    return;
                                                                }
                                                                InputStream inputStream=getContentResolver().openInputStream(uri);
                                                                if(inputStream==null){
                                                                    return;
                                                                }
                                                                // An existing copy whose length equals the stream's
                                                                // available() count is reused and the stream is
                                                                // closed here; otherwise copyFileEx writes the copy
                                                                // from the stream.
                                                                if(!tmpFile.exists() || tmpFile.length()!=inputStream.available()){
                                                                    FileUtil.copyFileEx(inputStream,tmpFile,true);
                                                                }else{
                                                                    inputStream.close();
                                                                }
                                                                // Only copies made here are listed for deletion
                                                                // after the callback, so local files that belong to
                                                                // the caller stay in place.
                                                                copies.add(path);
                                                            }
                                                            // files keeps the order of imgFiles and is passed to
                                                            // the converter in that order.
                                                            files.add(path);
                                                    }
                                                    // PDFs go into a .pictopdf folder under the files
                                                    // directory, named by the current time in
                                                    // milliseconds, as in <millis>.pdf.
                                                    String rootPath= PluginApp.getInstance().getContext().getFilesDir().getAbsolutePath().concat(File.separator) + ".pictopdf";
                                                    new File(rootPath).mkdirs();
                                                    String filename = rootPath + File.separator + System.currentTimeMillis() + ".pdf";
                                                    File pdfFile = new File(filename);
                                                    // A leftover file with the same name is removed
                                                    // first, so the existence check after conversion
                                                    // reflects only this run.
                                                    if (pdfFile.exists()) {
                                                        pdfFile.delete();
                                                    }
                                                    // Receives the converter's result, which is 0 on
                                                    // empty input or failure. It is sent to the callback
                                                    // both as the mapped status and raw under
                                                    // SUCCESS_IMAGE_CODE.
                                                    success=PicConverterPdfTool.pdfConverter(files, filename, source,PicConverterPdfLiteService.this.getApplicationContext());
                                                    // The URI and read grants are added only when a file
                                                    // was written, so the bundle stays empty when no PDF
                                                    // appears. Read access goes to two fixed packages by
                                                    // name.
                                                    if (pdfFile.exists()) {
                                                        pdfUri = MofficeFileProvider.getUriForFile(PicConverterPdfLiteService.this, filename);
                                                        PicConverterPdfLiteService.this.grantUriPermission("com.miui.gallery", pdfUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        PicConverterPdfLiteService.this.grantUriPermission("cn.norvavio.kmo.mi_kmoservice_sdk", pdfUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        bundle.putParcelable("URI", pdfUri);
                                                        bundle.putInt("SUCCESS_IMAGE_CODE",success);
                                                    }
                                                }catch (Exception e){

                                                }finally {
                                                    // Runs on every exit from the try, including the
                                                    // early returns and the swallowed exceptions, so
                                                    // each request that starts running gets one
                                                    // callback.
                                                    callbackInner(imageConverterPdfCallback,success, bundle,copies);
                                                }
                                            }
                                        }
                                    });
                                }
                                @Override
                                public void stopAll() {
                                    // Clears the cached converter and then ends this whole
                                    // process, so queued and running conversions stop without a
                                    // callback.
                                    PicConverterPdfTool.destory();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            };
                        }
                        return mImageConverterPdfService;
                    } else {
                        return null;
                    }

                }
            };
        }
        return queryBinderService;
    }

    /**
     * Creates the executor holder lazily; once onDestroy clears it, the next request gets a new
     * one.
     */
    private ExecutorService getTaskExecutor() {
        if (mThreadExecutorControl == null) {
            mThreadExecutorControl = new ThreadExecutorControl();
        }
        return mThreadExecutorControl.getTaskExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (null == intent) {
            return null;
        }
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            // Binds only for this exact action string. A null intent, a missing action or any
            // other action gets null.
            if (PicConverterPdf_Action.equals(action)) {
                return getQueryBinderService();
            }
        }
        return null;
    }

    /**
     * PluginApp is set up here, since a process that only runs this service has not done it yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PluginApp.getInstance().init(getApplicationContext());
        // Cache path for copied images. It ends in a slash because conversions append file names
        // to it without a separator.
        dirPath = PluginApp.getInstance().getContext().getFilesDir().getAbsolutePath().concat(File.separator) + ".topic/";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cached converter when the service ends. Nulling the two fields lets a later
        // bind rebuild both lazily.
        PicConverterPdfTool.destory();
        if (queryBinderService != null) {
            queryBinderService = null;
        }

        if (mThreadExecutorControl != null) {
            mThreadExecutorControl = null;
        }
    }

}
