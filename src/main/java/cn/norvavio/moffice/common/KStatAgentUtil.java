/*
 * Static entry points for usage statistics. Most event methods build a named KStatEvent with
 * string parameters and hand it to the current KStatInterceptor, falling back to
 * KStatAgent.eventNormal when the interceptor does not handle it. The interceptor is shared
 * process-wide in a volatile field; it starts as a default instance and is replaced by onCreate or
 * setInterceptor, and a null argument restores the default. Open-result, runtime-exception and
 * market events skip the builder and go straight to dedicated interceptor methods, with no
 * fallback. Events sent before onCreate reach the default interceptor rather than the one onCreate
 * installs.
 */
package cn.norvavio.moffice.common;

import android.app.Application;
import android.os.Build;

import cn.norvavio.moffice.common.statistics.KStatAgent;
import cn.norvavio.moffice.common.statistics.KStatEvent;

import java.util.HashMap;
import java.util.Map;

public final class KStatAgentUtil {

    /**
     * These are parameter keys shared by the events below; KEY_TYPE holds either a tool name or a
     * document type, depending on the event.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_FILE_NAME = "file_name";
    public static final String KEY_FILE_SIZE = "file_size";
    public static final String KEY_VALUE = "value";
    public static final String KEY_FROM_APP = "from_app";
    public static final String KEY_TARGET_APP = "target_app";
    public static final String KEY_OS_VERSION = "os_version";
    public static final String KEY_ACTIVITY_NAME = "activity_name";
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_REQUESTED_PACKAGE = "requested_package";
    public static final String KEY_MARKET_PACKAGE = "market_package";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_DIRECTION = "direction";
    public static final String KEY_RESULT="result";
    /**
     * These are event names, passed to setName or to reportOpenResult.
     */
    public static final String LITE_OPENFILE = "lite_openfile";
    public static final String LITE_PAUSE = "lite_pause";
    public static final String LITE_RESUME = "lite_resume";
    public static final String LITE_EXIT = "lite_exit";
    public static final String LITE_EXPORT_PDF = "lite_export_pdf";
    public static final String LITE_OPEN_TIME = "lite_open_time";
    public static final String LITE_UPDATE_SHOW = "lite_update_show";
    public static final String LITE_UPDATE_CLICK = "lite_update_click";
    public static final String LITE_FUNCS="lite_funcs";
    public static final String LITE_SCREEN_ROTATION="lite_screen_rotation";
    public static final String LITE_OPEN_MARKET="lite_open_market";
    public static final String LITE_RUNTIME_EXCEPTION="lite_runtime_exception";
    public static final String LITE_OPEN_RESULT="lite_open_result";

    /**
     * Hook between the event methods and KStatAgent. handleEvent returning true marks the event as
     * consumed, while false lets intercept forward it to KStatAgent.
     */
    public interface KStatInterceptor {
        void onAppCreate(Application application);
        void onOpenMarket(String marketPackage, String requestedPackage);
        void reportOpenResult(String openResult, Map<String, String> map, Throwable e);
        boolean handleEvent(KStatEvent event);
    }

    /**
     * Fallback interceptor, reused whenever setInterceptor receives null.
     */
    private static final KStatInterceptor DEFAULT_HANDLER = new a_2();
    /**
     * The field is volatile so a replacement made on one thread is seen by event calls on other
     * threads. It is never null because setInterceptor substitutes the default for null.
     */
    private static volatile KStatInterceptor sInterceptor = DEFAULT_HANDLER;

    /**
     * Throwing here blocks instantiation even through reflection on the private constructor.
     */
    private KStatAgentUtil() throws IllegalAccessException {
        throw new IllegalAccessException();
    }

    /**
     * Replaces any interceptor set earlier with a new g instance, then passes the application to
     * that instance's onAppCreate.
     */
    public static void onCreate(Application application, String key) {
        setInterceptor(new g());
        sInterceptor.onAppCreate(application);
    }

