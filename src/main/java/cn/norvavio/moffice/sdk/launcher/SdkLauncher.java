/*
 * Resolves a document from a file path, a content URI or an Intent, then hands it to an external
 * app, starts PreStartActivity2 with plugin settings packed into a Bundle, or builds an embeddable
 * WPSView. Callers configure it through ParseOptions and LaunchOptions. These are inner-class
 * builders whose setters write straight into the outer SdkLauncher fields, so all three objects
 * share one state. Both entry points, launch and create, first call init to prepare the
 * application, the stat proxy and a session id. They then call parseDocument, on the supplied
 * Executor when one is set, and finish in openDocument or createWpsView. PluginOptions carries
 * plugin loader settings and converts to a Bundle or a PluginConfig.Builder.
 */
package cn.norvavio.moffice.sdk.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import cn.norvavio.moffice.common.statistics.BaseStatProxyHandler;
import cn.norvavio.moffice.common.statistics.KStatAgent;
import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.documentmanager.PreStartActivity2;
import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.AssemblyViewLoader;
import cn.norvavio.moffice.open.sdk.WPSView;
import cn.norvavio.moffice.open.sdk.interf.function.BiConsumer;
import cn.norvavio.moffice.open.sdk.interf.function.Consumer;
import cn.norvavio.moffice.open.sdk.interf.function.Function;
import cn.norvavio.moffice.open.sdk.interf.function.Pair;
import cn.norvavio.moffice.open.sdk.interf.function.Supplier;
import cn.norvavio.moffice.open.sdk.interf.plugin.PackagingType;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;
import cn.norvavio.moffice.plugin.app.OkHttpHelper;
import cn.norvavio.moffice.plugin.app.ResourceHelper;
import cn.norvavio.moffice.plugin.app.WPSBuildJointDebugHandler;
import cn.norvavio.moffice.plugin.app.WPSErrorRetryHandler;
import cn.norvavio.moffice.plugin.app.WPSLiteInstallApplication;
import cn.norvavio.moffice.plugin.app.WPSLoadingHandler;
import cn.norvavio.moffice.plugin.app.helper.LabelRecord;
import cn.norvavio.moffice.plugin.app.helper.StartAppIntent;
import cn.norvavio.moffice.plugin.app.persistent.PersistentPublicKeys;
import cn.norvavio.moffice.plugin.app.persistent.PersistentsMgr;
import cn.norvavio.moffice.plugin.app.util.JumpWpsUtil;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.plugin.single.view.WPSViewHelper;
import cn.norvavio.moffice.util.CommonLogger;
import cn.norvavio.moffice.util.DeviceUtil;

import com.plugin.OpenSdkLifeHook;
import com.plugin.PluginManager;
import com.plugin.PluginSignature;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * One instance holds one launch's inputs and callbacks, and nothing resets them afterwards, so
 * reusing an instance keeps every earlier setting. parseDocument reads the sources filepath,
 * fileuri and intent in that priority order.
 */
