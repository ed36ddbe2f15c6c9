// Stand-in for the document engine plugin's build information, which the plugin manager reads
// by name from the plugin's class loader to report the plugin version.
package cn.norvavio.moffice.common;

public final class BuildConfig {
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0-stub";
}