    public static void onResume(String filename, String fullname) {

        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_RESUME)
                .setParams(KEY_FILE_NAME, filename)
                .setParams(KEY_ACTIVITY_NAME, fullname)
                .build();
        intercept(event);
    }

    public static void onPause(String filename, String fullname) {
        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_PAUSE)
                .setParams(KEY_FILE_NAME, filename)//文件名
                .setParams(KEY_ACTIVITY_NAME, fullname)//Activity 名字
                .build();
        intercept(event);
    }

    public static void eventTool(String toolName, String result) {
        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_FUNCS)
                .setParams(KEY_TYPE, toolName)//工具类型
                .setParams(KEY_VALUE, result)//结果
                .build();
        intercept(event);
    }

    public static void eventOpenDocument(String filename, String fileFormat, String fromApplication, String toApplication) {
        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_OPENFILE)
                .setParams(KEY_FILE_NAME, filename)//文件名
                .setParams(KEY_FROM_APP, fromApplication)//第三方调起应用包名
                .setParams(KEY_TYPE, fileFormat)//文档类型
                .setParams(KEY_TARGET_APP, toApplication)//使用哪种App打开
                .build();
        intercept(event);
    }

    /**
     * Bypasses intercept, so the interceptor alone decides what, if anything, is recorded for a
     * market launch.
     */
    public static void eventOpenMarket(String marketPackage, String requestedPackage) {
        sInterceptor.onOpenMarket(marketPackage, requestedPackage);
    }

    /**
     * Builds a one-entry map keyed by KEY_FILE_NAME and reports it under LITE_OPEN_RESULT together
     * with e, bypassing intercept.
     */
    public static void eventOpenResult(String filename, Throwable e){
        Map<String, String> map = new HashMap<>();
        map.put(KStatAgentUtil.KEY_FILE_NAME, filename);
        sInterceptor.reportOpenResult(KStatAgentUtil.LITE_OPEN_RESULT, map, e);
    }

    /**
     * Shares reportOpenResult with eventOpenResult; only the event name LITE_RUNTIME_EXCEPTION
     * lets the interceptor tell the two apart.
     */
    public static void eventRuntimeException(String filename, Throwable e){
        Map<String, String> map = new HashMap<>();
        map.put(KStatAgentUtil.KEY_FILE_NAME, filename);
        sInterceptor.reportOpenResult(KStatAgentUtil.LITE_RUNTIME_EXCEPTION, map, e);
    }

    public static void eventWpsDialogShow(String fileType, String source) {
        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_UPDATE_SHOW)
                .setParams(KEY_TYPE, fileType)//文档类型
                .setParams( KEY_SOURCE, source)
                .build();
        intercept(event);
    }

    /**
     * result and app are recorded under KEY_RESULT and KEY_TARGET_APP, alongside the type and
     * source that the show event also uses.
     */
    public static void eventWpsDialogClick(String fileType, String source, String result, String app) {
        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_UPDATE_CLICK)
                .setParams(KEY_TYPE, fileType)//文档类型
                .setParams(KEY_SOURCE, source)
                .setParams(KEY_RESULT, result)
                .setParams(KEY_TARGET_APP, app)//使用哪种App打开
                .build();
        intercept(event);
    }

    /**
     * time is converted with String.valueOf, so 1500 becomes "1500", and the OS release string is
     * added without the caller passing it.
     */
    public static void eventOpenTime(String filetype, String file_size, long time) {
        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_OPEN_TIME)
                .setParams(KEY_TYPE, filetype)//文档类型
                .setParams(KEY_VALUE, String.valueOf(time))//时间
                .setParams(KEY_OS_VERSION, Build.VERSION.RELEASE)//系统版本
                .setParams(KEY_FILE_SIZE, file_size)//文件大小
                .build();
        intercept(event);
    }

    public static void eventExportPdf(String filetype, String result) {
        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_EXPORT_PDF)
                .setParams(KEY_TYPE, filetype)// 文档类型
                .setParams(KEY_VALUE, result)//结果
                .build();
        intercept(event);
    }

    public static void eventRotationScreen(String type, String method, String direction) {
        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_SCREEN_ROTATION)
                .setParams(KEY_TYPE, type)//文档类型
                .setParams(KEY_OPERATION, method)//横竖切换手势名字
                .setParams(KEY_DIRECTION, direction)//方向
                .build();
        intercept(event);
    }

    public static void eventExit(String filename) {
        KStatEvent event = KStatEvent.newBuilder()
                .setName(LITE_EXIT)
                .setParams(KEY_FILE_NAME, filename)//文件名
                .build();
        intercept(event);
    }

    // 不做任何统计
    public static void miEvent(String key) {
    }

    // 不做任何统计
    public static void miEvent(String key,String value) {
    }

    /**
     * The interceptor gets first refusal: handleEvent returning true stops the event, and false
     * sends it on to KStatAgent.eventNormal.
     */
    private static void intercept(KStatEvent event) {
        if (!sInterceptor.handleEvent(event)) {
            KStatAgent.eventNormal(event);
        }
    }

    /**
     * Passing null restores DEFAULT_HANDLER rather than clearing the hook, so later event calls
     * never meet a null interceptor.
     */
    public static void setInterceptor(KStatInterceptor interceptor) {
        sInterceptor = interceptor != null ? interceptor : DEFAULT_HANDLER;
    }
}
