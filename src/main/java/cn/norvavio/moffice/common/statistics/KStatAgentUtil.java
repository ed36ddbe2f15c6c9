/*
 * Static facade that turns app statistics calls into reports. Most event methods build a Lite
 * event object from their arguments and add shared plugin details from static fields where needed.
 * They then pass it to intercept(), which offers it to the current interceptor and falls back to
 * KStatAgent.eventNormal with the event's KStatEvent form when the interceptor does not take it.
 * The other methods forward straight to the interceptor with no fallback. onCreate installs the
 * interceptor from EventInterceptorFactory, and setPluginDigest, setPluginVersion and setSessionId
 * fill the shared values that later events read.
 */
package cn.norvavio.moffice.common.statistics;

import android.app.Application;
import android.os.Build;

import cn.norvavio.moffice.common.statistics.event.LiteButtonClick;
import cn.norvavio.moffice.common.statistics.event.LiteEvent;
import cn.norvavio.moffice.common.statistics.event.LiteExit;
import cn.norvavio.moffice.common.statistics.event.LiteExportPdf;
import cn.norvavio.moffice.common.statistics.event.LiteFuncResult;
import cn.norvavio.moffice.common.statistics.event.LiteOpenDocument;
import cn.norvavio.moffice.common.statistics.event.LiteOpenResult;
import cn.norvavio.moffice.common.statistics.event.LiteOpenTime;
import cn.norvavio.moffice.common.statistics.event.LitePageShow;
import cn.norvavio.moffice.common.statistics.event.LitePause;
import cn.norvavio.moffice.common.statistics.event.LiteResume;
import cn.norvavio.moffice.common.statistics.event.LiteRotationScreen;
import cn.norvavio.moffice.common.statistics.event.LiteRuntimeException;
import cn.norvavio.moffice.common.statistics.event.LiteShare;
import cn.norvavio.moffice.common.statistics.event.LiteTool;
import cn.norvavio.moffice.common.statistics.event.LiteUpdateClick;
import cn.norvavio.moffice.common.statistics.event.LiteUpdateShow;
import cn.norvavio.moffice.common.statistics.event.LiteWpsForceJumpFail;
import cn.norvavio.moffice.common.statistics.event.LiteWpsInstallStatus;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.util.CommonLogger;

/**
 * 统计辅助类
 */
public final class KStatAgentUtil {

    /**
     * The String constants from here down to the plugin fields are parameter keys and event names
     * for statistics; none of them is read inside this class.
     */
    public static final String KEY_ACTIVITY_NAME = "activity_name";

    public static final String KEY_BUTTON_NAME = "button_name";

    public static final String KEY_COMP = "comp";

    public static final String KEY_DATA1 = "data1";

    public static final String KEY_DATA2 = "data2";

    public static final String KEY_DATA3 = "data3";

    public static final String KEY_DIRECTION = "direction";

    public static final String KEY_DURATION = "duration";

    public static final String KEY_EXCEPTION = "exception";

    public static final String KEY_EXCEPTION_MESSAGE = "message";

    public static final String KEY_FILE_NAME = "file_name";

    public static final String KEY_FILE_SIZE = "file_size";

    public static final String KEY_FROM_APP = "from_app";

    public static final String KEY_FUNC_NAME = "func_name";

    public static final String KEY_HAS_MARKET = "has_market";

    public static final String KEY_LOG = "log";

    public static final String KEY_MARKET_PACKAGE = "market_package";

    public static final String KEY_OPEN_BEFORE = "is_transfer";

    public static final String KEY_OPERATION = "operation";

    public static final String KEY_OS_VERSION = "os_version";

    public static final String KEY_PLUGIN_DIGEST = "plugin_digest";

    public static final String KEY_PLUGIN_VERSION_CODE = "plugin_version_code";

    public static final String KEY_REQUESTED_PACKAGE = "requested_package";

    public static final String KEY_RESULT = "result";

    public static final String KEY_SDK_PLUGIN_VERSION = "plugin_version";

    public static final String KEY_SDK_VERSION_CODE = "sdk_version_code";

    public static final String KEY_SOURCE = "source";