public class SdkLauncher {
    public static final String TAG = "SdkLauncher";
    /**
     * Optional path passed to the started activity under EDIT_FILEPATH; only openDocument reads
     * it, and only when it is non-empty.
     */
    String editPath;
    /**
     * When set, document parsing and the open or view creation that follows run on this executor
     * instead of the calling thread.
     */
    Executor executor;
    private String filepath;
    /**
     * Consulted only when filepath is empty; it is loaded together with mimeType through
     * FileLoader.
     */
    private Uri fileuri;
    /**
     * Last fallback source, read only when filepath is empty and fileuri is null.
     */
    private Intent intent;
    /**
     * Passed into the statistics events by build; openDocument does not read it.
     */
    String intentCaller;
    private String mimeType;
    /**
     * Called by parseDocument whenever no path is produced: with the loader's recorded error, with
     * a FileNotFoundException, or with a caught exception.
     */
    Consumer<Throwable> onFileErrorConsumer;
    Consumer<File> onFileParsedConsumer;
    Consumer<Throwable> onLaunchFailedConsumer;
    /**
     * Run after the document was handed to an external app, in both the launch and create flows;
     * after that no view or activity is produced.
     */
    Runnable onLaunchToWpsCallback;
    /**
     * Supplies the session id in init; when it is null a random UUID is used instead.
     */
    Supplier<String> onObtainSessionId;
    /**
     * Asked for plugin settings for each PluginType; a null function or a null result falls back
     * to a default PluginOptions.
     */
    Function<PluginType, PluginOptions> onObtainPluginOptions;
    Runnable onSdkLaunched;
    /**
     * May veto starting PreStartActivity2: a Boolean.FALSE result stops the launch, while true or
     * null lets it continue.
     */
    Function<Intent, Boolean> onStartConsumer;
    private final ParseOptions parseOptions = new ParseOptions();
    final LaunchOptions launchOptions = new LaunchOptions();
    /**
     * Set in init; eventOpenSdk reports the milliseconds elapsed since then, which includes
     * document parsing.
     */
    private long startTime;
    /**
     * Class name of statProxyHandler, forwarded to the started activity as
     * WPS_LITE_STAT_PROXY_CLASS because the handler object itself is not put into the Bundle.
     */
    String statProxyClass;
    BaseStatProxyHandler statProxyHandler;

    /**
     * Second half of the fluent chain, reached through ParseOptions.toLaunchOptions; its setters
     * store callbacks on the outer instance and return this, and create or launch end the chain.
     */
    public class LaunchOptions {
        /**
         * The consumer receives the view on the UI thread, and receives null when the document
         * type is unsupported. It is not called at all when parsing yields no path.
         */
        public void create(final Activity activity, Consumer<WPSView> wpsViewConsumer) {
            SdkLauncher.this.create(activity, wpsViewConsumer);
        }

        public void launch(Context context) {
            // Switches to the application context, which is why openDocument must add
            // FLAG_ACTIVITY_NEW_TASK before starting the activity.
            SdkLauncher.this.launch(context.getApplicationContext());
        }

        public LaunchOptions onInterceptStartActivity(Function<Intent, Boolean> onStartConsumer) {
            SdkLauncher.this.onStartConsumer = onStartConsumer;
            return this;
        }

        /**
         * Receives only exceptions thrown by context.startActivity in openDocument; parse errors
         * go to onFileParseError instead.
         */
        public LaunchOptions onLaunchSdkFailed(Consumer<Throwable> onLaunchFailedConsumer) {
            SdkLauncher.this.onLaunchFailedConsumer = onLaunchFailedConsumer;
            return this;
        }

        public LaunchOptions onObtainPluginOptions(Function<PluginType, PluginOptions> onObtainPluginOptions) {
            SdkLauncher.this.onObtainPluginOptions = onObtainPluginOptions;
            return this;
        }

        public LaunchOptions onObtainSessionId(Supplier<String> onObtainSessionId) {
            SdkLauncher.this.onObtainSessionId = onObtainSessionId;
            return this;
        }

        public LaunchOptions onSdkLaunched(Runnable onSdkLaunched) {
            SdkLauncher.this.onSdkLaunched = onSdkLaunched;
            return this;
        }

        public LaunchOptions onWpsLaunched(Runnable onLaunchToWpsCallback) {
            SdkLauncher.this.onLaunchToWpsCallback = onLaunchToWpsCallback;
            return this;
        }
    }

    /**
     * First half of the chain, returned by file, intent and uri; its setters write into the outer
     * launcher and return this.
     */
    public class ParseOptions {
        public ParseOptions editFilePath(String editPath) {
            SdkLauncher.this.editPath = editPath;
            return this;
        }

        public ParseOptions intentCaller(String intentCaller) {
            SdkLauncher.this.intentCaller = intentCaller;
            return this;
        }

        public ParseOptions onFileParseError(Consumer<Throwable> onFileErrorConsumer) {
            SdkLauncher.this.onFileErrorConsumer = onFileErrorConsumer;
            return this;
        }

        /**
         * Receives the parsed file before its path is turned into an absolute path.
         */
        public ParseOptions onFileParsed(Consumer<File> onFileParsedConsumer) {
            SdkLauncher.this.onFileParsedConsumer = onFileParsedConsumer;
            return this;
        }

