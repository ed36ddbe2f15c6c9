/*
 * Two paths for statistics: the nested Proxy, in the calling process, turns each event into a
 * bundle and sends it by method name through AcrossProtocol, while the outer master looks up the
 * stat handler from KStatAgent on each call and maps each event kind to one handler method,
 * passing the event's parameters. Proxy.init has to run first, since it stores the context that
 * every later Proxy call checks. The outer init only keeps the parameters, which
 * customizeAppActive reads for its log line.
 */
package cn.norvavio.moffice.common.statistics.core;

import android.app.Application;
import android.content.Context;

import cn.norvavio.moffice.common.statistics.BaseStatProxyHandler;
import cn.norvavio.moffice.common.statistics.InitAppParams;
import cn.norvavio.moffice.common.statistics.KStatAgent;
import cn.norvavio.moffice.common.statistics.KStatEvent;

/**
 * The master in the provider's process: it hands each event to the stat handler that the SDK host
 * set through KStatAgent.setStatProxy. Without a handler, events are dropped.
 */
public class KingsoftDWStatMaster implements IStatisticsMaster {

    /**
     * Read only for the channel in customizeAppActive's log line; it stays null until init, and
     * that line allows for it.
     */
    private InitAppParams appParams;

    @Override
    public void init(Application app, InitAppParams appParams) {
        this.appParams = appParams;
        KStatAgent.debugLog("stat master init: " + appParams);
    }

    @Override
    public void customizeAppActive() {
        KStatAgent.debugLog("customizeAppActive, channel: " + (appParams != null ? appParams.getChannel() : null));
    }

    @Override
    public void eventAppExit(KStatEvent event) {
        // The handler is read on each call, not stored in this object; a null handler or a null
        // event drops the call.
        BaseStatProxyHandler handler = KStatAgent.getStatProxy();
        if (handler != null && event != null) {
            // Only the parameters are passed; exit, pause, resume, open result and runtime
            // exception never send the event's name.
            handler.exit(event.getParams());
        }
    }

    @Override
    public void eventNormal(KStatEvent event) {
        BaseStatProxyHandler handler = KStatAgent.getStatProxy();
        if (handler != null && event != null) {
            // Of all the event methods, only this one passes the name on, so it alone tells events
            // of one kind apart by name.
            handler.event(event.getName(), event.getParams());
        }
    }

    @Override
    public void eventNormalSimple(String name) {
        // A name alone becomes an event with null parameters and then follows the eventNormal
        // path.
        eventNormal(new KStatEvent(name, null));
    }

    @Override
    public void eventOnPause(KStatEvent event) {
        BaseStatProxyHandler handler = KStatAgent.getStatProxy();
        if (handler != null && event != null) {
            handler.pause(event.getParams());
        }
    }

    @Override
    public void eventOnResume(KStatEvent event) {
        BaseStatProxyHandler handler = KStatAgent.getStatProxy();
        if (handler != null && event != null) {
            handler.resume(event.getParams());
        }
    }

    @Override
    public void eventOpenResult(KStatEvent event) {
        BaseStatProxyHandler handler = KStatAgent.getStatProxy();
        if (handler != null && event != null) {
            handler.openResult(event.getParams());
        }
    }

    @Override
    public void eventRuntimeException(KStatEvent event) {
        BaseStatProxyHandler handler = KStatAgent.getStatProxy();
        if (handler != null && event != null) {
            handler.runTimeException(event.getParams());
        }
    }

    @Override
    public void updateAccountId(String accountId) {
        KStatAgent.debugLog("updateAccountId: " + accountId);
    }

    /**
     * Used by KStatAgent in any process: each call crosses to the KStatProvider of the main
     * process through AcrossProtocol. Calls before init have no context and are dropped.
     */
    public static class Proxy {

        /**
         * Holds the Application passed to init, not an activity.
         */
        private Context context;

        public void init(Application application, InitAppParams appParams) {
            context = application;
            KStatProvider.initSdkInMainProcess(application, appParams);
        }

        private void call(String method, KStatEvent event) {
            if (context == null) {
                return;
            }
            // The second argument is null for every event method; the event travels only as the
            // bundle from event2Bundle, and the method constant tells the receiving side which
            // master call to make.
            AcrossProtocol.call(context, method, null, AcrossProtocol.event2Bundle(event));
        }

        public void customizeAppActive() {
            // customizeAppActive carries no event, so a null event is handed to call().
            call(AcrossProtocol.Constants.METHOD_CUSTOMIZE_APP_ACTIVE, null);
        }

        public void eventAppExit(KStatEvent event) {
            call(AcrossProtocol.Constants.METHOD_EVENT_APP_EXIT, event);
        }

        public void eventNormal(KStatEvent event) {
            call(AcrossProtocol.Constants.METHOD_EVENT_NORMAL, event);
        }

        /**
         * Example: eventNormal("x", "1", null) builds event x with value "1", hands null to the
         * builder as ext_value, and sends it like any other normal event.
         */
        public void eventNormal(String name, String value, String extValue) {
            eventNormal(KStatEvent.newBuilder().setName(name)
                    .setParams("value", value)
                    .setParams("ext_value", extValue)
                    .build());
        }

        public void eventNormalSimple(String name) {
            eventNormal(new KStatEvent(name, null));
        }

        public void eventOnPause(KStatEvent event) {
            call(AcrossProtocol.Constants.METHOD_EVENT_ON_PAUSE, event);
        }

        public void eventOnResume(KStatEvent event) {
            call(AcrossProtocol.Constants.METHOD_EVENT_ON_RESUME, event);
        }

        public void eventOpenResult(KStatEvent event) {
            call(AcrossProtocol.Constants.METHOD_EVENT_ON_OPEN_RESULT, event);
        }

        public void eventRuntimeException(KStatEvent event) {
            call(AcrossProtocol.Constants.METHOD_EVENT_RUNTIME_EXCEPTION, event);
        }

        public void updateAccountId(String accountId) {
            // The account id travels as a string bundle, not an event bundle, so this method
            // repeats the context guard instead of using call().
            if (context == null) {
                return;
            }
            AcrossProtocol.call(context, AcrossProtocol.Constants.METHOD_EVENT_UPDATE_ACCOUNT_ID, null,
                    AcrossProtocol.string2Bundle(accountId));
        }
    }
}