    public static final String KEY_STACK_TRACE = "stack_trace";

    public static final String KEY_TARGET_APP = "target_app";

    public static final String KEY_TYPE = "type";

    public static final String KEY_URL = "url";

    public static final String KEY_VALUE = "value";

    public static final String LITE_BUTTON_CLICK = "lite_button_click";

    public static final String LITE_EXIT = "lite_exit";

    public static final String LITE_EXPORT_PDF = "lite_export_pdf";

    public static final String LITE_FUNCS = "lite_funcs";

    public static final String LITE_FUNC_RESULT = "lite_func_result";

    public static final String LITE_JUMP_STORE_SHARE_CONVERT_PDF = "share_export_pdf";

    public static final String LITE_JUMP_STORE_SHARE_CONVERT_WORD = "share_pdf2doc";

    public static final String LITE_JUMP_STORE_SHARE_PICTURE = "share_longpicture";

    public static final String LITE_OPENFILE = "lite_openfile";

    public static final String LITE_OPEN_MARKET = "lite_open_market";

    public static final String LITE_OPEN_PLUGIN = "lite_open_plugin";

    public static final String LITE_OPEN_RESULT = "lite_open_result";

    public static final String LITE_OPEN_SDK = "lite_open_sdk";

    public static final String LITE_OPEN_TIME = "lite_open_time";

    public static final String LITE_OPEN_WPS = "lite_open_wps";

    public static final String LITE_PAGE_SHOW = "lite_page_show";

    public static final String LITE_PAUSE = "lite_pause";

    public static final String LITE_PLUGIN_ERROR = "lite_plugin_error";

    public static final String LITE_PLUGIN_SUCCESS = "lite_plugin_success";

    public static final String LITE_RESUME = "lite_resume";

    public static final String LITE_RUNTIME_EXCEPTION = "lite_runtime_exception";

    public static final String LITE_SCREEN_ROTATION = "lite_screen_rotation";

    public static final String LITE_SHARE_AS_FILE = "share_as_file";

    public static final String LITE_SHARE_EXPORT_PDF = "export_pdf";

    public static final String LITE_SHARE_LONG_PICTURE = "longpicture";

    public static final String LITE_SHARE_PDF_TO_DOC = "pdf2doc";

    public static final String LITE_SHARE_SHOW_DIALOG = "show_dialog";

    public static final String LITE_SHARE_URL = "lite_share";

    public static final String LITE_UPDATE_CLICK = "lite_update_click";

    public static final String LITE_UPDATE_SHOW = "lite_update_show";

    public static final String LITE_WPS_FORCE_JUMP_FAIL = "lite_wps_jump_fail";

    public static final String LITE_WPS_INSTALL_STATUS = "lite_wps_install_status";

    /**
     * Plugin version code copied into every LiteOpenResult and LiteRuntimeException event; it
     * stays 0 until setPluginVersion runs.
     */
    public static int pluginVersionCode;

    public static String pluginVersionName;

    /**
     * Fallback interceptor used from class load and whenever setInterceptor receives null, so
     * sInterceptor is never null and calls on it need no null check.
     */
    private static final BaseEventInterceptor DEFAULT_HANDLER = new BaseEventInterceptor();

    /**
     * Digest attached to LiteOpenResult, LiteOpenTime and LiteRuntimeException events; null until
     * setPluginDigest is called.
     */
    private static String pluginDigest;

    /**
     * Session used by the three-argument eventOpenFail; volatile so a value set on one thread is
     * seen by reporters on other threads.
     */
    private static volatile String sessionId;

    /**
     * Current interceptor, read afresh on every call; volatile so a swap made by setInterceptor is
     * visible to threads that report afterwards. Events sent before onCreate reach the default
     * handler.
     */
    private static volatile BaseEventInterceptor sInterceptor = DEFAULT_HANDLER;

    /**
     * Throwing here, not just making the constructor private, stops even a reflective call from
     * producing an instance.
     */
    private KStatAgentUtil() throws IllegalAccessException {
        throw new IllegalAccessException();
    }

    public static void eventButtonClick(String activityName, String operation, String targetApp,
                                        String fileSize, String fromApp) {
        LiteButtonClick event = new LiteButtonClick(activityName, operation, targetApp, fileSize, fromApp);
        intercept(event);
    }