        public ParseOptions setLoadFileExecutor(Executor executor) {
            SdkLauncher.this.executor = executor;
            return this;
        }

        /**
         * The handler is installed into KStatAgent only later, by init. Its class name is kept
         * separately so openDocument can pass it across as a string.
         */
        public ParseOptions stat(BaseStatProxyHandler statProxyHandler) {
            SdkLauncher.this.statProxyHandler = statProxyHandler;
            if (SdkLauncher.this.statProxyHandler != null) {
                SdkLauncher.this.statProxyClass = statProxyHandler.getClass().getName();
            }
            return this;
        }

        public LaunchOptions toLaunchOptions() {
            return SdkLauncher.this.launchOptions;
        }
    }

    /**
     * Plugin loading settings. The constructor seeds them from CustomAppConfig and the device ABI,
     * while pluginType and appKey start as null.
     */
    public static class PluginOptions {
        private String appKey;
        private boolean debugLog;
        private boolean enableSingleView;
        private PackagingType packagingType;
        private String pluginPath;
        private PluginType pluginType;
        private SoLibType soLibType;

        /**
         * enableSingleView defaults to true; soLibType may stay null when none of the ABI checks
         * match.
         */
        public PluginOptions() {
            this.packagingType = CustomAppConfig.getPluginPackagingType();
            this.soLibType = getPluginAbiType();
            this.pluginPath = CustomAppConfig.getDexDownloadHost();
            this.debugLog = CustomAppConfig.isDebugLogWork();
            this.enableSingleView = true;
        }

        /**
         * Reads the same keys that toBundle writes. Each key is applied only when present with the
         * expected runtime type; otherwise the constructor default stays. Example: a Bundle
         * holding only WPS_LITE_DEBUG_TAG=true yields the defaults plus debugLog true.
         */
        public static PluginOptions fromBundle(Bundle bundle) {
            if (bundle == null) {
                return new PluginOptions();
            }
            PluginOptions options = new PluginOptions();
            if (bundle.containsKey("WPS_LOAD_DEX_CUSTOM_PATH")) {
                Object object = bundle.get("WPS_LOAD_DEX_CUSTOM_PATH");
                if (object instanceof String) {
                    CommonLogger.i("", "plugin path: " + object);
                    options.pluginPath = (String) object;
                }
            }
            if (bundle.containsKey("WPS_LITE_APP_KEY")) {
                Object object = bundle.get("WPS_LITE_APP_KEY");
                if (object instanceof String) {
                    CommonLogger.i("", "sdk key: " + object);
                    options.appKey = (String) object;
                }
            }
            if (bundle.containsKey("WPS_LITE_PLUGIN_TYPE")) {
                Object object = bundle.get("WPS_LITE_PLUGIN_TYPE");
                if (object instanceof PluginType) {
                    CommonLogger.i("", "plugin type: " + object);
                    options.pluginType = (PluginType) object;
                }
            }
            if (bundle.containsKey("WPS_LITE_PLUGIN_PACKAGE_TYPE")) {
                Object object = bundle.get("WPS_LITE_PLUGIN_PACKAGE_TYPE");
                if (object instanceof PackagingType) {
                    CommonLogger.i("", "plugin package: " + object);
                    options.packagingType = (PackagingType) object;
                }
            }
            // Runs after the packaging-type key so it can override that value: true gives ALL_TYPE
            // and false gives INDIVIDUAL_TYPE. It applies only when the current type is non-null
            // and not NO_PLUGIN_TYPE.
            if (bundle.containsKey("WPS_LITE_MODULE_TOTAL_DEX")) {
                Object object = bundle.get("WPS_LITE_MODULE_TOTAL_DEX");
                if ((object instanceof Boolean) && options.packagingType != null && options.packagingType != PackagingType.NO_PLUGIN_TYPE) {
                    CommonLogger.i("", "plugin package: " + options.packagingType);
                    options.packagingType = ((Boolean) object).booleanValue() ? PackagingType.ALL_TYPE : PackagingType.INDIVIDUAL_TYPE;
                }
            }
            if (bundle.containsKey("WPS_LITE_ENABLE_SINGLE_VIEW")) {
                Object object = bundle.get("WPS_LITE_ENABLE_SINGLE_VIEW");
                if (object instanceof Boolean) {
                    CommonLogger.i("", "plugin single view: " + options.enableSingleView);
                    options.enableSingleView = ((Boolean) object).booleanValue();
                }
            }
            // Only a true value forces TYPE_32; false keeps the detected ABI. This matches
            // toBundle, which writes the key only for TYPE_32.
            if (bundle.containsKey("WPS_LITE_ONLY_ARMEABI_V7A")) {
                Object object = bundle.get("WPS_LITE_ONLY_ARMEABI_V7A");
                if ((object instanceof Boolean) && ((Boolean) object).booleanValue()) {
                    options.soLibType = SoLibType.TYPE_32;
                }
            }
            if (bundle.containsKey("WPS_LITE_DEBUG_TAG")) {
                Object object = bundle.get("WPS_LITE_DEBUG_TAG");
                if (object instanceof Boolean) {
                    options.debugLog = ((Boolean) object).booleanValue();
                }
            }
            return options;
        }

