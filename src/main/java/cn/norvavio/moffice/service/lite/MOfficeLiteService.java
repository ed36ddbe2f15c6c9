/*
 * Runs a bound service that exposes snapshot requests over Binder and reports each outcome through
 * an OfficeLiteCallback. onBind looks up a resource manager by reflection, builds the plugin
 * config builder and plugin manager from the intent extras, and records the stop-process flag. It
 * then returns the binder only for the snapshot action. snapshot first checks storage access. It
 * then either queues a SnapShotTool job on a lazily created LIFO thread pool, or, in stop-process
 * mode, reports whether stopping is allowed and schedules a process kill. onUnbind clears
 * SnapShotTool's component and onDestroy shuts the pool down.
 */
package cn.norvavio.moffice.service.lite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.norvavio.moffice.open.sdk.interf.IDexLoadPlugin;
import cn.norvavio.moffice.open.sdk.interf.IResourceManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPluginManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.service.lite.util.HandleUtil;
import cn.norvavio.moffice.service.lite.util.PluginManagersProxy;
import cn.norvavio.moffice.service.lite.util.SnapShotTool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MOfficeLiteService extends Service{

    /**
     * Replaced on every onBind with the result of getResourceManager, so it is null whenever the
     * reflective lookup fails.
     */
    public static IResourceManager sResourceManager;
    public boolean   mIsSupportStopProcess;
    public IPluginManager mPluginManager    = null;
    public PluginConfig.Builder mBaseBuilder = null;
    private ExecutorService executorService;
    private static final String    SnapShotAction            = "cn.norvavio.moffice.service.lite.action";
    private static final String    LiteBindFrom              = "LiteBindFrom";

    private final int CPU_COUNT             = Runtime.getRuntime().availableProcessors();
    /**
     * Four threads per core, capped at 16: 2 cores give 8, and 4 or more cores give 16. Core and
     * maximum sizes are equal, so the pool never grows past this.
     */
    private final int CORE_POOL_SIZE        = Math.min(CPU_COUNT * 4, 16);
    protected boolean checkWriteExternalPermission(){
        // From API 30 the check is all-files access, and on 23 to 29 it is the runtime write
        // permission. Older releases grant the permission at install time, hence true.
        if (Build.VERSION.SDK_INT >= 30){
            return Environment.isExternalStorageManager();
        }else if (Build.VERSION.SDK_INT >= 23){
            return getApplication().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
    private IResourceManager getResourceManager(){
        try{
            // Looked up reflectively by class name. A missing class or method, an invocation
            // failure, or a result of the wrong type all yield null.
            Object resourceProxy = Class.forName("cn.norvavio.moffice.plugin.app.ResourceHelper")
                    .getMethod("getResourceProxy", Context.class)
                    .invoke(null, getApplication());
            if (resourceProxy instanceof IResourceManager){
                return (IResourceManager) resourceProxy;
            }
        }catch (Exception ignored){
        }
        return null;
    }

    private IDexLoadPlugin getDexLoadPlugin(Bundle configuration){
        try{
            Object dexLoadPlugin = Class.forName("cn.norvavio.moffice.plugin.dex.inject.DexUtil")
                    .getMethod("getDexLoadPlugin", Bundle.class)
                    .invoke(null, configuration);
            if (dexLoadPlugin instanceof  IDexLoadPlugin){
                return (IDexLoadPlugin) dexLoadPlugin;
            }

        }catch (Exception ignored){}
        return null;
    }

    /**
     * Created lazily under the instance lock, which onDestroy also holds, so creation and shutdown
     * cannot interleave.
     */
    synchronized ExecutorService getExecutorService(){
        if (executorService == null){
            LIFOLinkedBlockingDeque<Runnable> workQueue = new LIFOLinkedBlockingDeque<Runnable>();
            // The keep-alive time does not retire core threads unless core timeout is enabled,
            // which is not done here, so idle threads stay until shutdown.
            executorService = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE, 2000L, TimeUnit.MILLISECONDS, workQueue);
        }
        return executorService;
    }
    protected final OfficeLiteService.Stub mOfficeLiteBinder = new OfficeLiteService.Stub() {
        @Override
        public void snapshot(OfficeLiteCallback callback, final String inputPath, final String outputPath, final String sizeType) throws RemoteException{
            try{
                // Without storage access the client is told false at once and nothing is queued.
                if (!checkWriteExternalPermission()){
                    if (callback != null){
                        callback.callback(false);
                    }
                    return;
                }

                // The work path is taken unless the bind flag is set and sizeType is exactly
                // "stop_process". The binder call returns right after queuing, and the result
                // arrives later through the callback.
                if (!mIsSupportStopProcess || !"stop_process".equals(sizeType)){
                    getExecutorService().submit(new Runnable() {
                        @Override
                        public void run(){
                            try{
                                SnapShotTool.snapShot(getApplicationContext(), new SnapShotTool.SnapCallback() {
                                    @Override
                                    public void callback(boolean result){
                                        // A failed delivery to the client is swallowed so it does
                                        // not escape the worker thread.
                                        try{
                                            if (callback != null){
                                                callback.callback(result);
                                            }
                                        }catch (Exception ignored){
                                        }
                                    }

                                    @Override
                                    public void loadDexAllFinish(boolean isSuccess){ }
                                }, inputPath, outputPath, sizeType, SnapShotTool.VERSION_Old, mPluginManager, mBaseBuilder);

                            }catch (Exception ignored){
                                // Any exception from SnapShotTool is reported to the client as
                                // false.
                                try{
                                    if (callback != null){
                                        callback.callback(false);
                                    }
                                }catch (Exception ignoredAgain){
                                }
                            }
                        }
                    });
                    return;
                }
                boolean stopProcessAllowed = SnapShotTool.isStopProcessAllowed();
                // The answer is sent before the kill is scheduled, so the client gets it first.
                // The kill is deferred through HandleUtil with a delay argument of 100.
                if (callback != null){
                    callback.callback(stopProcessAllowed);
                }
                if (stopProcessAllowed){
                    killMyProcess();
                }
            }catch (Throwable ignored){
                if (callback != null){
                    callback.callback(false);
                }
            }
        }
    };

    private void killMyProcess(){
        try{
            HandleUtil.runOnMainThreadDelay(new Runnable() {
                @Override
                public void run(){
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 100);
        }catch (Exception ignored){
        }
    }
    public void                   initPluginManager(Bundle configuration){
        try{
            Context applicationContext = getApplicationContext();
            // The builder is assigned before the manager. If the second call throws, the builder
            // is updated while the manager keeps its previous value (null on first bind), and the
            // error is only logged.
            this.mBaseBuilder = PluginManagersProxy.getPluginConfigBuilder(applicationContext, configuration);
            this.mPluginManager = PluginManagersProxy.manager(applicationContext);
        }catch (Exception e){
            Log.e("WpsSnapshotTag","error get plugin manger");
        }
    }

    @Override
    public IBinder onBind(Intent intent){
        Log.v("WpsSnapshotTag", "service snapshot onBind");
        if (intent == null){
            return null;
        }
        String action = intent.getAction();
        String bindFromSign = intent.getStringExtra(LiteBindFrom);
        // Resource manager, plugin setup and the stop-process flag are refreshed for any non-null
        // intent, even one whose action does not match and therefore gets no binder.
        sResourceManager = getResourceManager();
        initPluginManager(intent.getExtras());
        mIsSupportStopProcess = intent.getBooleanExtra("issupport_stopprocess", false);
        if (SnapShotAction.equals(action)){
            return this.mOfficeLiteBinder;
        }

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent){
        Log.v("WpsSnapshotTag", "service snapshot onUnbind");
        SnapShotTool.clearComponent();
        return super.onUnbind(intent);
    }

    @Override
    public synchronized void onDestroy(){
        if (executorService != null){
            // shutdown lets queued and running snapshots finish but rejects new ones.
            // executorService is not reset, so later snapshot calls reach the stopped pool.
            executorService.shutdown();
        }
        super.onDestroy();
    }

    /**
     * ThreadPoolExecutor enqueues with offer and its workers take from the head, so inserting at
     * the head makes the newest task run first. For example, tasks A, B, C queued while all
     * threads are busy run as C, B, A.
     */
    class LIFOLinkedBlockingDeque<T> extends LinkedBlockingDeque<T>{
        private static final long serialVersionUID = -4114786347960826122L;

        private LIFOLinkedBlockingDeque(){}

        @Override
        public boolean offer(T e){
            return super.offerFirst(e);
        }

        @Override
        public T remove(){
            return super.removeFirst();
        }
    }
}
