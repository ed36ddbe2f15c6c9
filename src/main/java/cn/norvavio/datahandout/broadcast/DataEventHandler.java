package cn.norvavio.datahandout.broadcast;

/**
 * The handler that DataEventBroadcast is given.
 */
public interface DataEventHandler {
}
