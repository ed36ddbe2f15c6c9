/*
 * Turns app events into statistics sent through KStatAgent and sets up Firebase, Crashlytics error
 * tracking and logging when the app starts. Open results become a lite_open_result event plus, on
 * failure, a recorded exception; other events apart from runtime exceptions are converted to
 * KStatEvent, stripped of file_name, tagged with the build flavor and sent through
 * KStatAgent.eventNormal. Nothing is sent unless KStatAgent.shouldSendStat is true, and KStatAgent
 * applies its own consent check on top.
 */
package cn.norvavio.moffice.common.statistics;

import android.app.Application;
import android.util.Log;

import cn.norvavio.moffice.common.statistics.event.LiteEvent;
import cn.norvavio.moffice.common.statistics.event.LiteOpenResult;
import cn.norvavio.moffice.common.statistics.event.LiteRuntimeException;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.util.CommonLogger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

public class FirebaseEventHandler extends BaseEventInterceptor {

    private static final String KEY_FLAVOR = "flavor";

    /**
     * Returns true for every event, whether or not anything was sent.
     */
    @Override
    public boolean event(LiteEvent event) {
        if (KStatAgent.shouldSendStat()) {
            if (event instanceof LiteRuntimeException) {

            } else if (event instanceof LiteOpenResult) {
                eventOpenResult((LiteOpenResult) event);
            } else {
                KStatEvent kStatEvent = event.toKStatEvent();
                Map<String, String> params = kStatEvent.getParams();
                // The file name is dropped from the parameters before sending, and the flavor key
                // is added or overwritten.
                params.remove("file_name");
                params.put(KEY_FLAVOR, CustomAppConfig.getFlavor());
                if (KStatAgent.shouldSendStat()) {
                    KStatAgent.eventNormal(kStatEvent);
                }
            }
        }
        return true;
    }

    protected void eventOpenResult(LiteOpenResult event) {
        if (KStatAgent.shouldSendStat()) {
            // The result is "success" or "failed:" plus the error's class name, so an IOException
            // gives "failed:java.io.IOException".
            KStatAgent.eventOpenResult(
                    KStatEvent.newBuilder()
                            .setName("lite_open_result")
                            .setParams("result", event.error != null ? "failed:" + event.error.getClass().getName() : "success")
                            .build()
            );
            if (event.error != null) {
                FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                instance.log("failed to load plugin");
                instance.recordException(event.error);
            }
        }
    }

    @Override
    public void onAppCreate(Application application, String deviceId) {
        // Firebase is set up first so that the Crashlytics-backed tracker installed next can reach
        // Crashlytics; logging is raised to DEBUG only when the build enables debug logs.
        FirebaseInitUtil.init(application);
        CommonLogger.setErrorTracker(new FirebaseErrorTracker());
        if (CustomAppConfig.isDebugLogWork()) {
            CommonLogger.setLoggingLevel(Log.DEBUG);
        }
    }

    @Override
    public void openMarket(String source, String marketPackage, String reqFromPackage) {
        KStatAgent.eventNormal(
                KStatEvent.newBuilder()
                        .setName("lite_open_market")
                        .setParams("market_package", marketPackage)
                        .setParams("requested_package", reqFromPackage)
                        .setParams(KEY_FLAVOR, CustomAppConfig.getFlavor())
                        .build()
        );
    }
}
