/*
 * Declares what a statistics master must take: an init with the application and its parameters,
 * app activation, each event kind as its own method, and the account id; KingsoftDWStatMaster
 * implements it.
 */
package cn.norvavio.moffice.common.statistics.core;

import android.app.Application;

import cn.norvavio.moffice.common.statistics.InitAppParams;
import cn.norvavio.moffice.common.statistics.KStatEvent;

/**
 * The statistics master that KStatProvider forwards each call to.
 */
public interface IStatisticsMaster {
    void init(Application app, InitAppParams appParams);

    void customizeAppActive();

    void eventAppExit(KStatEvent event);

    void eventNormal(KStatEvent event);

    /**
     * Takes only a name; the implementation shown wraps it in an event with null parameters.
     */
    void eventNormalSimple(String name);

    void eventOnPause(KStatEvent event);

    void eventOnResume(KStatEvent event);

    void eventOpenResult(KStatEvent event);

    void eventRuntimeException(KStatEvent event);

    void updateAccountId(String accountId);
}
