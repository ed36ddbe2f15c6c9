package cn.norvavio.moffice.common.statistics;

import android.app.Application;

import cn.norvavio.moffice.common.statistics.event.LiteEvent;

/**
 * Default interceptor of {@link KStatAgentUtil}. It handles no Lite* event, so KStatAgentUtil sends
 * each one through KStatAgent itself; the direct calls (open fail, open SDK, market, ...) are
 * dropped here. Subclasses such as FirebaseEventHandler override what they report.
 */
public class BaseEventInterceptor {

    /**
     * @return true when the event has been handled and must not be sent again
     */
    public boolean event(LiteEvent event) {
        return false;
    }

    public void eventDocumentError(String className, String filePath, String error, Throwable e) {
    }

    public void eventOpenFail(Throwable t, String session, String activityName, boolean supportMarket) {
    }

    public void eventOpenSdk(String activityName, String callerPackage, Throwable t, long duration) {
    }

    public void eventOpenWps(String fileKey, String resultCode, String marketPackage, String requestedPackage) {
    }

    public void miEvent(String eventName) {
    }

    public void miEvent(String eventName, String tag) {
    }

    public void onAppCreate(Application application, String deviceId) {
    }

    public void openMarket(String source, String marketPackage, String reqFromPackage) {
    }
}