        /**
         * Checks 64-bit first, then 32-bit, then all; the first match wins, and null means no
         * check matched.
         */
        private static SoLibType getPluginAbiType() {
            if (DeviceUtil.is64LibsSoType()) {
                return SoLibType.TYPE_64;
            }
            if (DeviceUtil.is32LibsSoType()) {
                return SoLibType.TYPE_32;
            }
            if (DeviceUtil.isAllSoType()) {
                return SoLibType.TYPE_ALL;
            }
            return null;
        }

        public static PluginConfig.PluginFileProvider getPluginFileProvider(Context context, String pluginUrl) {
            if (pluginUrl.startsWith("http://") || pluginUrl.startsWith("https://")) {
                return new PluginConfig.HttpDownloader(new OkHttpHelper());
            }
            if (pluginUrl.startsWith("assets/") || pluginUrl.startsWith("assets://")) {
                return new PluginConfig.AssetDownloader(context.getAssets());
            }
            return new PluginConfig.LocalFileDownloader();
        }

        public PluginOptions appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public String appKey() {
            return this.appKey;
        }

        public PluginOptions debugLog(boolean debug) {
            this.debugLog = debug;
            return this;
        }

        public boolean debugLog() {
            return this.debugLog;
        }

        public PluginOptions enableSingleView(boolean enableSingleView) {
            this.enableSingleView = enableSingleView;
            return this;
        }

        public boolean enableSingleView() {
            return this.enableSingleView;
        }

        public PackagingType packagingType() {
            return this.packagingType;
        }

        /**
         * Unlike the other setters this one returns nothing, so it can only end a chain.
         */
        public void packagingType(PackagingType packagingType) {
            this.packagingType = packagingType;
        }

        public PluginOptions pluginAbi(SoLibType soLibType) {
            this.soLibType = soLibType;
            return this;
        }

        public SoLibType pluginAbi() {
            return this.soLibType;
        }

        public PluginOptions pluginPath(String path) {
            this.pluginPath = path;
            return this;
        }

        public String pluginPath() {
            return this.pluginPath;
        }

        public PluginType pluginType() {
            return this.pluginType;
        }

        public PluginOptions pluginType(PluginType pluginType) {
            this.pluginType = pluginType;
            return this;
        }

