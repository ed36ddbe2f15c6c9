package cn.norvavio.moffice.plugin.app;

import android.app.Activity;
import android.app.Application;

import cn.norvavio.moffice.common.klayout.util.PluginHelper;
import cn.norvavio.moffice.common.statistics.InitAppParams;
import cn.norvavio.moffice.common.statistics.KStatAgent;
import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.util.DeviceIdUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The one-time set-up of the app (or of the SDK inside a host app), run by every entry point
 * before it opens anything, and the stack of open document screens.
 */
public class WPSLiteInstallApplication {

    private static final WPSLiteInstallApplication sInstance = new WPSLiteInstallApplication();
    private static final List<Activity> sActivityStack = new ArrayList<>();

    private Application mApplication;
    private boolean mCrashHandlerInstalled;

    public static WPSLiteInstallApplication getInstance() {
        return sInstance;
    }

    public Application getApplication() {
        return mApplication;
    }

    /**
     * The settings are read on every call, since the override file can only be read once storage
     * access is granted; the rest runs once for the application.
     */
    public synchronized void onCreate(Application application) {
        CustomAppConfig.init(application);
        if (mApplication == application) {
            return;
        }
        mApplication = application;
        PluginApp.getInstance().init(application);
        PluginHelper.setResourceManager(ResourceHelper.getResourceProxy(application));
        KStatAgentUtil.onCreate(application, DeviceIdUtil.getAndroidId(application));
        KStatAgent.init(application, InitAppParams.newBuilder()
                .setChannel(PluginApp.getInstance().getChannel())
                .setDebugMode(CustomAppConfig.isDebugLogWork())
                .build());
    }

    /**
     * Runs once the user has agreed to the privacy terms: the set-up, and the app's activation
     * event, which needs that agreement.
     */
    public static void initAfterSecretShow(Application application) {
        getInstance().onCreate(application);
        KStatAgent.customizeAppActive();
    }

    /**
     * Set-up that waits for the first document screen: uncaught errors are reported with the
     * name of the screen on top of the stack, then handed to the handler that was there before.
     */
    public synchronized void initByLazyActivity(Activity activity) {
        if (mCrashHandlerInstalled || !CustomAppConfig.shouldCatchUncaughtException()) {
            return;
        }
        mCrashHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                KStatAgentUtil.eventRuntimeException(getTopActivityName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    public static synchronized void addActivityStack(Activity activity) {
        sActivityStack.add(activity);
    }

    public static synchronized void removeActivityStack(Activity activity) {
        sActivityStack.remove(activity);
    }

    static synchronized String getTopActivityName() {
        return sActivityStack.isEmpty() ? "" : sActivityStack.get(sActivityStack.size() - 1).getLocalClassName();
    }
}
