package cn.norvavio.moffice.plugin.flavor.secret;

import android.content.Context;
import android.content.Intent;

import cn.norvavio.moffice.common.statistics.KStatAgent;
import cn.norvavio.moffice.common.statistics.UserAgreementReceiver;

import com.plugin.AppBroadcasts;

/**
 * Keeps the user's privacy consent in the preference that KStatAgent reads.
 */
public class UserSecretManager {

    public static boolean isUserSecretAgreed(Context context) {
        return context.getSharedPreferences(KStatAgent.SECRET_TIP_SP_NAME, Context.MODE_PRIVATE)
                .getBoolean(KStatAgent.SECRET_TIP_KEY_NAME, false);
    }

    /**
     * Stores the answer and tells the app's processes, so that collection is switched on or off.
     */
    public static void setUserSecretAgrees(Context context, boolean agree) {
        setUserSecretAgreesNoBroadcast(context, agree);
        AppBroadcasts.sendBroadcast(context, new Intent(agree ? UserAgreementReceiver.ACTION_USER_CONSENT_PRIVACY_POLICY
                : UserAgreementReceiver.ACTION_USER_REVOKE_PRIVACY_AGREEMENT));
    }

    public static void setUserSecretAgreesNoBroadcast(Context context, boolean agree) {
        context.getSharedPreferences(KStatAgent.SECRET_TIP_SP_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KStatAgent.SECRET_TIP_KEY_NAME, agree).apply();
    }
}