        /**
         * soLibType is carried only as a boolean for TYPE_32; TYPE_64 and TYPE_ALL are not
         * written, so fromBundle recomputes them from the device. The enums go in as Serializable
         * values, which fromBundle checks with instanceof.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("WPS_LOAD_DEX_CUSTOM_PATH", this.pluginPath);
            bundle.putString("WPS_LITE_APP_KEY", this.appKey);
            bundle.putBoolean("WPS_LITE_DEBUG_TAG", this.debugLog);
            bundle.putBoolean("WPS_LITE_ENABLE_SINGLE_VIEW", this.enableSingleView);
            bundle.putSerializable("WPS_LITE_PLUGIN_PACKAGE_TYPE", this.packagingType);
            if (SoLibType.TYPE_32 == this.soLibType) {
                bundle.putBoolean("WPS_LITE_ONLY_ARMEABI_V7A", true);
            }
            bundle.putSerializable("WPS_LITE_PLUGIN_TYPE", this.pluginType);
            return bundle;
        }

        /**
         * Sets an ABI only for TYPE_32 and TYPE_64; TYPE_ALL and a null soLibType both return the
         * builder with no ABI set.
         */
        public PluginConfig.Builder toConfigBuilder(Context applicationContext) {
            // pluginPath must be non-null here, because getPluginFileProvider calls startsWith on
            // it to pick the provider.
            PluginConfig.Builder builder = new PluginConfig.Builder().setPluginPackageType(this.packagingType).setType(this.pluginType).setUrl(this.pluginPath).setPluginFileProvider(getPluginFileProvider(applicationContext, this.pluginPath));
            if (this.soLibType != null) {
                String abiType;
                switch (this.soLibType) {
                    case TYPE_32:
                        abiType = "armeabi-v7a";
                        break;
                    case TYPE_64:
                        abiType = "arm64-v8a";
                        break;
                    default:
                        return builder;
                }
                builder.setAbiType(abiType);
            }
            return builder;
        }

        @Override
        public String toString() {
            return "PluginOptions{pluginType=" + this.pluginType + ", packagingType=" + this.packagingType + ", soLibType=" + this.soLibType + ", pluginPath='" + this.pluginPath + '\'' + ", debugLog=" + this.debugLog + ", enableSingleView=" + this.enableSingleView + '}';
        }
    }

    private String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Must run before parsing. It records startTime, sets up the application object and installs
     * the stat proxy, which may be null. It also fixes the session id that every later event of
     * this launch uses. A failure in application setup is logged and does not stop the launch.
     */
    private String init(Context context) {
        this.startTime = System.currentTimeMillis();
        try {
            // The cast relies on the application context being an Application, as it is on
            // Android.
            WPSLiteInstallApplication.getInstance().onCreate((Application) context.getApplicationContext());
        } catch (Exception e) {
            CommonLogger.e(TAG, "error init sdk", e);
        }
        KStatAgent.setStatProxy(this.statProxyHandler);
        String sessionId;
        if (this.onObtainSessionId != null) {
            sessionId = this.onObtainSessionId.get();
        } else {
            sessionId = generateSessionId();
        }
        KStatAgentUtil.setSessionId(sessionId);
        return sessionId;
    }

    /**
     * Null and any unlisted type, such as DM, map to NONE; ET becomes SHEET and PPT becomes
     * PRESENTATION.
     */
    static PluginType map(LabelRecord.ActivityType activityType) {
        if (activityType == null) {
            return PluginType.NONE;
        }
        switch (activityType) {
            case WRITER:
                return PluginType.WRITER;
            case ET:
                return PluginType.SHEET;
            case PPT:
                return PluginType.PRESENTATION;
            case PDF:
                return PluginType.PDF;
            default:
                return PluginType.NONE;
        }
    }

    /**
     * Returns null for unlisted types. build calls it only after ruling out null and DM.
     */
    static Assembly mapAssembly(LabelRecord.ActivityType activityType) {
        switch (activityType) {
            case WRITER:
                return Assembly.Writer;
            case ET:
                return Assembly.Excel;
            case PPT:
                return Assembly.PPT;
            case PDF:
                return Assembly.PDF;
            default:
                return null;
        }
    }

