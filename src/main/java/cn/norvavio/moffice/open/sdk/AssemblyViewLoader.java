/*
 * Loads a document component's view into a caller-supplied container in three stages: signature
 * verification, an optional plugin install, then view creation on the UI thread. Callers configure
 * the loader through the chained setters, then call load(), which checks the required inputs and
 * starts doLoad(). Each stage reports its state to the life-cycle handler, and any failure ends by
 * showing the container's retry view. mIsLoading blocks new loads and setter changes while a run
 * is in progress. destroy() sets mIsCancel so that callbacks arriving later stop early and reset
 * both flags.
 */
package cn.norvavio.moffice.open.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import cn.norvavio.moffice.common.klayout.util.PluginHelper;
import cn.norvavio.moffice.open.sdk.interf.EmptyCallback;
import cn.norvavio.moffice.open.sdk.interf.ILifeHookHandler;
import cn.norvavio.moffice.open.sdk.interf.IPublicSignature;
import cn.norvavio.moffice.open.sdk.interf.IResourceManager;
import cn.norvavio.moffice.open.sdk.interf.function.BiConsumer;
import cn.norvavio.moffice.open.sdk.interf.function.Consumer;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPlugin;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPluginManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.util.CommonLogger;
import cn.norvavio.moffice.util.UIUtil;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AssemblyViewLoader implements AssemblyContracts.ControllerContract {

    public static final String TAG = "WPS_LITE_TAG";

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this loader; the delayed loading-view runnable runs there.
     */
    protected final Handler mHandler;
    protected final Context mApp;
    protected final ExecutorService mScheduler;

    protected volatile boolean mIsLoading = false;
    protected volatile boolean mIsCancel = false;

    protected IResourceManager mResource;
    protected Activity mTargetActivity;
    protected File mTargetDocument;
    protected Assembly mTargetAssembly;
    protected IPublicSignature mSignature;
    protected String mKey;
    protected AssemblyContracts.ViewContract mAssemblyViewContainer;
    protected IPluginManager mPluginManager;
    protected PluginConfig.Builder mPluginConfigBuilder;
    /**
     * Kept only so destroy() can clear the callback lists of the config built for the current
     * install.
     */
    protected volatile PluginConfig mConfig;
    protected ILifeHookHandler mLifeHandler;
    /**
     * Future returned by the plugin manager's install; destroy() cancels it with interruption.
     */
    protected volatile Future<IPlugin> mTask;

    public AssemblyViewLoader(Context context, IResourceManager resource) {
        mApp = context;
        mResource = resource;
        mScheduler = Executors.newSingleThreadExecutor();
        mHandler = new Handler();
        // Hands the resource manager to the static plugin helper before any load runs.
        PluginHelper.setResourceManager(resource);
    }


    @Override
    public Activity activity() {
        return mTargetActivity;
    }

    @Override
    public File document() {
        return mTargetDocument;
    }

    @Override
    public ViewGroup container() {
        // The container is assigned only in load(), so this returns null until the first load.
        if (mAssemblyViewContainer != null) {
            return mAssemblyViewContainer.container();
        }

        return null;
    }

    @Override
    public void retry() {
        // Reuses the last container passed to load(); before any load it is null and load()
        // throws, and during a load the call is ignored.
        load(mAssemblyViewContainer);
    }

    /**
     * 是否正在load
     */
    public synchronized boolean isLoading() {
        return mIsLoading;
    }

    /**
     * 设置当前的activity
     *
     * @param activity activity
     */
    public synchronized AssemblyViewLoader setActivity(Activity activity) {
        // Setters are silently ignored while loading, so a change made mid-run applies only to the
        // next load.
        if (mIsLoading) {
            return this;
        }
        mTargetActivity = activity;
        return this;
    }

    /**
     * 设置对应的app key
     *
     * @param key 秘钥
     */
    public synchronized AssemblyViewLoader setAppKey(String key) {
        if (mIsLoading) {
            return this;
        }
        mKey = key;
        return this;
    }


    /**
     * 设置当前的文档
     *
     * @param document 文档
     */
    public synchronized AssemblyViewLoader setDocument(File document) {
        if (mIsLoading) {
            return this;
        }
        mTargetDocument = document;
        return this;
    }


    /**
     * 设置需要处理的组件
     *
     * @param assembly 组件
     */
    public AssemblyViewLoader setAssembly(Assembly assembly) {
        if (mIsLoading) {
            return this;
        }
        mTargetAssembly = assembly;
        return this;
    }

    /**
     * 设置签名验证器
     *
     * @param handler 签名验证器
     */
    public synchronized AssemblyViewLoader setSignature(IPublicSignature handler) {
        if (mIsLoading) {
            return this;
        }
        mSignature = handler;
        return this;
    }

    /**
     * 设置生命周期handler
     *
     * @param handler 生命周期handler
     */
    public synchronized AssemblyViewLoader setLifeHandler(ILifeHookHandler handler) {
        if (mIsLoading) {
            return this;
        }
        mLifeHandler = handler;
        return this;
    }

    /**
     * 设置插件管理器
     *
     * @param manager 插件管理器
     */
    public AssemblyViewLoader setPluginManager(IPluginManager manager) {
        if (mIsLoading) {
            return this;
        }
        mPluginManager = manager;
        return this;
    }

    /**
     * 设置插件配置构建器
     *
     * @param builder 插件构建器
     */
    public AssemblyViewLoader setPluginConfigBuilder(PluginConfig.Builder builder) {
        if (mIsLoading) {
            return this;
        }

        mPluginConfigBuilder = builder;
        return this;
    }

    /**
     * 清理插件加载残留数据
     */
    public void destroy() {
        try {
            // The cancel flag is set before loading is cleared, so a callback that arrives later
            // sees the cancel and drops its result instead of creating a view. Because loading is
            // cleared at once, a new load() may start right away, and it resets the cancel flag.
            mIsCancel = true;
            mIsLoading = false;

            if (mSignature != null) {
                mSignature.destroy();
            }

            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }

            if (mConfig != null) {
                // Emptying the callback lists stops the built config from holding this loader's
                // callbacks after destroy.
                mConfig.successCallback.clear();
                mConfig.errorCallback.clear();
                mConfig.progressCallback.clear();
                mConfig = null;
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * 暂停生命周期
     */
    public void onPause() {
        if (mLifeHandler != null) {
            mLifeHandler.onPause();
        }
    }

    /**
     * 恢复生命周期
     */
    public void onResume() {
        if (mLifeHandler != null) {
            mLifeHandler.onResume();
        }
    }

    /**
     * 开始加载插件
     */
    public synchronized void load(AssemblyContracts.ViewContract containerView) {
        CommonLogger.i(TAG, "start load plugin"
                + ", is loading: " + mIsLoading
                + ", target assembly: " + mTargetAssembly);

        // A second call during a run returns without raising an error and without changing the
        // container.
        if (mIsLoading) {
            return;
        }

        // The key, plugin manager and config builder are not checked; a missing manager or builder
        // makes the load skip the plugin stage.
        Objects.requireNonNull(mTargetActivity);
        Objects.requireNonNull(mTargetDocument);
        Objects.requireNonNull(mTargetAssembly);
        Objects.requireNonNull(mSignature);
        Objects.requireNonNull(mLifeHandler);
        Objects.requireNonNull(containerView);

        // Resets the cancel flag so that a destroy() before this call does not suppress this run.
        mIsCancel = false;
        mIsLoading = true;
        mConfig = null;
        mTask = null;
        mAssemblyViewContainer = containerView;

        doLoad();
    }

    protected void doLoad() {
        CommonLogger.i(TAG, "verify signature");
        // Reports the loading state at once, but the loading view appears only if the run is still
        // going after 500 ms, so a quick load shows no loading view.
        onLoading(500);
        mSignature.sign(mApp, mKey, new EmptyCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                CommonLogger.i(TAG, "signature verified");
                // The cancel flag is consumed here: it is reset along with the loading flag, and
                // the run ends with no state change or retry view.
                if (mIsCancel) {
                    mIsCancel = false;
                    mIsLoading = false;
                    CommonLogger.i(TAG, "cancel loading process, ignore signature verified");
                    return;
                }

                loadPlugin();
            }

            @Override
            public void onFailed(Void aVoid, Throwable error) {
                CommonLogger.i(TAG, "signature is invalid", error);
                if (mIsCancel) {
                    mIsCancel = false;
                    mIsLoading = false;
                    CommonLogger.i(TAG, "cancel loading process, ignore signature verified failed");
                    return;
                }

                // A failed signature is reported as a key error, then the retry view is posted;
                // retry() starts over with signature verification.
                mLifeHandler.onViewState(WPSView.ViewState.STATE_SDK_KEY_ERROR);
                onLoadError(error);
                mIsLoading = false;
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected void loadPlugin() {
        // With no manager, no builder or an invalid builder, the run skips the install, reports
        // the plugin as loaded with a null plugin and goes straight to view creation.
        if (mPluginManager == null || mPluginConfigBuilder == null || !mPluginConfigBuilder.isValidBuilder()) {
            CommonLogger.i(TAG, "plugin manager or plugin config is null, consider plugin loaded."
                    + " plugin manager: " + mPluginManager
                    + ", plugin config: " + mPluginConfigBuilder);
            onPluginLoaded(null);
            createView(null);
            return;
        }

        BiConsumer<IPlugin, Throwable> errCallback = new BiConsumer<IPlugin, Throwable>() {
            @Override
            public void accept(IPlugin iPlugin, Throwable throwable) {
                if (mIsCancel) {
                    mIsCancel = false;
                    mIsLoading = false;
                    CommonLogger.i(TAG, "cancel loading process, ignore plugin load error");
                    return;
                }

                CommonLogger.i(TAG, "plugin load failed, plugin: " + iPlugin, throwable);
                mLifeHandler.onViewState(WPSView.ViewState.STATE_PLUGIN_ERROR);
                onLoadError(throwable);
                mIsLoading = false;
            }
        };

        Consumer<IPlugin> successCallback = new Consumer<IPlugin>() {
            @Override
            public void accept(IPlugin iPlugin) {
                if (mIsCancel) {
                    mIsCancel = false;
                    mIsLoading = false;
                    CommonLogger.i(TAG, "cancel loading process, ignore plugin loaded");
                    return;
                }

                CommonLogger.i(TAG, "plugin load success, plugin: " + iPlugin);
                onPluginLoaded(iPlugin);
                createView(iPlugin);
            }
        };

        // Fresh success and error callbacks are set on the same builder for each load, so every
        // built config reports back to this run.
        PluginConfig config = mPluginConfigBuilder.setErrorCallback(errCallback)
                .setSuccessCallback(successCallback)
                .build();

        mConfig = config;
        CommonLogger.i(TAG, "start load plugin, with config: " + config);
        // The result arrives through the callbacks above; the future is kept only so destroy() can
        // cancel it.
        mTask = mPluginManager.install(config);
    }

    @SuppressWarnings("unchecked")
    protected void createView(final IPlugin plugin) {
        // View creation always runs on the UI thread, whichever thread delivered the plugin or
        // signature result.
        UIUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommonLogger.i(TAG, "create assembly view");

                    long start = System.currentTimeMillis();
                    View view = mTargetAssembly.getView(mTargetActivity
                            , mTargetDocument.getAbsolutePath()
                            , mResource);

                    // A null view is turned into an exception so it takes the same error path as a
                    // failing getView.
                    if (view == null) {
                        throw new NullPointerException("unable to create assembly view");
                    }

                    CommonLogger.i(TAG, "assembly view created, assembly: " + mTargetAssembly
                            + ", cost: " + (System.currentTimeMillis() - start));
                    onAssemblyViewCreated(view);
                } catch (Throwable e) {
                    CommonLogger.e(TAG, "error create assembly view, assembly: " + mTargetAssembly);
                    mLifeHandler.onViewState(WPSView.ViewState.STATE_VIEW_ERROR);
                    // The plugin manager is told of the failure only when a real plugin was
                    // installed; the no-plugin path passes null and skips this.
                    if (mPluginManager != null && plugin != null){
                        mPluginManager.error(plugin.type(), e);
                    }
                    onLoadError(e);
                } finally {
                    // Loading is cleared on both success and failure, and only after the view or
                    // the retry view has been requested.
                    mIsLoading = false;
                }
            }
        });
    }

    protected void onLoading(long delayMillis) {
        mLifeHandler.onViewState(WPSView.ViewState.STATE_LOAD_PLUGIN);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the loading view if the run has already ended by success, error or destroy
                // within the delay.
                if (!mIsLoading) {
                    return;
                }

                mAssemblyViewContainer.onShowLoadingView();
            }
        }, delayMillis);
    }

    /**
     * Hook called before view creation; the base version only reports the plugin-loaded state, and
     * the plugin is null on the no-plugin path.
     */
    protected void onPluginLoaded(IPlugin plugin) {
        mLifeHandler.onViewState(WPSView.ViewState.STATE_PLUGIN_LOADED);
    }

    protected void onAssemblyViewCreated(View view) {
        mAssemblyViewContainer.onAssemblyViewCreated(mTargetAssembly, view);
    }

    /**
     * Posts to the UI thread because signature and plugin errors may be reported from other
     * threads; callers clear mIsLoading right after this call, so the retry view can appear once
     * loading has ended.
     */
    protected void onLoadError(final Throwable throwable) {
        UIUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mAssemblyViewContainer.onShowRetryView(throwable);
            }
        });
    }

}
