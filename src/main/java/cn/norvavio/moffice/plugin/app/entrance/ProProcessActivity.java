/*
 * Routes an incoming open-document intent through user consent, permission checks and path
 * parsing, then hands the file to another app or starts the in-app document screen and finishes.
 * onCreate calls doOpenUserAgreementOrDocument, which reaches onUserAgrees through stored consent,
 * MiSecurity or the consent dialog; onUserAgrees then calls doLoadDocument. doLoadDocument
 * requests storage and email permissions as needed, then parses the intent either directly or
 * through a LoadingDocumentTask, and both routes report to mLoadingCallback. From there,
 * handleDocumentParseResult and onDocumentLoaded lead to checkPermissionAndOpen, which either
 * jumps to an external app or calls openDocumentActivity. Permission grants re-enter these methods
 * through callbacks, and mDocumentLoaded lets a later doLoadDocument pass skip parsing.
 */
package cn.norvavio.moffice.plugin.app.entrance;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.norvavio.moffice.common.klayout.util.InflaterHelper;
import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.open.sdk.interf.function.BiConsumer;
import cn.norvavio.moffice.open.sdk.interf.function.Pair;
import cn.norvavio.moffice.plugin.app.Define;
import cn.norvavio.moffice.plugin.app.DocumentLoadingProvider;
import cn.norvavio.moffice.plugin.app.SecretTipDialogController;
import cn.norvavio.moffice.plugin.app.WPSLiteInstallApplication;
import cn.norvavio.moffice.plugin.app.activity.HandleOrientationActivity;
import cn.norvavio.moffice.plugin.app.activity.animation.ActivityTransition;
import cn.norvavio.moffice.plugin.app.entrance.loading.DocumentLoadingView;
import cn.norvavio.moffice.plugin.app.entrance.loading.LoadingDocumentTask;
import cn.norvavio.moffice.plugin.app.entrance.loading.SmartisanIntentUtil;
import cn.norvavio.moffice.plugin.app.entrance.loading.StoragePermissionHandler;
import cn.norvavio.moffice.plugin.app.helper.LabelRecord;
import cn.norvavio.moffice.plugin.app.helper.OfficeFileParser;
import cn.norvavio.moffice.plugin.app.helper.StartAppIntent;
import cn.norvavio.moffice.plugin.app.interf.IParseDocmentPath;
import cn.norvavio.moffice.plugin.app.secret.BaseSecretDialog;
import cn.norvavio.moffice.plugin.app.secret.MiSecurity;
import cn.norvavio.moffice.plugin.app.util.JumpWpsUtil;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.plugin.flavor.CustomModelConfig;
import cn.norvavio.moffice.plugin.flavor.secret.UserSecretManager;
import cn.norvavio.moffice.util.DisplayUtil;
import cn.norvavio.moffice.util.FileUriWriteBackUtil;
import cn.norvavio.moffice.util.MiuiUtil;
import cn.norvavio.moffice.util.UIUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.UUID;

public class ProProcessActivity extends HandleOrientationActivity {
    /**
     * Request code for the email-attachment permission; onRequestPermissionsResult matches on it
     * to either resume loading or finish.
     */
    public static final int REQUEST_CODE_FOR_PERMISSION_EMAIL = 1011;
    public static final String PERMISSION_EMAIL = "com.android.email.permission.READ_ATTACHMENT";
    public static final String PUBLIC_INTENT_CALLER = "intent_caller";
    public static final String TAG = "ProProcessActivity";
    /**
     * Taken from the incoming intent's WPS_LITE_SESSION_ID extra, or a random UUID when absent, so
     * the document activity and all stats events share one id.
     */
    String session;
    /**
     * Set once a path has been parsed; a repeated doLoadDocument pass checks it and goes straight
     * to onDocumentLoaded.
     */
    private boolean mDocumentLoaded = false;
    /**
     * Path produced by the parser; an empty value makes handleDocumentParseResult finish before
     * anything reads it.
     */
    private String mOpenPath;
    /**
     * Content uri derived from the parsed path; when non-null it becomes the target activity's
     * data, with permission grants attached.
     */
    private Uri mSourceUri;
    private DocumentLoadingView mLoadingView;
    private LoadingDocumentTask mLoadDocumentTask;
    private StartAppIntent mStartAppIntent;

