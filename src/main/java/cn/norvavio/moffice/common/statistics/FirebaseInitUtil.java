/*
 * Sets up the default Firebase app once per process, reusing one that already exists or creating
 * it from the app's resource options. It then turns Analytics and Crashlytics collection on or off
 * according to UserSecretManager's record of whether the user agreed.
 */
package cn.norvavio.moffice.common.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import cn.norvavio.moffice.plugin.flavor.secret.UserSecretManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class FirebaseInitUtil {
    public static final String TAG = "FirebaseInitUtil";

    /**
     * Cached default app; once it is set, init returns early.
     */
    private static volatile FirebaseApp defaultFirebaseApp;

    public static synchronized void init(Context context) {
        initDefaultFirebaseApp(context);
    }

    @SuppressLint("VisibleForTests")
    private static void initDefaultFirebaseApp(Context context) {
        // After the first success the collection flags are not applied again here, so a later
        // change in agreement is not picked up by this method.
        if (defaultFirebaseApp != null) {
            Log.i(TAG, "default firebase app already init");
            return;
        }
        try {
            List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
            for (FirebaseApp app : firebaseApps) {
                if (app.isDefaultApp()) {
                    defaultFirebaseApp = app;
                    break;
                }
            }
            if (defaultFirebaseApp == null) {
                Log.i(TAG, "init default firebase");
                FirebaseOptions options = FirebaseOptions.fromResource(context);
                defaultFirebaseApp = FirebaseApp.initializeApp(context, options);
            }
            boolean agree = UserSecretManager.isUserSecretAgreed(context);
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(agree);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(agree);
        } catch (Exception e) {
            Log.e(TAG, "failed to init default firebase app", e);
        }
    }
}