    /**
     * Returns null for unsupported documents after logging and reporting them. Otherwise it wires
     * an AssemblyViewLoader with the resolved plugin config and attaches it to a full-size view.
     * It creates views, so it must run on the UI thread, which createWpsView ensures.
     */
    WPSView build(final Activity activity, String filePath, final String sessionId) {
        LabelRecord.ActivityType activityType = getActivityType(activity, filePath);
        if (activityType != null && activityType != LabelRecord.ActivityType.DM) {
            PluginOptions pluginOptions = null;
            Assembly assembly = mapAssembly(activityType);
            if (this.onObtainPluginOptions != null) {
                pluginOptions = this.onObtainPluginOptions.apply(map(activityType));
            }
            if (pluginOptions == null) {
                pluginOptions = new PluginOptions();
            }
            CommonLogger.i(TAG, "create wps view with options: " + pluginOptions);
            // These are static settings, so they stay in effect for later launches until changed
            // again.
            CustomAppConfig.setDebugWork(pluginOptions.debugLog());
            CustomAppConfig.setEnableSingleWPSView(pluginOptions.enableSingleView());
            PluginConfig.Builder pluginConfig = pluginOptions.toConfigBuilder(activity.getApplicationContext());
            // When no plugin type was supplied, it is derived from the packaging type and the
            // document's assembly.
            if (pluginConfig.getType() == null && pluginConfig.packagingType() != null) {
                pluginConfig.setType(pluginConfig.packagingType().getPluginType(assembly));
            }
            AssemblyViewLoader assemblyViewLoader = new AssemblyViewLoader(activity.getApplication(), ResourceHelper.getResourceProxy(activity)).setActivity(activity).setDocument(new File(filePath)).setAssembly(assembly).setPluginManager(PluginManager.getInstance(activity)).setPluginConfigBuilder(pluginConfig).setAppKey(pluginOptions.appKey()).setSignature(new PluginSignature()).setLifeHandler(new OpenSdkLifeHook(activity, filePath, activity.getLocalClassName(), assembly, sessionId));
            WPSView wpsView = new WPSView(activity);
            wpsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            wpsView.setAssemblyLoader(assemblyViewLoader);
            wpsView.setLoadingHandler(new WPSLoadingHandler());
            wpsView.setRetryHandler(new WPSErrorRetryHandler());
            wpsView.setJoinDebugHandler(new WPSBuildJointDebugHandler());
            // Reported only on success; the unsupported branch below reports with an exception and
            // zero elapsed time.
            eventOpenSdk(activity, this.intentCaller, filePath, activityType, activity.getPackageName());
            return wpsView;
        }
        // Reached for a null type or DM, both of which mapAssembly and the loader cannot handle.
        String msg = "document is not supported: " + filePath;
        Log.e(TAG, msg);
        KStatAgentUtil.eventOpenSdk(String.valueOf(activityType), JumpWpsUtil.getIntentCaller(activity), new Exception(msg), 0);
        return null;
    }

    /**
     * The session id is fixed on the caller's thread before any hand-off to the executor, so both
     * threads report under the same id.
     */
    void create(final Activity activity, final Consumer<WPSView> wpsViewConsumer) {
        final String sessionId = init(activity.getApplicationContext());
        if (this.executor != null) {
            this.executor.execute(new Runnable() {
                public void run() {
                    SdkLauncher.this.createWpsView(SdkLauncher.this.parseDocument(activity, sessionId), activity, sessionId, wpsViewConsumer);
                }
            });
        } else {
            createWpsView(parseDocument(activity, sessionId), activity, sessionId, wpsViewConsumer);
        }
    }