    /**
     * Start time in millis, taken in onCreate; each stats event reports the time elapsed since it.
     */
    private long mCreateTime;
    /**
     * Shared by the synchronous and the asynchronous parse path, so both end in
     * handleDocumentParseResult with the path and its uri.
     */
    private final IParseDocmentPath mLoadingCallback = new IParseDocmentPath() {

        @Override
        public void parse(String path) {
            // 解析url
            Uri uri = FileUriWriteBackUtil.getUri(path);
            handleDocumentParseResult(path, uri);
        }
    };
    private final StoragePermissionHandler mPermissionHandler = new StoragePermissionHandler(this);
    private OfficeFileParser officeFileParser;
    private SecretTipDialogController secretTipDialogController;

    /**
     * A previous task is cancelled first so that at most one task reports to the callback;
     * officeFileParser must already exist, which doLoadDocument ensures. The loading view is
     * created lazily and may still be null when the provider gives none.
     */
    private void asyncLoading() {
        if (mLoadDocumentTask != null) {
            mLoadDocumentTask.cancel(true);
        }

        mLoadDocumentTask = new LoadingDocumentTask(mLoadingCallback);
        mLoadDocumentTask.execute(officeFileParser);

        if (mLoadingView == null) {
            mLoadingView = DocumentLoadingProvider.getInstance().createView(this);
        }
        if (mLoadingView != null) {
            mLoadingView.onLoadingStarted();
        }
    }

    /**
     * The status bar is styled first, then the method has three ways to reach onUserAgrees; a
     * refusal ends in delayFinish.
     */
    private void doOpenUserAgreementOrDocument() {
        if (CustomAppConfig.isOppo()) {
            /*添加状态栏颜色默认黑化处理代码*/
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            MiuiUtil.statusBarTransModeOppo(getWindow());
        } else {
            MiuiUtil.enableImmersiveStatusBarDarkMode(getWindow(), false);
        }

        // Stored consent skips every prompt.
        if (UserSecretManager.isUserSecretAgreed(getApplicationContext())) {
            onUserAgrees();
            return;
        }

        // Mainland Xiaomi builds delegate consent to MiSecurity; onActivityResult also handles
        // MiSecurity.REQUEST_CODE results.
        if (CustomAppConfig.isXiaomi() && !CustomAppConfig.isInternation()) {
            MiSecurity.startMiSecurity(this, new Runnable() {
                @Override
                public void run() {
                    onUserAgrees();
                }
            });
            return;
        }

        if (secretTipDialogController == null) {
            secretTipDialogController = new SecretTipDialogController(this);
        }
        Dialog dialog = secretTipDialogController.getDialog();
        // When the controller yields no dialog, consent is treated as given.
        if (dialog == null) {
            onUserAgrees();
            return;
        }
        // A dialog that is already up is left alone, so show and its listeners are not attached
        // twice.
        if (dialog.isShowing()) {
            return;
        }

        // Negative, back and cancel all end in delayFinish; only the positive button continues to
        // loading.
        secretTipDialogController.show(new BaseSecretDialog.SecretTipDialogListener() {
            @Override
            public void clickNegative() {
                delayFinish();
            }

            @Override
            public void clickPositive() {
                onUserAgrees();
            }

            @Override
            public void onBack() {
                delayFinish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                delayFinish();
            }
        });
    }

    /**
     * Reached after a successful parse or on a repeated load pass; the loading view is told the
     * load succeeded before the file is opened.
     */
    private void onDocumentLoaded() {
        mDocumentLoaded = true;
        if (mLoadingView != null) {
            mLoadingView.onLoadingFinished(true);
        }

        checkPermissionAndOpen();
    }

