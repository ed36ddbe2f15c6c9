package cn.norvavio.moffice.plugin.app.persistent;

/**
 * A store of small values that outlive the process.
 */
public interface IPersistent {

    /**
     * The JSON text stored under key in the named file, or null.
     */
    String getModelFromJsonString(String fileName, String key);

    void putModelToJsonString(String fileName, String key, String json);

    /**
     * Stores a flag among the public keys (PersistentPublicKeys).
     */
    void putBoolean(String key, boolean value);
}
