/*
 * Hosts one document in a WPSView inside an activity. onCreate cancels any pending process kill,
 * registers an exit receiver and runs init, which binds PluginApp to the application and then
 * parses the launch intent for the session id, file path and write-back URI. Unless a subclass
 * takes over, it then calls openDocument, which checks readability and storage permission,
 * resolves the Assembly, records a label and asks SdkLauncher to build the view, attached once it
 * arrives. Lifecycle, key, back, result and new-intent events go to the view once it is set. The
 * static KILL_PROCESS_TASK is shared by onCreate and onDestroy so a delayed self-kill can be
 * posted and cancelled.
 */
package cn.norvavio.moffice.plugin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import cn.norvavio.moffice.accessibility.RomAccessibilityHelper;
import cn.norvavio.moffice.common.klayout.util.InflaterHelper;
import cn.norvavio.moffice.common.statistics.KStatAgent;
import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.WPSView;
import cn.norvavio.moffice.open.sdk.interf.function.Consumer;
import cn.norvavio.moffice.open.sdk.interf.function.Function;
import cn.norvavio.moffice.open.sdk.interf.function.Supplier;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;
import cn.norvavio.moffice.plugin.app.activity.HandleOrientationActivity;
import cn.norvavio.moffice.plugin.app.entrance.loading.StoragePermissionHandler;
import cn.norvavio.moffice.plugin.app.exit.ExitAppReceiver;
import cn.norvavio.moffice.plugin.app.helper.LabelRecord;
import cn.norvavio.moffice.plugin.app.helper.MultiDocController;
import cn.norvavio.moffice.plugin.app.helper.OfficeFileParser;
import cn.norvavio.moffice.plugin.app.helper.StartAppIntent;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.plugin.flavor.CustomModelConfig;
import cn.norvavio.moffice.plugin.single.view.WPSViewHelper;
import cn.norvavio.moffice.sdk.launcher.SdkLauncher;
import cn.norvavio.moffice.util.CommonLogger;
import cn.norvavio.moffice.util.FileUriWriteBackUtil;
import cn.norvavio.moffice.util.MiuiUtil;
import cn.norvavio.moffice.util.UIUtil;

import java.io.File;
import java.util.UUID;

/**
 * Subclasses may preset mAssemblyType or override getAssemblyType to fix the document type, and
 * may override isSdkOverride to choose when onCreateReady runs.
 */
public abstract class PluginActivity extends HandleOrientationActivity {
    /**
     * Raw path from the intent extra, null when absent; it is also the key of this screen's label
     * in MultiDocController.
     */
    private String filepath;
    private ExitAppReceiver receiver;
    protected Assembly mAssemblyType;
    /**
     * True when openDocument returned early to wait for the permission callback to call it again.
     */
    private boolean isPermissionRequested;
    protected WPSView mWpsView;
    /**
     * Bound to this activity; it receives both activity results and permission results.
     */
    private final StoragePermissionHandler mPermissionHandler = new StoragePermissionHandler(this);
    protected File mFile;
    protected LabelRecord.ActivityType mFileType;
    /**
     * Session id from the intent, or a random UUID; passed to statistics and to SdkLauncher.
     */
    String session;
    /**
     * Captured at construction; parseIntent subtracts the caller's cost, e.g. created at 10,000 ms
     * with a cost of 300 gives OPEN_FILE_TIME 9,700.
     */
    private final long createTime = System.currentTimeMillis();

    /**
     * Synchronized on the class together with killProcess, so checking and clearing the shared
     * task cannot interleave; an activity created within the one-second delay keeps the process
     * alive.
     */
    private static synchronized void cancelKillProcessTask() {
        if (!CustomAppConfig.isBrowserOppoInter()) {
            return;
        }

        final Handler handler = UIUtil.getHandler();

        if (KILL_PROCESS_TASK != null) {
            CommonLogger.i("WPS_LITE_TAG", "cancel kill process task: " + KILL_PROCESS_TASK + ", " + Process.myPid());
            handler.removeCallbacks(KILL_PROCESS_TASK);
            KILL_PROCESS_TASK = null;
            CommonLogger.i("WPS_LITE_TAG", "callbacks removed from handler: " + Process.myPid());
        }
    }