    /**
     * Ends in finish in every case: after a successful start, after an empty path, and after an
     * exception. If getIntent throws, type stays null and the event reports the string "null".
     */
    private void openDocumentActivity(String callerPackage) {
        mStartAppIntent = new StartAppIntent(this);

        //try to start activity
        LabelRecord.ActivityType type = null;
        try {
            if (!TextUtils.isEmpty(mOpenPath)) {
                Intent activityIntent = mStartAppIntent.getIntent(mOpenPath);
                type = mStartAppIntent.getSupportedFileActivityType(mOpenPath);
                activityIntent.putExtra(Define.OPEN_FILE_TIME, System.currentTimeMillis());
                activityIntent.putExtra(Define.FILEPATH, mOpenPath);
                // The caller's original data uri is forwarded only when the model config asks for
                // it.
                if (CustomModelConfig.isNeedSaveOriginalUri() && getIntent() != null) {
                    activityIntent.putExtra("WPS_LITE_ORIGINAL_URI", getIntent().getData());
                }

                activityIntent.putExtra("WPS_LITE_SESSION_ID", session);

                if (CustomModelConfig.isNeedCustomEditFile()) {
                    String editFilePath = getIntent().getStringExtra("EDIT_FILEPATH");
                    if (!TextUtils.isEmpty(editFilePath)) {
                        activityIntent.putExtra("EDIT_FILEPATH", editFilePath);
                    }
                }

                activityIntent.putExtra(PUBLIC_INTENT_CALLER, JumpWpsUtil.getIntentCaller(this));
                // The cost is the time from onCreate to just before the start, e.g. created at
                // 1000 and starting at 1450 gives 450.
                activityIntent.putExtra(Define.OPEN_FILE_COST, System.currentTimeMillis() - mCreateTime);
                // Read access is always granted on the source uri.
                if (mSourceUri != null) {
                    activityIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Write access is passed on only when this process is not denied write on the
                    // uri itself.
                    if (checkUriPermission(mSourceUri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_DENIED) {
                        activityIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    activityIntent.setData(mSourceUri);
                }
                SmartisanIntentUtil.smartisanIntent(this, activityIntent);
                startActivity(activityIntent);
                ActivityTransition.subgroupStartTransition(this);
                //event
                KStatAgentUtil.eventOpenSdk(String.valueOf(type).toLowerCase(Locale.ROOT), callerPackage, null, System.currentTimeMillis() - mCreateTime);
            } else {
                //no file, report the failure
                KStatAgentUtil.eventOpenSdk(null, callerPackage, new FileNotFoundException("open path is empty"), System.currentTimeMillis() - mCreateTime);
            }
        } catch (Exception e) {
            Log.e(TAG, "error start activity", e);
            //event
            KStatAgentUtil.eventOpenSdk(String.valueOf(type).toLowerCase(Locale.ROOT), callerPackage, e, System.currentTimeMillis() - mCreateTime);
        }
        finish();
    }

    /**
     * A true result means a request is pending, so the caller must return and resume in
     * onRequestPermissionsResult. Below API M, or for non-email uris, it is always false.
     */
    private boolean requestReadEmailAttachmentPermission() {
        boolean needToSetPermission = false;
        if (OfficeFileParser.isEmailUri(this) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(PERMISSION_EMAIL) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{PERMISSION_EMAIL}, REQUEST_CODE_FOR_PERMISSION_EMAIL);
                needToSetPermission = true;
            }
        }
        return needToSetPermission;
    }