    /**
     * This and the other direct forwards (eventOpenFail, eventOpenMarket, eventOpenSdk,
     * eventOpenWps, miEvent) depend wholly on the interceptor; the KStatAgent fallback in
     * intercept() does not apply to them.
     */
    public static void eventDocumentError(String className, String filePath, String error, Throwable e) {
        sInterceptor.eventDocumentError(className, filePath, error, e);
    }

    /**
     * Shorter overload: only duration is set, so session and processKill keep whatever values
     * LiteExit gives them by default.
     */
    public static void eventExit(String filename, String viewState, long ms) {
        LiteExit event = new LiteExit(filename, viewState);
        event.duration = ms;
        intercept(event);
    }

    public static void eventExit(String filename, String viewState, String session, long ms, boolean processKill) {
        LiteExit event = new LiteExit(filename, viewState);
        event.session = session;
        event.duration = ms;
        event.processKill = processKill;
        intercept(event);
    }

    public static void eventExportPdf(String activityName, String exportType) {
        LiteExportPdf event = new LiteExportPdf(activityName, exportType);
        intercept(event);
    }

    public static void eventFuncResult(String activityName, String funcName, String type, String result,
                                       String fileSize, String comp) {
        LiteFuncResult event = new LiteFuncResult(activityName, funcName, type, result, fileSize, comp);
        intercept(event);
    }

    /**
     * Both flags are sent as text, so openBefore true becomes "true" and hasMarket false becomes
     * "false".
     */
    public static void eventOpenDocument(String filename, String documentType, String source, String targetApp,
                                         boolean openBefore, boolean hasMarket) {
        LiteOpenDocument event = new LiteOpenDocument(filename, documentType, source, targetApp,
                String.valueOf(openBefore), String.valueOf(hasMarket));
        intercept(event);
    }

    public static void eventOpenFail(Throwable t, String session, String activityName, boolean supportMarket) {
        sInterceptor.eventOpenFail(t, session, activityName, supportMarket);
    }

    /**
     * Uses the stored sessionId, which is null if setSessionId has not run yet; the other overload
     * takes the session explicitly.
     */
    public static void eventOpenFail(Throwable t, String activityName, boolean supportMarket) {
        sInterceptor.eventOpenFail(t, sessionId, activityName, supportMarket);
    }

    public static void eventOpenMarket(String activityName, String requestedPackage, String marketPackage) {
        sInterceptor.openMarket(activityName, requestedPackage, marketPackage);
    }

    /**
     * Gathers extra context before reporting: plugin digest and version code from the static
     * fields, the root version code from CustomAppConfig, and whatever the error tracker writes
     * into a fresh buffer, stored as errorLog. pluginMode becomes the event's pluginType.
     */
    public static void eventOpenResult(String filename, String pluginMode, Throwable t, long duration) {
        LiteOpenResult event = new LiteOpenResult(filename, t);
        event.pluginDigest = pluginDigest;
        event.pluginVersionCode = pluginVersionCode;
        event.sdkVersionCode = CustomAppConfig.getRootVersionCode();
        event.pluginType = pluginMode;
        StringBuffer sb = new StringBuffer();
        CommonLogger.getErrorTracker().report(sb);
        event.errorLog = sb.toString();
        event.duration = duration;
        intercept(event);
    }

    public static void eventOpenSdk(String activityName, String callerPackage, Throwable t, long duration) {
        sInterceptor.eventOpenSdk(activityName, callerPackage, t, duration);
    }

    public static void eventOpenTime(String activityName, String fileSize, long duration) {
        // Duration is stored as text, so 1500 ms becomes "1500", alongside the device's Android
        // release string as the OS version.
        LiteOpenTime event = new LiteOpenTime(activityName, String.valueOf(duration), Build.VERSION.RELEASE, fileSize);
        event.pluginDigest = pluginDigest;
        intercept(event);
    }

    public static void eventOpenWps(String fileKey, String resultCode, String marketPackage, String requestedPackage) {
        sInterceptor.eventOpenWps(fileKey, resultCode, marketPackage, requestedPackage);
    }


