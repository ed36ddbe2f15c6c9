package cn.norvavio.moffice.plugin.app.helper;

/**
 * A running process of this app: its pid and name.
 */
public class ProcessInfo {
    public int id;
    public String name;
}
