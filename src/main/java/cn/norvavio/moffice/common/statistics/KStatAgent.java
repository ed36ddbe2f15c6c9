/*
 * Static front for internal statistics: each sending method passes two gates and then forwards to
 * the single proxyMaster. The first gate, DISABLE, is fixed when the class loads from whether the
 * build supports statistics; the second is user consent, read from shared preferences only when
 * the model config asks for a consent tip. init must run with a non-null Application first,
 * because the consent lookup needs it and otherwise reports false. The class also stores an
 * optional BaseStatProxyHandler for other code to fetch.
 */
package cn.norvavio.moffice.common.statistics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import cn.norvavio.moffice.common.statistics.core.KingsoftDWStatMaster;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.plugin.flavor.CustomModelConfig;

/**
 * 内部统计中心代理器
 */
public class KStatAgent {

    private static final String TAG = "WPS_LITE_TAG_KStatAgent";
    //用户协议偏好设置
    public static final String SECRET_TIP_SP_NAME = "secret_tip_sp";
    public static final String SECRET_TIP_KEY_NAME = "secret_tip_name";

    /**
     * Evaluated once at class load, so a later change in the build support value is not seen by
     * methods that test this flag.
     */
    private static final boolean DISABLE = !KStatAgent.shouldSendStat();

    //增加代理器，由外部代理处理
    private static BaseStatProxyHandler mProxyHandler;

    private static Application sApplication;
    /**
     * Cached consent: null until first read, and re-read from preferences while it is null or
     * FALSE, so only a TRUE answer sticks.
     */
    private static Boolean agreeUserSecret;

    private static KingsoftDWStatMaster.Proxy proxyMaster = new KingsoftDWStatMaster.Proxy();

    /**
     * 应用自定义的激活事件统计接口
     */
    public static void customizeAppActive() {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            return;
        }

        proxyMaster.customizeAppActive();
    }

    /**
     * Prints only when debug logging is enabled in the app config, regardless of DISABLE or
     * consent; String.valueOf turns a null message into "null".
     */
    public static void debugLog(String msg) {
        if (CustomAppConfig.isDebugLogWork()) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void eventAppExit(KStatEvent kStatEvent) {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            return;
        }

        proxyMaster.eventAppExit(kStatEvent);
    }

    public static void eventNormal(KStatEvent kStatEvent) {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            debugLog("sender failed, isAgreeUserSecret is false");
            return;
        }

        proxyMaster.eventNormal(kStatEvent);
    }

    // 提供一个扩展事件
    public static void eventNormal(String name, String value, String extValue) {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            return;
        }

        proxyMaster.eventNormal(name, value, extValue);
    }

    public static void eventNormalSimple(String name) {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            return;
        }

        proxyMaster.eventNormalSimple(name);
    }

    public static void eventOnPause(KStatEvent kStatEvent) {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            debugLog("sender failed, isAgreeUserSecret is false");
            return;
        }

        proxyMaster.eventOnPause(kStatEvent);
    }

    public static void eventOnResume(KStatEvent kStatEvent) {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            debugLog("sender failed, isAgreeUserSecret is false");
            return;
        }

        proxyMaster.eventOnResume(kStatEvent);
    }

    public static void eventOpenResult(KStatEvent kStatEvent) {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            debugLog("sender failed, isAgreeUserSecret is false");
            return;
        }

        proxyMaster.eventOpenResult(kStatEvent);
    }

    public static void eventRuntimeException(KStatEvent kStatEvent) {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            debugLog("sender failed, isAgreeUserSecret is false");
            return;
        }

        proxyMaster.eventRuntimeException(kStatEvent);
    }

    public static BaseStatProxyHandler getStatProxy() {
        return mProxyHandler;
    }

    /**
     * Gated only by DISABLE, not by consent; sApplication is stored before the null check, and a
     * null application leaves proxyMaster uninitialised and only logs.
     */
    public static void init(Application application, InitAppParams statsParams) {
        if (DISABLE) {
            return;
        }

        sApplication = application;

        if (application != null) {
            proxyMaster.init(application, statsParams);
            return;
        }

        debugLog("init failed, app is null");
    }

    /**
     * 是否有限制权限，如果有则从sharepreference中读取
     * 否则认为获取有权限
     */
    private static boolean isAgreeUserSecret() {

        // Without a required consent tip every event is allowed and preferences are never read.
        if (!CustomModelConfig.needUserSecretTip()) {//不需要设置权限，直接放行
            return true;
        }

        //需要设置权限的，则从sharepreference中取值获取
        if (sApplication != null) {
            // Example: with the stored key false the cache becomes FALSE, the result is false, and
            // the next call reads again; once the key is true, TRUE is cached and later calls skip
            // the read.
            if (agreeUserSecret == null || agreeUserSecret == Boolean.FALSE) {
                agreeUserSecret = sApplication.getSharedPreferences(SECRET_TIP_SP_NAME, Context.MODE_PRIVATE)
                        .getBoolean(SECRET_TIP_KEY_NAME, false) ? Boolean.TRUE : Boolean.FALSE;
            }
        }

        if (agreeUserSecret != null) {//如果存在值，则返回对应值

            return agreeUserSecret;
        }

        // Reached only when consent is required, no application has been stored yet and consent
        // was never read.
        return false;//最后默认不允许处理
    }


    public static void setStatProxy(BaseStatProxyHandler listener) {
        mProxyHandler = listener;
    }

    /**
     * Reads the build flag on each call, unlike DISABLE, which keeps its class-load value.
     */
    public static boolean shouldSendStat() {
        return CustomAppConfig.isBuildSupportStat();
    }


    /**
     * 处理账号id变更
     */
    public static void updateAccountId(String accountId) {
        if (DISABLE) {
            return;
        }

        if (!isAgreeUserSecret()) {
            return;
        }

        proxyMaster.updateAccountId(accountId);
    }

}
