/*
 * An Android bound service that answers intents carrying its one action with a query binder, which
 * returns a permission-request binder or a PDF converter binder by task name. The client passes
 * input and output file paths directly, and each conversion runs PDFConverterTool on a task
 * executor under a shared lock, sending only the status code back. Cancels run on a separate
 * cached pool without the lock. destory marks the tool finished, cancels and clears its cache, and
 * stopAll kills the process.
 */
package cn.norvavio.moffice.service.lite.pdfconvertertool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.norvavio.moffice.service.lite.exposedservice.BinderTaskNameConstant;
import cn.norvavio.moffice.service.lite.exposedservice.PermissionStub;
import cn.norvavio.moffice.service.lite.exposedservice.ThreadExecutorControl;
import cn.norvavio.moffice.service.miexposed.QueryBinderService;
import cn.norvavio.moffice.service.miexposed.pdfconverter.CancelConverCallback;
import cn.norvavio.moffice.service.miexposed.pdfconverter.PDFConverterCallback;
import cn.norvavio.moffice.service.miexposed.pdfconverter.PDFConverterService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PdfConverterLiteService extends Service {
    /**
     * Only bind intents with exactly this action receive a binder.
     */
    private static final String PdfConverter_Action = "cn.norvavio.moffice.service.lite.pdfconverter.action";
    /**
     * Built on the first PDF_CONVERTER query and shared by every client after that.
     */
    private PDFConverterService.Stub mPDFConverterService;

    private PermissionStub mPermissionStub;
    /**
     * Each conversion task holds this for its whole run, so conversions happen one after another
     * even if the task executor runs them on several threads.
     */
    private Object mPdfConverterLock = new Object();
    private ThreadExecutorControl mThreadExecutorControl;

    private ExecutorService executorService;
    private QueryBinderService.Stub queryBinderService;

    /**
     * synchronized so binder threads that cancel at the same moment still share a single pool.
     */
    private synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    /**
     * Asks the tool to cancel on a pool thread and hands the status code to the callback if one is
     * present; it skips the conversion lock so it can act while a conversion holds it.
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
     * Lazily created query binder: an empty or unknown task name yields null, REQUEST_PERMISSION
     * yields the permission stub's binder, and PDF_CONVERTER yields the shared converter binder.
     */
    private QueryBinderService.Stub getQueryBinderService() {
        if (this.queryBinderService == null) {
            this.queryBinderService = new QueryBinderService.Stub() {
                @Override
                public IBinder queryBinder(String taskName) {
                    if (TextUtils.isEmpty(taskName)) {
                        return null;
                    }
                    if (taskName.equals(BinderTaskNameConstant.REQUEST_PERMISSION)) {
                        if (mPermissionStub == null) {
                            mPermissionStub = new PermissionStub(PdfConverterLiteService.this);
                        }
                        return mPermissionStub.getRequestPermissionStub();
                    } else if (!taskName.equals(BinderTaskNameConstant.PDF_CONVERTER)) {
                        return null;
                    } else {
                        if (mPDFConverterService == null) {
                            mPDFConverterService = new PDFConverterService.Stub() {

                                @Override
                                public void cancelConvert(CancelConverCallback cancelConverCallback) {
                                    PdfConverterLiteService.this.cancelConver(cancelConverCallback);
                                }

                                @Override
                                public void convertToPdf(final String inputFilePath, final String outputFilePath, final PDFConverterCallback pdfConverterCallback) {
                                    // Resets the finished flag left by destory; otherwise
                                    // pdfConverter would return ConverterFinished.
                                    if (PDFConverterTool.isFinished()) {
                                        PDFConverterTool.setisFinished(false);
                                    }
                                    getTaskExecutor().submit(new Runnable() {
                                        public void run() {
                                            synchronized (mPdfConverterLock) {
                                                try {
                                                    // The paths are passed on unchanged and the status
                                                    // code is the only result; a RemoteException from a
                                                    // client that has gone away is ignored. Unlike the
                                                    // cancel callback, pdfConverterCallback is used
                                                    // without a null check.
                                                    pdfConverterCallback.callback(PDFConverterTool.pdfConverter(inputFilePath, outputFilePath, getApplicationContext()));
                                                } catch (RemoteException remoteException) {
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void stopAll() throws RemoteException {
                                    // Kills this process, ending any conversion in progress.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }

                                @Override
                                public void destory() {
                                    // The flag is set before the asynchronous cancel so that
                                    // conversions not yet started return ConverterFinished.
                                    if (!PDFConverterTool.isFinished()) {
                                        PDFConverterTool.setisFinished(true);
                                    }
                                    PdfConverterLiteService.this.cancelConver(null);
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
     * Conversions use the executor from ThreadExecutorControl, which is separate from the cancel
     * pool.
     */
    private ExecutorService getTaskExecutor() {
        if (mThreadExecutorControl == null) {
            mThreadExecutorControl = new ThreadExecutorControl();
        }
        return mThreadExecutorControl.getTaskExecutor();
    }

    /**
     * No binder for a null intent or for any action other than PdfConverter_Action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null) {
            return null;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action) || !PdfConverter_Action.equals(action)) {
            return null;
        }
        return getQueryBinderService();
    }

    @Override
    public void onDestroy() {
        // Forgets the binder and executors so that a new instance of the service creates them
        // again.
        super.onDestroy();
        if (this.queryBinderService != null) {
            this.queryBinderService = null;
        }
        executorService = null;
        mThreadExecutorControl = null;
    }
}
