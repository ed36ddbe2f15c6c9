package cn.norvavio.moffice.open.sdk.interf;

import android.content.Context;

/**
 * Verifies the SDK caller's app key before a document is loaded.
 */
public interface IPublicSignature {

    /**
     * Reports the result to the callback; a pending check started here is dropped by destroy().
     */
    void sign(Context context, String appKey, Callback<Void> callback);

    void destroy();
}
