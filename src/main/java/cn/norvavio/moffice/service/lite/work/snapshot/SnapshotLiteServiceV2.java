/*
 * Runs a bound Android service that renders snapshots of documents for a fixed list of caller
 * packages. onBind sets up a working directory under the app's files directory, schedules it to be
 * cleared, and loads the resource manager and plugin config. It returns the binder only for the
 * expected action. Each request is checked against the caller's package, queued on a
 * last-in-first-out pool and copied from its content URI into the working directory; it is then
 * either served from an existing output file or rendered by SnapShotTool. callbackInner reports
 * the result, deletes the temporary input and hands the output path to an overflow buffer that
 * deletes evicted files in the background.
 */
package cn.norvavio.moffice.service.lite.work.snapshot;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import cn.norvavio.moffice.open.sdk.interf.IResourceManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPluginManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.plugin.app.PluginApp;
import cn.norvavio.moffice.plugin.app.parser.StringUtil;
import cn.norvavio.moffice.plugin.app.provider.MofficeFileProvider;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.plugin.app.util.MD5Util;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.service.lite.util.HandleUtil;
import cn.norvavio.moffice.service.lite.util.PluginManagersProxy;
import cn.norvavio.moffice.service.lite.util.SnapShotTool;
import cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteCallback;
import cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteClient;
import cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteService;

