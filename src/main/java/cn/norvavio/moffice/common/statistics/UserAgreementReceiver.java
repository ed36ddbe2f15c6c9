/*
 * Listens for the app's privacy consent broadcasts and turns Firebase Analytics and Crashlytics
 * collection on or off to match. register must be called first; it attaches the receiver to the
 * application context for both actions. onReceive then routes consent to onAgree and revocation to
 * onDisagree. Each records the choice through UserSecretManager, and onDisagree also broadcasts an
 * exit request when the kill_app extra is true.
 */
package cn.norvavio.moffice.common.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.norvavio.moffice.plugin.flavor.secret.UserSecretManager;
import cn.norvavio.moffice.util.CommonLogger;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * 隐私协议接收器。<p/>
 * {@link #ACTION_USER_CONSENT_PRIVACY_POLICY} 用于打开 Firebase；
 * {@link #ACTION_USER_REVOKE_PRIVACY_AGREEMENT} 用于关闭 Firebase。
 */
public class UserAgreementReceiver extends BroadcastReceiver {

    /**
     * action：用户同意隐私协议
     */
    public static final String ACTION_USER_CONSENT_PRIVACY_POLICY = "cn.norvavio.moffice.ACTION_USER_CONSENT_PRIVACY_POLICY";

    /**
     * action：用户不同意隐私协议或者撤销隐私协议时发送
     */
    public static final String ACTION_USER_REVOKE_PRIVACY_AGREEMENT = "cn.norvavio.moffice.ACTION_USER_REVOKE_PRIVACY_AGREEMENT";

    /**
     * 需要关闭相关文档进程的标志位
     *
     * @see #ACTION_USER_REVOKE_PRIVACY_AGREEMENT
     */
    public static final String EXTRA_KILL_APP = "kill_app";

    private static final String TAG = "UserAgreementReceiver";

    /**
     * 通知所有文档进程退出
     *
     * @param ctx 适用于application的上下文
     */
    private void killAllDocumentProcess(Context ctx) {
        // Only sends a broadcast with the exit action; whether any process exits depends on the
        // receivers of that action.
        ctx.sendBroadcast(new Intent("cn.norvavio.moffice.ACTION_EXIT_APP"));
    }

    private void onAgree(Context ctx) {
        CommonLogger.i(TAG, "enable firebase");
        UserSecretManager.setUserSecretAgreesNoBroadcast(ctx, true);
        FirebaseAnalytics.getInstance(ctx).setAnalyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    private void onDisagree(Context ctx, boolean killApp) {
        CommonLogger.i(TAG, "disable firebase");
        UserSecretManager.setUserSecretAgreesNoBroadcast(ctx, false);
        FirebaseAnalytics.getInstance(ctx).setAnalyticsCollectionEnabled(false);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

        if (killApp) {
            CommonLogger.i(TAG, "start to kill document process");
            killAllDocumentProcess(ctx);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        CommonLogger.i(TAG, "action received: " + action);

        // An intent without an action is logged and dropped; any action not matched by the switch
        // passes through with no effect.
        if (action == null) return;

        switch (action) {
            case ACTION_USER_CONSENT_PRIVACY_POLICY:
                onAgree(context);
                break;
            case ACTION_USER_REVOKE_PRIVACY_AGREEMENT:
                // The kill flag defaults to false, so a revoke broadcast without the extra only
                // disables collection and leaves processes running.
                onDisagree(context, intent.getBooleanExtra(EXTRA_KILL_APP, false));
                break;
        }
    }

    /**
     * 注册广播。
     *
     * @param ctx 适用于 application 的上下文
     */
    public void register(Context ctx) {
        CommonLogger.i(TAG, "register user agreement receiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USER_CONSENT_PRIVACY_POLICY);
        intentFilter.addAction(ACTION_USER_REVOKE_PRIVACY_AGREEMENT);
        // From Android 13 (API 33) the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it; older versions use the plain call. Registering on the
        // application context keeps the registration independent of the lifecycle of the context
        // passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.getApplicationContext().registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.getApplicationContext().registerReceiver(this, intentFilter);
        }
    }

}
