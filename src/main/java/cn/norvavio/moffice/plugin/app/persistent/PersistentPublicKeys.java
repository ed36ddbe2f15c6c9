package cn.norvavio.moffice.plugin.app.persistent;

/**
 * Keys of the flags kept with IPersistent.putBoolean.
 */
public class PersistentPublicKeys {

    /**
     * Set once a document was handed over to the full office app.
     */
    public static final String KEY_TRANSSION_OPEN_WPS = "key_transsion_open_wps";
}