import com.plugin.OverflowStringBuffer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SnapshotLiteServiceV2 extends Service {
    /**
     * onBind returns the binder only for an intent carrying exactly this action; any other action
     * gets null, although setup has already run.
     */
    static final String SnapshotLiteService_Action = "cn.norvavio.moffice.service.lite.work.snapshot.actionv2";
    /**
     * getExtensionFromMimeType falls back to the text after this prefix when MimeTypeMap knows no
     * extension, e.g. "snapshot/docx" gives "docx".
     */
    static final String mimeTypeFormat = "snapshot/";
    /**
     * Holds the output paths passed through callbackInner. getMemoryCache creates it lazily, and
     * onUnbind drops it so the next bind starts with a new one.
     */
    private OverflowStringBuffer mMemoryCache;
    /**
     * Last uid checked by isWhiteListCalling; no Binder calling uid is negative, so the first call
     * always does the package lookup.
     */
    private int mCurrentCallingUId = -10001;
    /**
     * Cached answer for mCurrentCallingUId, reused while the same uid keeps calling.
     */
    private boolean mIsWhiteListCalling = false;
    //允许调用本服务并获得输出文件读权限的包名
    private final String[] WHITE_LIST = {
            "com.huawei.hwpreview",
            "cn.norvavio.moffice.work.snapshot",
            "com.android.fileexplorer",
            "com.sec.android.app.myfiles",
            "com.smartisanos.filemanager",
            "com.mi.android.globalFileexplorer",
            "com.coloros.filemanager",
    };
    /**
     * Set in onBind, always ending in a separator because file names are appended to it directly;
     * null before the first bind.
     */
    private String dirPath;
    /**
     * Reassigned on every bind through reflection and may be null if the helper class or method
     * cannot be found.
     */
    public static IResourceManager sResourceManager;
    public PluginConfig.Builder mBaseBuilder;
    public IPluginManager mPluginManager;
    private OfficeLiteClient mOfficeLiteClient;
    /**
     * Latch of the most recent clearDir; requests wait on it so they do not write into a directory
     * that is being deleted.
     */
    private CountDownLatch mCountDownLatch;
    private final int MAXWAITDELTIME = 10000;
    private final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * E.g. 2 CPUs gives max(8, 16) = 16 threads, and 8 CPUs gives 32.
     */
    private final int CORE_POOL_SIZE = Math.max(CPU_COUNT * 4, 16);
    ExecutorService executorService;
    ExecutorService fileExecutorService;

    protected final OfficeLiteService.Stub mOfficeLiteBinder = new OfficeLiteService.Stub() {
        @Override
        public void snapshot(final OfficeLiteCallback callback, final Uri docUri, final String sizeType, final Bundle bundle) throws RemoteException {
            // Callers whose package is not listed get an immediate false with an empty bundle,
            // without inputUri, and nothing is queued.
            if (!isWhiteListCalling()) {
                if (callback != null) {
                    callback.callback(false, new Bundle());
                }
                return;
            }
            // Running the work on the pool lets the binder call return at once; the result is
            // delivered only through the callback.
            getExecutorService().submit(new Runnable() {

                @Override
                public void run() {
                    final Bundle resultBundle = new Bundle();
                    // inputUri is placed on every result bundle, success or failure, so the caller
                    // can match results to requests.
                    resultBundle.putParcelable("inputUri", docUri);
                    try {
                        // Blocks up to MAXWAITDELTIME while a pending clearDir finishes.
                        waitDelFile();
                        // Size type is part of the hash, so one document at two sizes gets two
                        // temp names. The pool thread's id keeps concurrent requests apart.
                        String uriMD5 = MD5Util.getMD5(docUri.toString() + sizeType) + "_" + Thread.currentThread().getId();
                        String newfileName = uriMD5 + "_" + StringUtil.getNamePart(docUri.getPath());
                        String mimeType = "";
                        if (bundle != null) {
                            // The key is read as "MINETYPE"; a missing bundle or key leaves the
                            // type empty.
                            mimeType = bundle.getString("MINETYPE", "");
                        }
                        // exName is computed even for an empty type but is only used when the type
                        // is non-empty.
                        String exName = getExtensionFromMimeType(mimeType);
                        if (!TextUtils.isEmpty(mimeType)) {
                            // With a type given, the name keeps its base but takes the derived
                            // extension, e.g. base "report" and "snapshot/pdf" give
                            // "<hash>_<id>_report.pdf".
                            newfileName = uriMD5 + "_" + StringUtil.getNamePartWithoutExtension(docUri.getPath()) + "." + exName;
                        }
                        File dirFile = new File(dirPath);
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }
                        final String inputPathTemp = dirPath + newfileName;
                        // The canonical check rejects names that resolve outside the directory,
                        // e.g. through ".." in the URI path; failure is reported with empty paths.
                        if (!isInsideDir(new File(inputPathTemp), dirFile)) {
                            callbackInner(callback, false, resultBundle, "", "");
                            return;
                        }

                        InputStream in = null;
                        try {
                            in = getContentResolver().openInputStream(docUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final File inFile = new File(inputPathTemp);
                        if (in != null) {
                            try {
                                // The copy is skipped when a file of the same length is already
                                // there; available() only estimates the bytes left in the stream.
                                if (!inFile.exists() || inFile.length() != in.available()) {
                                    FileUtil.copyFileEx(in, inFile, true);
                                }
                            } finally {
                                FileUtil.close(in);
                            }
                            // The output name hashes the URI path with the copy's modified time,
                            // so a fresh copy yields a new name and a new render, while an
                            // untouched copy reuses the earlier output.
                            final String outputPath = dirPath + MD5Util.getMD5(docUri.getPath() + inFile.lastModified());
                            final File outputFile = new File(outputPath);
                            // An existing output is returned without rendering again.
                            if (outputFile.exists()) {
                                Uri uri = MofficeFileProvider.getUriForFile(SnapshotLiteServiceV2.this, outputPath);
                                for (String white : WHITE_LIST) {
                                    // Every listed package gets read access to the output URI, not
                                    // only the caller.
                                    grantUriPermission(white, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                resultBundle.putParcelable("outputUri", uri);
                                callbackInner(callback, true, resultBundle, inputPathTemp, outputPath);
                            } else {
                                // Rendering is asynchronous; the callback below delivers the
                                // result and may run on another thread.
                                SnapShotTool.snapShot(getApplicationContext(), new SnapShotTool.SnapCallback() {
                                    @Override
                                    public void callback(boolean isSuccess) {
                                        // On failure any partial output is removed and no
                                        // outputUri is set.
                                        if (!isSuccess) {
                                            if (outputFile.exists()) {
                                                outputFile.delete();
                                            }
                                        } else {
                                            Uri uri = MofficeFileProvider.getUriForFile(SnapshotLiteServiceV2.this, outputPath);
                                            for (String white : WHITE_LIST) {
                                                grantUriPermission(white, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            }
                                            resultBundle.putParcelable("outputUri", uri);
                                        }
                                        // Runs for both outcomes, so the temporary input is always
                                        // deleted.
                                        callbackInner(callback, isSuccess, resultBundle, inputPathTemp, outputPath);
                                    }

                                    @Override
                                    public void loadDexAllFinish(boolean status) {
                                        // Forwards the plugin load result to the client set by
                                        // setSnapshotClient, if there is one; remote errors are
                                        // ignored.
                                        if (mOfficeLiteClient != null) {
                                            try {
                                                Log.v("WpsSnapshotTag", "service loadDexAllFinish is finishing;  result is " + status);
                                                mOfficeLiteClient.downloadFileFinish(status, null, null);
                                            } catch (RemoteException e) {

                                            }
                                        }
                                    }
                                }, inputPathTemp, outputPath, sizeType, SnapShotTool.VERSION_V2, mPluginManager, mBaseBuilder);
                            }
                        } else {
                            // No readable stream means failure; the input path is still passed so
                            // any copy left from an earlier request is deleted.
                            callbackInner(callback, false, resultBundle, inputPathTemp, "");
                        }
                    } catch (Throwable e) {
                        Log.v("WpsSnapshotTag", "service snapshot is Throwable");
                        callbackInner(callback, false, resultBundle, "", "");
                    }
                }
            });
        }

        @Override
        public void setSnapshotClient(OfficeLiteClient client) throws RemoteException {
            // A single field, replaced by each call; the last client set receives the
            // loadDexAllFinish and killProcess notices.
            mOfficeLiteClient = client;
        }

        @Override
        public void killProcess(Bundle bundle) throws RemoteException {
            // The client is told the decision first; the process is killed only if SnapShotTool
            // allows it.
            boolean isStop = SnapShotTool.isStopProcessAllowed();
            if (mOfficeLiteClient != null) {
                mOfficeLiteClient.killProcess(isStop, null, null);
            }
            if (isStop) {
                killMyProcess();
            }
        }
    };

    /**
     * The finally block deletes the temporary input and records the output path even when the
     * remote callback throws.
     */
    private void callbackInner(OfficeLiteCallback callback, boolean status, Bundle bundle, String tempInputPathName, String tempOutPutPathName) {
        try {
            if (callback != null) {
                callback.callback(status, bundle);
            }
        } catch (RemoteException e) {

        } finally {
            FileUtil.delFile(tempInputPathName);
            // Outputs are not deleted here because callers read them through the granted URI; the
            // buffer's overflow listener deletes older ones later.
            getMemoryCache().add(tempOutPutPathName);
        }
    }

    private static boolean isInsideDir(File file, File dir) throws IOException {
        // The trailing separator stops a sibling such as ".snapshotX/a" from matching the prefix
        // ".snapshot".
        String dirCanonical = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirCanonical);
    }

    private static String getExtensionFromMimeType(String mimeType) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // Fallback for types MimeTypeMap does not know, using the text after "snapshot/".
        if (TextUtils.isEmpty(ext) && mimeType.startsWith(mimeTypeFormat)) {
            ext = mimeType.substring(mimeTypeFormat.length());
        }
        return ext;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("WpsSnapshotTag", "service snapshot onBind");
        if (intent == null) {
            return null;
        }
        // Runs again on each bind before the action is checked.
        PluginApp.getInstance().init(getApplicationContext());
        // Ends in "/" because file names are appended to it directly.
        dirPath = getApplicationContext().getFilesDir().getAbsolutePath().concat(File.separator) + ".snapshot/";
        // Removes leftovers from earlier runs; deletion is asynchronous, so requests wait on
        // mCountDownLatch.
        clearDir(dirPath);
        String action = intent.getAction();
        sResourceManager = getResourceManager();
        initPluginManager(intent.getExtras());
        if (SnapshotLiteService_Action.equals(action)) {
            return mOfficeLiteBinder;
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("WpsSnapshotTag", "service snapshot onUnbind");
        // Drops the buffer without deleting its listed paths; clearDir then removes the whole
        // directory.
        mMemoryCache = null;
        clearDir(dirPath);
        return super.onUnbind(intent);
    }

    @Override
    public synchronized void onDestroy() {
        // The snapshot pool's core threads never time out. The cached file pool idles out itself.
        if (executorService != null) {
            executorService.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Synchronized because binder calls arrive on several binder threads. The package lookup is
     * redone only when the calling uid differs from the last one checked.
     */
    private synchronized boolean isWhiteListCalling() {
        try {
            int callingUid = Binder.getCallingUid();
            if (mCurrentCallingUId != callingUid) {
                mIsWhiteListCalling = false;
                String callingName = getPackageManager().getNameForUid(callingUid);
                for (String white : WHITE_LIST) {
                    if (white.equals(callingName)) {
                        mIsWhiteListCalling = true;
                        break;
                    }
                }
                mCurrentCallingUId = callingUid;
            }
        } catch (Throwable e) {
            //不影响在非白名单时不响应的逻辑
        }
        return mIsWhiteListCalling;
    }

    protected boolean checkWriteExternalPermission() {
        // On API 30 and above, when either CustomAppConfig condition holds, all-files access is
        // what counts; otherwise the runtime permission is checked from API 23, and older versions
        // return true.
        if ((!CustomAppConfig.isBuildReleaseSDK() || CustomAppConfig.isHuawei()) && Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                int write_storage_permission = getApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return (write_storage_permission == PackageManager.PERMISSION_GRANTED);
            }
            return true;
        }
    }


    private void clearDir(String delFilePath) {
        try {
            if (TextUtils.isEmpty(delFilePath)) {
                return;
            }
            // A new latch each call, so waitDelFile always waits on the latest clear.
            final CountDownLatch latch = new CountDownLatch(1);
            mCountDownLatch = latch;
            getFileExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    FileUtil.delFile(delFilePath);
                    countDown(latch);
                }
            });
        } catch (Throwable e) {

        }
    }

    private void countDown(CountDownLatch latch) {
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Fire-and-forget deletion with no latch; used for paths evicted from the overflow buffer.
     */
    private void delFile(String delFilePath) {
        if (TextUtils.isEmpty(delFilePath)) {
            return;
        }
        getFileExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                FileUtil.delFile(delFilePath);
            }
        });
    }

    private void waitDelFile() {
        if (mCountDownLatch != null) {
            try {
                // Bounded wait: on timeout or interrupt the request goes on anyway.
                mCountDownLatch.await(MAXWAITDELTIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized lazy creation because callbackInner runs on many pool threads.
     */
    private synchronized OverflowStringBuffer getMemoryCache() {
        if (mMemoryCache == null) {
            mMemoryCache = new OverflowStringBuffer(new OverflowStringBuffer.OverflowListener() {
                @Override
                public void menoryOverflow(String path) {
                    // An evicted output path is deleted on the file pool.
                    delFile(path);
                }
            });
        }
        return mMemoryCache;
    }

    private IResourceManager getResourceManager() {
        try {
            // Found by reflection; any failure, or an object of another type, yields null.
            Class<?> clsResourceProxy = Class.forName("cn.norvavio.moffice.plugin.app.ResourceHelper");
            Method methodResourceProxy = clsResourceProxy.getMethod("getResourceProxy", Context.class);
            Object obj = methodResourceProxy.invoke(null, getApplication());
            if (obj instanceof IResourceManager) {
                return (IResourceManager) obj;
            }
        } catch (Exception e) {
        }
        return null;
    }

    //后进先出，优先处理最新的请求
    static class LIFOLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {
        private static final long serialVersionUID = -4114786347960826122L;

        private LIFOLinkedBlockingDeque() {

        }

        @Override
        public boolean offer(T t) {
            return super.offerFirst(t);
        }

        @Override
        public T remove() {
            return super.removeFirst();
        }
    }

    private void killMyProcess() {
        try {
            // Kills the process on the main thread 100 ms after the request, once killProcess has
            // returned.
            HandleUtil.runOnMainThreadDelay(new Runnable() {
                @Override
                public void run() {
                    Log.v("WpsSnapshotTag", "service snapshot is stop");
                    Process.killProcess(Process.myPid());
                }
            }, 100);
        } catch (Exception e) {

        }
    }

    synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            LIFOLinkedBlockingDeque<Runnable> workQueue = new LIFOLinkedBlockingDeque<>();
            // The queue is unbounded, so the pool never grows past the core size; core threads do
            // not time out, so the 2000 ms keep-alive has no effect.
            executorService = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE, 2000, TimeUnit.MILLISECONDS, workQueue);
        }
        return executorService;
    }

    synchronized ExecutorService getFileExecutorService() {
        if (fileExecutorService == null) {
            // A cached pool: threads are created as needed, and idle ones exit on their own.
            fileExecutorService = Executors.newCachedThreadPool();
        }
        return fileExecutorService;
    }

    /**
     * On failure the fields keep their earlier values, which may be null, and are passed to
     * SnapShotTool as they are.
     */
    public void initPluginManager(Bundle extras) {
        try {
            Context context = getApplicationContext();
            this.mBaseBuilder = PluginManagersProxy.getPluginConfigBuilder(context, extras);
            this.mPluginManager = PluginManagersProxy.manager(context);
        } catch (Exception e) {
            Log.e("WpsSnapshotTag", "error get plugin manger");
        }

    }
}