    /**
     * While the consent dialog shows, a dimmed status bar is used; otherwise the bar follows night
     * mode, which clears the light-status-bar flag on black so the icons stay visible, while day
     * mode sets it on #FAFAFA.
     */
    private void updateSystemBars() {
        Dialog dialog;
        if (secretTipDialogController == null) {
            dialog = null;
        } else {
            dialog = secretTipDialogController.getDialog();
        }
        Window window = getWindow();
        View decorView = window.getDecorView();

        if (dialog != null && dialog.isShowing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.parseColor("#80000000"));
            }
            DisplayUtil.setNavigationBarColor(getWindow(), DisplayUtil.isInNightUiMode() ? Color.parseColor("#ff444444") : Color.parseColor("#FAFAFA"));
        } else {
            if (DisplayUtil.isInNightUiMode()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(Color.parseColor("#000000"));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(Color.parseColor("#FAFAFA"));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }

            DisplayUtil.setNavigationBarColor(getWindow(), DisplayUtil.isInNightUiMode() ? Color.BLACK : Color.parseColor("#FAFAFA"));
        }
    }

    /**
     * If the file is unreadable or storage permission is missing, the method registers itself as
     * the grant callback and waits whenever a request was actually started. Otherwise it proceeds
     * even with an unreadable file. A successful jump to an external app finishes here; a failed
     * one falls back to the in-app activity.
     */
    void checkPermissionAndOpen() {
        // mOpenPath is non-empty here, because handleDocumentParseResult returns on an empty path
        // before onDocumentLoaded.
        File file = new File(mOpenPath);
        boolean exists = file.canRead() && file.exists();
        if (!exists ||
                mPermissionHandler.isNeedStoragePermission()) {
            mPermissionHandler.setOnPermissionGrantedCallback(new Runnable() {
                @Override
                public void run() {
                    checkPermissionAndOpen();
                }
            });

            if (mPermissionHandler.requestPermission()) {
                // 已发起申请动作
                return;
            }
        }

        String callerPackage = JumpWpsUtil.getIntentCaller(this);
        boolean isJumpSuccess = JumpWpsUtil.jumpToWps(this, mOpenPath, callerPackage, new BiConsumer<String, Pair<String, String>>() {
            @Override
            public void accept(String result, Pair<String, String> packages) {
                // Each jump outcome is logged with the session and the two package names from the
                // pair.
                KStatAgentUtil.eventOpenWps(session, result, packages.fist(), packages.second());
            }
        });

        if (isJumpSuccess) {
            finish();
        } else {
            JumpWpsUtil.checkWpsShareParams(this);
            openDocumentActivity(callerPackage);
        }
    }

    /**
     * finish is posted to the UI thread 20 ms later instead of being called inside the dialog or
     * result callback.
     */
    void delayFinish() {
        UIUtil.runOnUIThreadDelay(new Runnable() {
                                      @Override
                                      public void run() {
                                          finish();
                                      }
                                  }
                , 20);
    }

    /**
     * check file and more
     * check document presentation and open
     */
    void doLoadDocument() {
        // The order matters: storage permission, then email permission, then parsing. Each
        // permission branch returns while a request is pending, and its callback re-runs this
        // method.
        Log.d(TAG, "start to load documents");
        // 权限问题，先直接申请权限。

        if (mPermissionHandler.isNeedStoragePermission()) {
            mPermissionHandler.setOnPermissionGrantedCallback(new Runnable() {
                @Override
                public void run() {
                    doLoadDocument();
                }
            });

            if (mPermissionHandler.requestPermission()) {
                // 已发起申请动作
                return;
            }
        }

        if (requestReadEmailAttachmentPermission()) {
            return;
        }

        // A new parser is built on every pass; onDestroy destroys whichever one is current.
        officeFileParser = new OfficeFileParser(this);

        if (mDocumentLoaded) {
            onDocumentLoaded();
            return;
        }

        // Asynchronous loading with a progress view is used only for stream intents when the
        // provider supports a loading view; everything else is parsed synchronously.
        boolean asyncLoading = DocumentLoadingProvider.isLoadingViewSupported() && OfficeFileParser.isStreamFile(getIntent());

        if (asyncLoading) {
            asyncLoading();
            return;
        }

        officeFileParser.getOpenDocumentPath(mLoadingCallback);
    }

    @Override
    public void finish() {
        // On Smartisan, when the intent came from the PC special mode, a close-window command is
        // sent before the normal finish.
        if (CustomAppConfig.isSmartisan() && MiuiUtil.isFromSmartisanPcSpecial(this)) {
            MiuiUtil.sendSmartisanCloseWindowCommand(this);
        }
        super.finish();
    }

    /**
     * handle file parser result
     */
    void handleDocumentParseResult(String path, Uri contentUri) {
        // Both fields are stored before the empty check, so a failed parse leaves them empty or
        // null.
        mOpenPath = path;
        mSourceUri = contentUri;
        // An empty path means parsing failed, so a toast is shown and the activity finishes;
        // Xiaomi international builds use a different message key.
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, InflaterHelper.parseString(CustomAppConfig.isXiaomiInter() ?
                    "public_loadDocumentError" :
                    "public_error_parse_path_toast"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        onDocumentLoaded();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the secret agreement screen
        if (requestCode == MiSecurity.REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                delayFinish();
            } else {
                UserSecretManager.setUserSecretAgrees(getApplicationContext(), true);
                doLoadDocument();
            }
        }
        // Every result is forwarded to the permission handler, whatever the request code.
        mPermissionHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both the task's own cancel() and cancel(true) are called; clearing the field keeps
        // asyncLoading from cancelling it again.
        if (mLoadDocumentTask != null) {
            mLoadDocumentTask.cancel();
            mLoadDocumentTask.cancel(true);
            mLoadDocumentTask = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The consent dialog is restyled only when updateUiMode returns true.
        if (DisplayUtil.updateUiMode(this)) {
            if (secretTipDialogController != null) {
                secretTipDialogController.updateUI();
            }
        }

        if (CustomAppConfig.isBrowserOppoInter()) {
            updateSystemBars();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before super.onCreate sets up the window; any exception
        // it throws is ignored.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {

        }
        super.onCreate(savedInstanceState);
        // An id passed in by the caller is kept, so a relaunch with the same extra continues the
        // same session.
        session = getIntent().getStringExtra("WPS_LITE_SESSION_ID");
        if (session == null) {
            session = UUID.randomUUID().toString();
        }
        KStatAgentUtil.setSessionId(session);

        mCreateTime = System.currentTimeMillis();

        if (CustomAppConfig.isBrowserOppoInter()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            updateSystemBars();
        }

        DisplayUtil.updateUiMode(this);
        // The consent dialog already needs the app's set-up: its texts and links.
        WPSLiteInstallApplication.getInstance().onCreate(getApplication());
        doOpenUserAgreementOrDocument();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mStartAppIntent != null) {
            mStartAppIntent.dispose();
        }

        if (officeFileParser != null) {
            officeFileParser.destroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The storage handler sees every result first; only the email code is handled here.
        mPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_FOR_PERMISSION_EMAIL:
                // Below API M there are no runtime permissions, so the permission counts as
                // granted.
                boolean isPermissionGranted = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                        checkSelfPermission(PERMISSION_EMAIL) == PackageManager.PERMISSION_GRANTED;
                if (isPermissionGranted) {
                    doLoadDocument();
                } else {
                    Toast.makeText(this, InflaterHelper.parseString("public_error_email_parse_path_toast"), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The Oppo international browser build keeps its dialog and activity when stopped.
        if (CustomAppConfig.isBrowserOppoInter()) {
            return;
        }

        // Elsewhere, leaving the foreground while the consent dialog shows dismisses it and ends
        // the activity, so the prompt never resumes half-done.
        if (secretTipDialogController != null
                && secretTipDialogController.getDialog() != null
                && secretTipDialogController.getDialog().isShowing()) {
            secretTipDialogController.getDialog().dismiss();
            finish();
        }
    }

    /**
     * Consent is stored without a broadcast, then the post-consent initialisation runs, and only
     * after both does loading begin.
     */
    void onUserAgrees() {
        UserSecretManager.setUserSecretAgreesNoBroadcast(getApplicationContext(), true);
        WPSLiteInstallApplication.initAfterSecretShow(getApplication());
        doLoadDocument();
    }

}