    /**
     * An empty path means parsing failed and the error callback has already run, so the consumer
     * is never called in that case.
     */
    void createWpsView(final String filePath, final Activity activity, final String sessionId, final Consumer<WPSView> wpsViewConsumer) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        // Hand the document over to an installed WPS app when possible
        if (JumpWpsUtil.jumpToWps(activity, filePath, activity.getPackageName(), new BiConsumer<String, Pair<String, String>>() {
            public void accept(String action, Pair<String, String> pair) {
                // Each hand-off step reports its action and the pair's two values under this
                // launch's session id.
                KStatAgentUtil.eventOpenWps(sessionId, action, pair.fist(), pair.second());
            }
        })) {
            if (this.onLaunchToWpsCallback != null) {
                this.onLaunchToWpsCallback.run();
            }
            return;
        }
        if (CustomAppConfig.isTranssion()) {
            PersistentsMgr.get().putBoolean(PersistentPublicKeys.KEY_TRANSSION_OPEN_WPS, true);
        }
        // Parsing may have run on the executor thread, so building and delivering the view is
        // posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                WPSView view = SdkLauncher.this.build(activity, filePath, sessionId);
                wpsViewConsumer.accept(view);
            }
        });
    }

    /**
     * Example: activityType WRITER is reported as the lowercase name writer. The elapsed time is
     * measured from init, so it includes parsing.
     */
    void eventOpenSdk(Context context, String intentCaller, String filepath, LabelRecord.ActivityType activityType, String intentCallerPackageName) {
        String activityName = activityType.name().toLowerCase(Locale.ROOT);
        KStatAgentUtil.eventOpenSdk(activityName, intentCaller, null, System.currentTimeMillis() - this.startTime);
        boolean isWPSInstalled = WPSViewHelper.checkAppInstalled(context.getApplicationContext(), "cn.norvavio.moffice_eng");
        KStatAgentUtil.eventOpenDocument(WPSViewHelper.handleStatsFileName(context, filepath), activityName, intentCaller, intentCallerPackageName, false, isWPSInstalled);
        KStatAgentUtil.miEvent("openfile");
    }

    /**
     * A non-empty path set here wins over uri and intent; each source setter returns the same
     * shared ParseOptions.
     */
    public ParseOptions file(String path) {
        this.filepath = path;
        return this.parseOptions;
    }

    /**
     * A null result or DM marks the file as unsupported in both build and openDocument.
     */
    LabelRecord.ActivityType getActivityType(Context context, String filePath) {
        return new StartAppIntent(context.getApplicationContext()).getSupportedFileActivityType(filePath);
    }

    public ParseOptions intent(Intent value) {
        this.intent = value;
        return this.parseOptions;
    }

    /**
     * Same flow as create, but it ends in an activity start. An empty parse result stops silently
     * because parseDocument already reported the error.
     */
    void launch(final Context context) {
        final String sessionId = init(context);
        if (this.executor != null) {
            this.executor.execute(new Runnable() {
                public void run() {
                    String document = SdkLauncher.this.parseDocument(context, sessionId);
                    if (!TextUtils.isEmpty(document)) {
                        SdkLauncher.this.openDocument(context, document, sessionId);
                    }
                }
            });
            return;
        }
        String document = parseDocument(context, sessionId);
        if (!TextUtils.isEmpty(document)) {
            openDocument(context, document, sessionId);
        }
    }

    /**
     * Tries the external hand-off first. Only when that returns false does it check support, build
     * the extras and start PreStartActivity2.
     */
    void openDocument(final Context context, String filePath, final String sessionId) {
        if (JumpWpsUtil.jumpToWps(context, filePath, context.getPackageName(), new BiConsumer<String, Pair<String, String>>() {
            public void accept(String action, Pair<String, String> pair) {
                KStatAgentUtil.eventOpenWps(sessionId, action, pair.fist(), pair.second());
            }
        })) {
            if (this.onLaunchToWpsCallback != null) {
                this.onLaunchToWpsCallback.run();
            }
            return;
        }
        LabelRecord.ActivityType activityType = new StartAppIntent(context).getSupportedFileActivityType(filePath);
        // An unsupported file is reported with the caller's package name and zero elapsed time; no
        // callback fires.
        if (activityType == null || activityType == LabelRecord.ActivityType.DM) {
            String msg = "document is not supported: " + filePath;
            Log.e(TAG, msg);
            KStatAgentUtil.eventOpenSdk(String.valueOf(activityType), context.getPackageName(), new Exception(msg), 0);
            return;
        }
        PluginOptions options = null;
        PluginType pluginType = map(activityType);
        if (this.onObtainPluginOptions != null) {
            options = this.onObtainPluginOptions.apply(pluginType);
        }
        if (options == null) {
            options = new PluginOptions();
            CommonLogger.i(TAG, "no plugin option supplied");
        }
        CustomAppConfig.setDebugWork(options.debugLog());
        CustomAppConfig.setEnableSingleWPSView(options.enableSingleView());
        // Plugin settings, the stat proxy class name, the parsed path and the session id all
        // travel as intent extras. EDIT_FILEPATH is added only when set.
        Bundle pluginParams = options.toBundle();
        pluginParams.putString("WPS_LITE_STAT_PROXY_CLASS", this.statProxyClass);
        pluginParams.putString("FILEPATH", filePath);
        pluginParams.putString("WPS_LITE_SESSION_ID", sessionId);
        if (!TextUtils.isEmpty(this.editPath)) {
            pluginParams.putString("EDIT_FILEPATH", this.editPath);
        }
        Intent intent = new Intent();
        intent.putExtras(pluginParams);
        intent.setClass(context, PreStartActivity2.class);
        // launch() passes the application context, and starting an activity from a non-Activity
        // context requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Example: an interceptor that starts the intent itself and returns false keeps this
        // method from starting it a second time.
        if (this.onStartConsumer != null) {
            Boolean result = this.onStartConsumer.apply(intent);
            if (result != null && !result.booleanValue()) {
                return;
            }
        }
        // Any exception from startActivity goes to onLaunchFailedConsumer. onSdkLaunched runs only
        // after a start that did not throw.
        try {
            context.startActivity(intent);
            if (this.onSdkLaunched != null) {
                this.onSdkLaunched.run();
            }
            if (options.debugLog()) {
                Log.i(TAG, "launch options: " + intent.getExtras());
            }
        } catch (Exception e) {
            Log.e(TAG, "error launch sdk", e);
            if (this.onLaunchFailedConsumer != null) {
                this.onLaunchFailedConsumer.accept(e);
            }
        }
    }

    /**
     * Returns an absolute path or null. On null the error has already been logged, reported and
     * passed to onFileErrorConsumer, so callers only need to stop.
     */
    String parseDocument(Context context, String sessionId) {
        if (CustomAppConfig.isInternation()) {
            CommonLogger.i(TAG, "request load document, uri is: " + this.fileuri + ", intent data is: " + (this.intent == null ? "null" : this.intent.getData()) + ", filepath is: " + this.filepath);
        } else {
            CommonLogger.d(TAG, "request load document, uri is: " + this.fileuri + ", intent data is: " + (this.intent == null ? "null" : this.intent.getData()) + ", filepath is: " + this.filepath);
        }
        String filepath = this.filepath;
        FileLoader fileLoader = new FileLoader(context);
        try {
            // Source priority: a non-empty filepath is used as is, then the URI with its MIME
            // type, then the Intent. With none set the path stays empty and the error branch runs.
            if (TextUtils.isEmpty(filepath)) {
                if (this.fileuri != null) {
                    filepath = fileLoader.load(this.fileuri, this.mimeType);
                } else if (this.intent != null) {
                    filepath = fileLoader.load(this.intent);
                }
            }
            Throwable throwable;
            // A loader can fail without throwing; its recorded error is used, or a
            // FileNotFoundException when it recorded none.
            if (TextUtils.isEmpty(filepath)) {
                throwable = fileLoader.getError();
                if (throwable == null) {
                    throwable = new FileNotFoundException("parser return null");
                }
                Log.e(TAG, "error load file", throwable);
                KStatAgentUtil.eventOpenFail(throwable, sessionId, fileLoader.getPermission(), JumpWpsUtil.isWpsInstalled(context));
                if (this.onFileErrorConsumer != null) {
                    this.onFileErrorConsumer.accept(throwable);
                }
                return null;
            } else if (this.onFileParsedConsumer != null) {
                this.onFileParsedConsumer.accept(new File(filepath));
            }
            if (CustomAppConfig.isInternation()) {
                CommonLogger.i(TAG, "parsed document filepath is " + filepath);
            }
            return new File(filepath).getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "error load file", e);
            KStatAgentUtil.eventOpenFail(e, sessionId, "failed to execute file loader", JumpWpsUtil.isWpsInstalled(context));
            if (this.onFileErrorConsumer != null) {
                this.onFileErrorConsumer.accept(e);
            }
            return null;
        }
    }

    /**
     * Used only when no non-empty file path was set; mimeType is passed to the loader along with
     * the URI.
     */
    public ParseOptions uri(Uri uri, String mimeType) {
        this.fileuri = uri;
        this.mimeType = mimeType;
        return this.parseOptions;
    }
}