    public static void eventPageShow(String activityName, String num, String find, String visible, String fileSize) {
        LitePageShow event = new LitePageShow(activityName, num, find, visible, fileSize);
        intercept(event);
    }

    public static void eventRotationScreen(String activityName, String operation, String direction) {
        LiteRotationScreen event = new LiteRotationScreen(activityName, operation, direction);
        intercept(event);
    }

    public static void eventRuntimeException(String activityName, Throwable t) {
        LiteRuntimeException event = new LiteRuntimeException(activityName, t);
        event.pluginDigest = pluginDigest;
        event.pluginVersionCode = pluginVersionCode;
        event.sdkVersionCode = CustomAppConfig.getRootVersionCode();
        intercept(event);
    }

    public static void eventShare(String activityName, String tag) {
        // Mind the argument order: the event constructor takes the tag first and the activity name
        // second, as LiteTool does in eventTool.
        LiteShare event = new LiteShare(tag, activityName);
        intercept(event);
    }

    public static void eventTool(String activityName, String tag) {
        LiteTool event = new LiteTool(tag, activityName);
        intercept(event);
    }

    public static void eventWpsDialogClick(String activityName, String requestedPackage, String result, String targetApp) {
        // WPS dialog clicks are reported as LiteUpdateClick events, and eventWpsDialogShow
        // likewise uses LiteUpdateShow.
        LiteUpdateClick event = new LiteUpdateClick(activityName, requestedPackage, result, targetApp);
        intercept(event);
    }

    public static void eventWpsDialogShow(String activityName, String requestedPackage) {
        LiteUpdateShow event = new LiteUpdateShow(activityName, requestedPackage);
        intercept(event);
    }

    public static void eventWpsForceJumpFail(String activityName) {
        // The provider is passed as null when the caller has none.
        eventWpsForceJumpFail(activityName, null);
    }

    public static void eventWpsForceJumpFail(String activityName, String provider) {
        LiteWpsForceJumpFail event = new LiteWpsForceJumpFail(activityName, provider);
        intercept(event);
    }

    public static void eventWpsInstallStatus(String activityName) {
        LiteWpsInstallStatus event = new LiteWpsInstallStatus(activityName);
        intercept(event);
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Single path for event objects. The interceptor gets the first chance and returns true if it
     * handled the event. On false, the event is converted with toKStatEvent and sent through
     * KStatAgent.eventNormal.
     */
    private static void intercept(LiteEvent event) {
        if (!sInterceptor.event(event)) {
            // 拦截器未处理时，采用默认的上报方式
            KStatAgent.eventNormal(event.toKStatEvent());
        }
    }

    public static void miEvent(String eventName) {
        sInterceptor.miEvent(eventName);
    }

    public static void miEvent(String eventName, String tag) {
        sInterceptor.miEvent(eventName, tag);
    }

    /**
     * Order matters: the factory's interceptor is installed first and only then told about app
     * creation. If the factory returns null, the default handler takes over and receives
     * onAppCreate instead.
     */
    public static void onCreate(Application application, String plugin) {
        setInterceptor(EventInterceptorFactory.create());
        sInterceptor.onAppCreate(application, plugin);
    }

    public static void onPause(String filename, String activityName) {
        LitePause event = new LitePause(filename, activityName);
        intercept(event);
    }

    public static void onResume(String filename, String activityName) {
        LiteResume event = new LiteResume(filename, activityName);
        intercept(event);
    }

    public static void setInterceptor(BaseEventInterceptor handler) {
        // Null resets to the default handler rather than clearing the field.
        sInterceptor = handler != null ? handler : DEFAULT_HANDLER;
    }

    public static void setPluginDigest(String digest) {
        pluginDigest = digest;
    }

    public static void setPluginVersion(String versionName, int versionCode) {
        // Both values are written together; only versionCode is copied into later LiteOpenResult
        // and LiteRuntimeException events.
        pluginVersionCode = versionCode;
        pluginVersionName = versionName;
    }

    public static void setSessionId(String id) {
        // Read by the three-argument eventOpenFail and by getSessionId.
        sessionId = id;
    }
}
