/*
 * Receives statistics callbacks (edit, event, exit, file open and its result, pause, resume,
 * runtime exception) and by default only writes each call and its map through KStatAgent.debugLog,
 * which prints only when debug logging is on. Subclasses override the calls they need, and an
 * instance is installed with KStatAgent.setStatProxy.
 */
package cn.norvavio.moffice.common.statistics;

import java.util.HashMap;
import java.util.Map;

/**
 * 基类接收器
 * 外部继承重写业务逻辑
 */
public class BaseStatProxyHandler {

    /**
     * Every method here calls toString on its map, so callers must pass a non-null map.
     */
    public void edit(HashMap<String, String> map) {
        KStatAgent.debugLog("StatProxy edit(" + map.toString() + ")!");
    }

    public void event(String key, Map<String, String> map) {
        KStatAgent.debugLog("StatProxy event(" + key + ", " + map.toString() + ")!");
    }

    public void event(HashMap<String, String> map) {
        KStatAgent.debugLog("StatProxy event(" + map.toString() + ")!");
    }

    public void exit(HashMap<String, String> map) {
        KStatAgent.debugLog("StatProxy exit(" + map.toString() + ")!");
    }

    public void openFile(HashMap<String, String> map) {
        KStatAgent.debugLog("StatProxy openFile(" + map.toString() + ")!");
    }

    public void openResult(HashMap<String, String> map) {
        KStatAgent.debugLog("StatProxy openResult(" + map.toString() + ")!");
    }

    public void pause(HashMap<String, String> map) {
        KStatAgent.debugLog("StatProxy pause(" + map.toString() + ")!");
    }

    public void resume(HashMap<String, String> map) {
        KStatAgent.debugLog("StatProxy resume(" + map.toString() + ")!");
    }

    public void runTimeException(HashMap<String, String> map) {
        KStatAgent.debugLog("StatProxy runTimeException(" + map.toString() + ")!");
    }
}
