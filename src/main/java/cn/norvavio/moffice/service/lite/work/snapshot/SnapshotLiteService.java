/*
 * Serves a snapshot binder to callers from a fixed package list, turning a document URI into an
 * output file made by SnapShotTool. Each bind sets up PluginApp, points dirPath at a private
 * ".snapshot" directory, queues deletion of that directory, loads the resource and plugin
 * managers, and returns mOfficeLiteBinder only for the matching action. A snapshot request is
 * checked against the caller list and may instead be a stop-process query. Otherwise it is queued
 * on a fixed pool with a LIFO queue, where it waits for the pending directory clear, copies the
 * URI into the directory, and then either reuses an existing output or calls SnapShotTool.
 * callbackInner reports the result, deletes the input copy and records the output path in an
 * OverflowStringBuffer, whose overflow listener deletes evicted files on a cached file pool.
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
import cn.norvavio.moffice.service.work.snapshot.OfficeLiteCallback;
import cn.norvavio.moffice.service.work.snapshot.OfficeLiteService;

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

public class SnapshotLiteService extends Service {

    /**
     * Snapshot pool, built by getExecutorService with a fixed size and a LIFO queue.
     */
    ExecutorService executorService;
    /**
     * Cached pool that runs only file deletions.
     */
    ExecutorService fileExecutorService;

    private String dirPath;
    /**
     * Static and reassigned on every bind, so the latest bind's managers are shared by all
     * instances.
     */
    public static IResourceManager sResourceManager;
    public static IPluginManager sPluginManager;
    /**
     * Built from the bind intent's extras and passed to SnapShotTool together with sPluginManager.
     */
    public PluginConfig.Builder mBaseBuilder = null;

    /**
     * Caller UID whose verdict mIsWhiteListCalling holds; the starting value marks that nothing is
     * cached yet.
     */
    private int mCurrentCallingUId = -10001;
    private boolean mIsWhiteListCalling = false;
    /**
     * Latch of the most recent clearDir; snapshot tasks wait on it before writing into dirPath.
     */
    private CountDownLatch mCountDownLatch;
    /**
     * Read from the bind intent's "issupport_stopprocess" extra; the "stop_process" request is
     * honored only when this is true.
     */
    public boolean mIsSupportStopProcess;


    private final String[] WHITE_LIST = new String[]{
            "com.huawei.hwpreview",
            "cn.norvavio.moffice.work.snapshot",
            "com.android.fileexplorer",
            "com.sec.android.app.myfiles",
            "com.smartisanos.filemanager",
            "com.mi.android.globalFileexplorer",
            "com.coloros.filemanager"
    };

    private OverflowStringBuffer mMemoryCache;
    /**
     * Upper bound in milliseconds, 10 s, on how long a snapshot task waits for the directory
     * clear.
     */
    private final int MAXWAITDELTIME = 10 * 1000;
    private final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool size is four times the core count, but at least 16: 8 cores give 32, and 2 cores give
     * max(8, 16) = 16.
     */
    private final int CORE_POOL_SIZE = Math.max((CPU_COUNT << 2), 16);

    /**
     * Deque whose offer and remove work at the head, so the newest task runs first.
     */
    class LIFOLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {
        private static final long serialVersionUID = -4114786347960826122L;

        private LIFOLinkedBlockingDeque() {
        }

        @Override
        public boolean offer(T t) {
            // ThreadPoolExecutor queues tasks through offer, and offerFirst puts the new task at
            // the head, where workers take from, so the newest waiting request is served next.
            return super.offerFirst(t);
        }


        @Override
        public T remove() {
            // Removes from the head, matching offer; it throws NoSuchElementException when the
            // deque is empty.
            return super.removeFirst();
        }
    }

    /**
     * Failures are only logged, so mBaseBuilder and sPluginManager may keep earlier values or stay
     * null.
     */
    public void initPluginManager(Bundle extras) {
        try {
            Context context = getApplicationContext();
            mBaseBuilder = PluginManagersProxy.getPluginConfigBuilder(context, extras);
            // Stored statically, so every snapshot afterwards uses this manager.
            sPluginManager = PluginManagersProxy.manager(context);
        } catch (Exception e) {
            Log.e("WpsSnapshotTag", "error get plugin manger");
        }
    }

    /**
     * Reaches ResourceHelper.getResourceProxy by reflection; a missing class or method, a failed
     * call or a result of the wrong type all give null.
     */
    private IResourceManager getResourceManager() {
        try {
            Class resourceHelperClass = Class.forName("cn.norvavio.moffice.plugin.app.ResourceHelper");
            Method getResourceProxyMethod = resourceHelperClass.getMethod("getResourceProxy", Context.class);
            Object resultObj = getResourceProxyMethod.invoke(null, getApplication());
            if (resultObj instanceof IResourceManager) {
                return (IResourceManager) resultObj;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("WpsSnapshotTag", "service snapshot onBind");
        if (intent == null) {
            return null;
        }
        // Runs on every bind, so dirPath and the managers are refreshed each time and the
        // directory is cleared before any new work.
        PluginApp.getInstance().init(getApplicationContext());
        dirPath = (getApplicationContext().getFilesDir().getAbsolutePath())
                + File.separator + ".snapshot/";
        clearDir(dirPath);
        String action = intent.getAction();
        sResourceManager = getResourceManager();
        Bundle bundle = intent.getExtras();
        initPluginManager(bundle);
        // Defaults to false, which turns off the stop_process path.
        mIsSupportStopProcess = intent.getBooleanExtra("issupport_stopprocess", false);
        IBinder ret = null;
        if (SnapshotLiteService_Action.equals(action)) {
            ret = mOfficeLiteBinder;
        }
        return ret;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("WpsSnapshotTag", "service snapshot onUnbind");
        // Dropping the cache stops tracking earlier outputs; clearDir then queues deletion of the
        // directory itself.
        mMemoryCache = null;
        clearDir(dirPath);
        return super.onUnbind(intent);
    }

    /**
     * The snapshot pool's core threads never time out, so it is shut down with the service. The
     * cached file pool lets its idle threads go by itself.
     */
    @Override
    public synchronized void onDestroy() {
        if (executorService != null) {
            // shutdown lets queued snapshot tasks finish but accepts no new ones.
            executorService.shutdown();
        }
        super.onDestroy();
    }

    synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            LIFOLinkedBlockingDeque<Runnable> queue = new LIFOLinkedBlockingDeque<Runnable>();
            // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
            // past CORE_POOL_SIZE, the keep-alive affects no thread, and extra requests wait in
            // LIFO order.
            executorService = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE, 2000L,
                    TimeUnit.MILLISECONDS, queue);
        }
        return executorService;
    }

    synchronized ExecutorService getFileExecutorService() {
        if (fileExecutorService == null) {
            fileExecutorService = Executors.newCachedThreadPool();
        }
        return fileExecutorService;
    }

    /**
     * 清空指定路径的文件
     */
    private void clearDir(final String delFilePath) {
        try {
            // An empty path, as before the first bind, returns without replacing the current
            // latch.
            if (TextUtils.isEmpty(delFilePath)) {
                return;
            }
            final CountDownLatch latch = new CountDownLatch(1);
            // The latch is published before the deletion is submitted, so any task that starts
            // afterwards waits for this clear.
            mCountDownLatch = latch;
            getFileExecutorService().submit(
                    new Runnable() {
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
        // The latch is the one made for this clear, so a newer clear's latch is left to that clear.
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Deletes asynchronously on the file pool; used for outputs evicted from the memory cache.
     */
    private void delFile(final String delFilePath) {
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

    /**
     * The answer is cached per calling UID. Any exception leaves the last cached answer in
     * place.
     */
    private synchronized boolean isWhiteListCalling() {
        try {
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
        } catch (Throwable e) {
        }
        return mIsWhiteListCalling;
    }

    /**
     * Synchronized because callbackInner reaches it from several snapshot threads; the listener
     * deletes each path the buffer evicts.
     */
    private synchronized OverflowStringBuffer getMemoryCache() {
        if (mMemoryCache == null) {
            mMemoryCache = new OverflowStringBuffer(new OverflowStringBuffer.OverflowListener() {
                @Override
                public void menoryOverflow(String deleteFilePath) {
                    delFile(deleteFilePath);
                }

            });
        }
        return mMemoryCache;
    }

    static final String mimeTypeFormat = "snapshot/";

    private boolean isInsideDir(File base, File file) throws IOException {
        // The appended separator stops a sibling such as "/x/.snapshotA/f" from matching the base
        // "/x/.snapshot/".
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    private String getExtensionFromMimeType(String mimetype) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
        // Falls back to the text after "snapshot/", so "snapshot/docx" gives "docx".
        if (TextUtils.isEmpty(ext) && mimetype.startsWith(mimeTypeFormat)) {
            ext = mimetype.substring(mimeTypeFormat.length());
        }
        return ext;
    }

    static final String SnapshotLiteService_Action = "cn.norvavio.moffice.service.lite.work.snapshot.action";
    protected final OfficeLiteService.Stub mOfficeLiteBinder = new OfficeLiteService.Stub() {

        @Override
        public void snapshot(final OfficeLiteCallback callback, final Uri docUri, final String sizeType, final Bundle bundle) throws RemoteException {
            // Refused callers get false with an empty bundle, and no work is queued.
            if (!isWhiteListCalling()) {
                if (callback != null) {
                    callback.callback(false, new Bundle());
                }
                return;
            }
            // Only when the bind enabled it: the caller gets canStopProcess with a null bundle
            // before the process kill is scheduled.
            if (mIsSupportStopProcess && bundle != null && bundle.getBoolean("stop_process", false)) {
                // 通过接口返回 判断当前进程能不能被停止
                boolean canStopProcess = SnapShotTool.isStopProcessAllowed();
                if (callback != null) {
                    callback.callback(canStopProcess, null);
                }
                if (canStopProcess) {
                    killProcess();
                }
                return;
            }
            // Everything below runs on a snapshot pool thread; the binder call returns at once.
            getExecutorService().submit(new Runnable() {

                @Override
                public void run() {
                    final Bundle extrasBundle = new Bundle();
                    // inputUri is put in first, so every callback, failures included, carries it.
                    extrasBundle.putParcelable("inputUri", docUri);
                    try {
                        // Blocks until the latest directory clear finishes or 10 s pass; after
                        // that it goes ahead either way.
                        waitDelFile();
                        // sizeType is part of the hash, so the same document requested at two
                        // sizes gets separate files. The pool thread's id keeps concurrent
                        // requests apart.
                        String md5 = MD5Util.getMD5(docUri.toString()+sizeType) + "_" + Thread.currentThread().getId();
                        // The hash is followed by the URI path's name part; a "MINETYPE" entry
                        // replaces that with the name without extension plus the derived
                        // extension.
                        String filename = md5 + "_" +
                                StringUtil.getNamePart(docUri.getPath());
                        String mimeType = "";
                        if (bundle != null) {
                            mimeType = bundle.getString("MINETYPE", "");
                        }

                        String ext = getExtensionFromMimeType(mimeType);
                        if(!TextUtils.isEmpty(mimeType)) {
                            filename = md5 + "_" +
                                    StringUtil.getNamePartWithoutExtension(docUri.getPath()) + "." + ext;
                        }
                        File dirFile = new File(dirPath);
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }
                        //最终要执行的文件
                        final String inputPathTemp = dirPath + filename;
                        // Rejects names whose canonical path leaves dirPath; nothing is deleted
                        // and an empty output path is recorded.
                        if (!isInsideDir(dirFile, new File(inputPathTemp))) {
                            callbackInner(callback, false, extrasBundle, "", "");
                            return;
                        }
                        InputStream inputStream = null;
                        // Failure to open is only logged; the null stream below then reports false
                        // and deletes any earlier copy at that path.
                        try {
                            inputStream = getContentResolver().openInputStream(docUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        File inputFile = new File(inputPathTemp);
                        if (inputStream != null) {
                            try {
                                // Copies when no copy exists or its length differs from
                                // available(); the stream is closed in both cases.
                                if (!inputFile.exists() || (inputFile.length() != inputStream.available())) {
                                    FileUtil.copyFileEx(inputStream, inputFile, true);
                                }
                            } finally {
                                FileUtil.close(inputStream);
                            }
                        } else {
                            callbackInner(callback, false, extrasBundle, inputPathTemp, "");
                            return;
                        }
                        // The output name hashes the URI path with the copy's modification time
                        // and has no extension.
                        final String outputPath = dirPath + MD5Util.getMD5(docUri.getPath() + inputFile.lastModified());
                        final File outputFile = new File(outputPath);
                        // An existing output is returned as is, and SnapShotTool does not run.
                        if (outputFile.exists()) {
                            Uri outUri = MofficeFileProvider.getUriForFile(SnapshotLiteService.this, outputPath);
                            for (String pkg : WHITE_LIST) {
                                grantUriPermission(pkg, outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            extrasBundle.putParcelable("outputUri", outUri);
                            callbackInner(callback, true, extrasBundle, inputPathTemp, outputPath);
                        } else {
                            // SnapShotTool renders from the copy into outputPath and reports
                            // through callback; a failure deletes any partial output. Both
                            // branches end in one callbackInner call.
                            SnapShotTool.snapShot(getApplicationContext(), new SnapShotTool.SnapCallback() {
                                @Override
                                public void loadDexAllFinish(boolean isSuccess) {
                                }

                                @Override
                                public void callback(boolean isSuccess) {
                                    if (!isSuccess) {
                                        if (outputFile.exists()) {
                                            outputFile.delete();
                                        }
                                    } else {
                                        Uri outUri = MofficeFileProvider.getUriForFile(SnapshotLiteService.this, outputPath);
                                        for (String pkg : WHITE_LIST) {
                                            grantUriPermission(pkg, outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }

                                        extrasBundle.putParcelable("outputUri", outUri);

                                    }
                                    callbackInner(callback, isSuccess, extrasBundle, inputPathTemp, outputPath);
                                }
                            }, inputPathTemp, outputPath, sizeType, SnapShotTool.VERSION_V1, sPluginManager, mBaseBuilder);
                        }
                    } catch (Throwable e) {
                        // Any failure reports false; the copy is not deleted and an empty output
                        // path is recorded.
                        callbackInner(callback, false, extrasBundle, "", "");
                    }
                }
            });
        }
    };

    /**
     * A RemoteException from a gone caller is ignored. In finally the input copy is deleted and
     * the output path is added to the memory cache, which deletes the file once the cache
     * overflows.
     */
    private void callbackInner(OfficeLiteCallback callback, boolean isSuccess, Bundle extrasBundle, String delFilePath, String outputPath) {
        try {
            if (callback != null) {
                callback.callback(isSuccess, extrasBundle);
            }
        } catch (RemoteException e) {
        } finally {
            FileUtil.delFile(delFilePath);
            getMemoryCache().add(outputPath);
        }
    }

    protected boolean checkWriteExternalPermission() {
        boolean check = true;
        // On the vendor build CustomAppConfig flags, and on SDK 30 or higher, it requires
        // all-files access; otherwise SDK 23 or higher needs the runtime WRITE_EXTERNAL_STORAGE
        // grant, and older SDKs pass.
        if (CustomAppConfig.isHuawei() && Build.VERSION.SDK_INT >= 30) {
            check = Environment.isExternalStorageManager();
        } else if (Build.VERSION.SDK_INT >= 23) {
            check = getApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return check;
    }

    private void waitDelFile() {
        // Reads only the newest latch, so a task waits only for the most recent clearDir; an
        // interrupt ends the wait early.
        CountDownLatch latch = mCountDownLatch;
        if (latch != null) {
            try {
                latch.await(MAXWAITDELTIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Kills this process after a short delay on the main thread.
     */
    private void killProcess() {
        try {
            // Kills this process 100 ms later on the main thread; a failure to schedule the kill
            // is ignored, and the process keeps running.
            HandleUtil.runOnMainThreadDelay(new Runnable() {
                @Override
                public void run() {
                    Process.killProcess(Process.myPid());
                }
            }, 100);
        } catch (Exception e) {
        }
    }
}