    private void init() {
        // parseIntent registers the write-back, which reads PluginApp's context.
        PluginApp.getInstance().init(this.getApplication());
        parseIntent();
        KStatAgentUtil.setSessionId(this.session);
        WPSLiteInstallApplication.getInstance().onCreate(this.getApplication());
        WPSLiteInstallApplication.getInstance().initByLazyActivity(this);
        RomAccessibilityHelper.init();
        RomAccessibilityHelper.setIsSupportAccessibility(CustomAppConfig.isXiaomi());
        MiuiUtil.enableImmersiveStatusBarDarkMode(getWindow(), !WPSView.isNightModel(this));
        CustomAppConfig.isOppo();
        WPSLiteInstallApplication.addActivityStack(this);
        if (MiuiUtil.isXiaoMiFullScreen(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Pending kill runnable, null when none is posted; written under the class lock and cleared by
     * the runnable itself on the main handler.
     */
    static volatile Runnable KILL_PROCESS_TASK;

    /**
     * Acts only under the build flag, only outside the main process (whose name equals the package
     * name) and only once the activity stack is empty.
     */
    private static synchronized void killProcess(Context context) {
        if (!CustomAppConfig.isBrowserOppoInter()) {
            return;
        }

        final String processName = WPSViewHelper.getProcessName(context);

        if (processName.equals(context.getPackageName())) {
            CommonLogger.i("WPS_LITE_TAG", "ignore kill process command in process: " + processName);
            return;
        }

        // Another activity of this process is still on the stack: the kill waits for the last one.
        if (!TextUtils.isEmpty(WPSLiteInstallApplication.getTopActivityName())) {
            return;
        }

        CommonLogger.i("WPS_LITE_TAG", "prepare kill process: " + Process.myPid());

        final Handler handler = UIUtil.getHandler();

        // At most one kill stays posted: an earlier one is removed before a new one is scheduled.
        if (KILL_PROCESS_TASK != null) {
            handler.removeCallbacks(KILL_PROCESS_TASK);
            CommonLogger.i("WPS_LITE_TAG", "remove previous kill process task: " + KILL_PROCESS_TASK);
        }

        // The field is assigned inside the call so it holds the very runnable the handler has,
        // which removeCallbacks needs.
        handler.postDelayed(KILL_PROCESS_TASK = new Runnable() {
            @Override
            public void run() {
                CommonLogger.i("WPS_LITE_TAG", "execute kill process: " + KILL_PROCESS_TASK + ", " + Process.myPid());
                KILL_PROCESS_TASK = null;
                Process.killProcess(Process.myPid());
            }
        }, 1000);

        CommonLogger.i("WPS_LITE_TAG", "kill process task submitted: " + Process.myPid() + ", " + KILL_PROCESS_TASK);
    }

    /**
     * Runs once from init; it reads the intent, so onCreate must merge any saved state into the
     * intent before calling it.
     */
    private void parseIntent() {
        FileUriWriteBackUtil.cleanCache();
        final Intent intent = getIntent();
        session = intent.getStringExtra("WPS_LITE_SESSION_ID");
        // Every screen ends up with a non-null session id.
        if (session == null) {
            session = UUID.randomUUID().toString();
        }

        final Uri documentOriginalUri = intent.getParcelableExtra("WPS_LITE_ORIGINAL_URI");
        // The URI is stored only when the model config asks and the extra exists; otherwise any
        // earlier value in PluginApp stays.
        if (CustomModelConfig.isNeedSaveOriginalUri() && documentOriginalUri != null) {
            PluginApp.getInstance().setDocumentOriginalUri(documentOriginalUri);
        }

        filepath = intent.getStringExtra(Define.FILEPATH);
        // Without a path extra mFile stays null, and openDocument treats the file as unreadable.
        if (filepath != null) {
            mFile = new File(filepath);
            final Uri uri = intent.getData();
            // Pairs the local path with the intent's data URI, which may be null.
            OfficeFileParser.setWriteBackUri(filepath, uri);
        }

        // With no cost extra the cost is 0, so OPEN_FILE_TIME equals createTime.
        final long cost = intent.getLongExtra(Define.OPEN_FILE_COST, 0);
        intent.putExtra(Define.OPEN_FILE_TIME, createTime - cost);
    }

    /**
     * Picks the finish animation by vendor build: two builds return early and keep the default
     * transition, one uses its own pair, all others the lite pair.
     */
    private void subgroupFinishTransition(Activity activity) {
        if (activity == null) return;
        if (CustomAppConfig.isSmartisan()) return;
        if (CustomAppConfig.isTencent()) return;
        int enterAnim = 0;
        int exitAnim = 0;
        if (CustomAppConfig.isOppo()) {
            enterAnim = R.anim.oppo_activity_root_entry;
            exitAnim = R.anim.oppo_activity_exit;
        } else {
            enterAnim = R.anim.wps_lite_activity_root_entry;
            exitAnim = R.anim.wps_lite_activity_root_exit;
        }
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The view sees key events first; only events it does not consume reach the activity.
        if (mWpsView != null && mWpsView.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        // The Android transition override takes effect only right after finish, so it follows
        // super.finish.
        subgroupFinishTransition(this);
    }

    protected LabelRecord.ActivityType getActivityType() {
        return mFileType;
    }

    protected Assembly getAssemblyType() {
        return mAssemblyType;
    }

    /**
     * Returning true makes onCreate skip onCreateReady, so the subclass must call it itself.
     */
    public boolean isSdkOverride() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWpsView != null) {
            mWpsView.onActivityResult(requestCode, resultCode, data);
        }
        // The permission handler sees every result, even one the view already handled.
        mPermissionHandler.onActivityResult(requestCode, resultCode, data);
    }

    public void onAttachWpsView(WPSView wpsView) {
        // The view is placed in the window before load runs.
        setContentView(wpsView);
        wpsView.setFitsSystemWindows(false);
        wpsView.load();
    }

    @Override
    public void onBackPressed() {
        if (mWpsView != null && mWpsView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so a kill posted by an earlier destroyed activity cannot
        // fire while this one starts.
        cancelKillProcessTask();
        super.onCreate(savedInstanceState);
        // On recreation the saved bundle is merged into the intent, so parseIntent reads the
        // restored extras; same-named keys are overwritten.
        if (savedInstanceState != null) {
            final Intent intent = getIntent();
            intent.putExtras(savedInstanceState);
        }
        if (receiver == null) {
            receiver = new ExitAppReceiver();
            receiver.register(this);
        }
        init();
        if (!isSdkOverride()) {
            onCreateReady();
        }
    }

    public void onCreateReady() {
        openDocument();
    }

    @Override
    public void onDestroy() {
        if (mWpsView != null) {
            mWpsView.onDestroy();
        }
        WPSLiteInstallApplication.removeActivityStack(this);
        // Removes the label that openDocument added, keyed by filepath.
        new MultiDocController(this, filepath).removeCurrRecord();
        super.onDestroy();
        if (receiver != null) {
            receiver.unregister();
        }
        // Uses the application context because this activity is going away; it runs after
        // removeActivityStack so the empty-stack check sees this entry gone.
        killProcess(getApplicationContext());
    }

    /**
     * Shows the toast and finishes only when the string resolves to non-empty text; otherwise it
     * returns and the screen stays open.
     */
    void onDocumentNotFound() {
        final String errorHint = InflaterHelper.parseString("public_fileNotExist");
        if (!TextUtils.isEmpty(errorHint)) {
            Toast.makeText(getApplicationContext(), errorHint, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, such as the intent_caller and plugin options read by
        // openDocument, then see the new intent.
        setIntent(intent);
        if (mWpsView != null) {
            mWpsView.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWpsView != null) {
            mWpsView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mWpsView != null) {
            mWpsView.onRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWpsView != null) {
            mWpsView.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mWpsView != null) {
            mWpsView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mWpsView != null) {
            mWpsView.onStop();
        }
    }

    /**
     * May run again from the permission callback, so any earlier view is destroyed first.
     */
    protected void openDocument() {
        if (mWpsView != null) {
            mWpsView.onDestroy();
        }

        boolean isFileCanRead = (mFile != null && mFile.exists() && mFile.canRead());

        // Unreadable with permission already granted means the file is really missing.
        if (!isFileCanRead && mPermissionHandler.isPermissionGranted()) {
            onDocumentNotFound();
            return;
        }
        // If the file is unreadable or permission is still needed, a retry is registered and
        // permission requested; when no request starts, the method goes on with the current state.
        if (!isFileCanRead || mPermissionHandler.isNeedStoragePermission()) {
            mPermissionHandler.setOnPermissionGrantedCallback(new Runnable() {
                @Override
                public void run() {
                    openDocument();
                }
            });
            isPermissionRequested = mPermissionHandler.requestPermission();
            if (isPermissionRequested) {
                return;
            }
        }

        mAssemblyType = getAssemblyType();

        // With no preset type the type comes from the path through StartAppIntent, e.g. ET gives
        // Excel; any other type leaves mAssemblyType null or Unknown and ends as not found.
        if (mAssemblyType == null || mAssemblyType == Assembly.Unknown) {
            mFileType = new StartAppIntent(getApplicationContext()).getSupportedFileActivityType(mFile.getAbsolutePath());
            switch (mFileType) {
                case WRITER:
                    mAssemblyType = Assembly.Writer;
                    break;
                case PDF:
                    mAssemblyType = Assembly.PDF;
                    break;
                case PPT:
                    mAssemblyType = Assembly.PPT;
                    break;
                case ET:
                    mAssemblyType = Assembly.Excel;
                    break;
                default:
                    break;
            }
        }

        boolean isFileSupported = (mAssemblyType != Assembly.Unknown && mAssemblyType !=null);

        if (!isFileSupported) {
            onDocumentNotFound();
            return;
        }

        // This screen's record of its document: StartAppIntent brings the document back here.
        new MultiDocController(this, filepath).addOrUpdateLabel(new LabelRecord(filepath,
                new StartAppIntent(getApplicationContext()).getSupportedFileActivityType(filepath), getClass().getName()));

        // Session id and plugin options are supplied lazily, the options from the current intent's
        // extras at the moment the launcher asks.
        SdkLauncher opener = new SdkLauncher();
        opener.file(mFile.getAbsolutePath())
                .stat(KStatAgent.getStatProxy()).intentCaller(getIntent().getStringExtra("intent_caller")).toLaunchOptions()
                .onObtainSessionId(new Supplier<String>() {
                    @Override
                    public String get() {
                        return session;
                    }
                })
                .onObtainPluginOptions(new Function<PluginType, SdkLauncher.PluginOptions>() {
                    @Override
                    public SdkLauncher.PluginOptions apply(PluginType pluginType) {
                        return SdkLauncher.PluginOptions.fromBundle(getIntent().getExtras());
                    }
                })
                .create(this, new Consumer<WPSView>() {
                    @Override
                    public void accept(WPSView wpsView) {
                        // A null view counts as not found; otherwise mWpsView is set before
                        // attaching, so lifecycle forwarding starts from then on.
                        if (wpsView == null) {
                            onDocumentNotFound();
                        } else {
                            mWpsView = wpsView;
                            onAttachWpsView(mWpsView);
                        }
                    }
                });

    }

}
