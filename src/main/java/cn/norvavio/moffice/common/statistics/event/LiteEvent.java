package cn.norvavio.moffice.common.statistics.event;

import cn.norvavio.moffice.common.statistics.KStatEvent;

/**
 * An event of the lite app, handed to the interceptor and, unless it handles it, converted with
 * toKStatEvent() and sent through KStatAgent.
 */
public interface LiteEvent {
    String eventName();

    KStatEvent toKStatEvent();
}
