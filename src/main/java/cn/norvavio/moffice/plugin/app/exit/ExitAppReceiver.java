/*
 * Closes a document activity when an exit broadcast arrives. register stores the activity and
 * subscribes this receiver to ACTION_EXIT_APP through AppBroadcasts. onReceive then unregisters
 * the receiver and finishes the stored activity, removing its task as well, so register must run
 * before a broadcast can be handled.
 */
package cn.norvavio.moffice.plugin.app.exit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.norvavio.moffice.util.CommonLogger;

import com.plugin.AppBroadcasts;

public class ExitAppReceiver extends BroadcastReceiver {
    public static final String TAG = "ExitAppReceiver";
    public static final String ACTION_EXIT_APP = "cn.norvavio.moffice.ACTION_EXIT_APP";
    private Activity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        CommonLogger.i(TAG, "receive action: " + action);
        // Any non-null action is acted on; the action string is not compared with ACTION_EXIT_APP
        // here.
        if (action == null) {
            return;
        }
        // The receiver is detached before the activity is finished, so a second exit broadcast is
        // not delivered to an activity that is going away.
        unregister();
        try {
            CommonLogger.i(TAG, "finish activity: " + activity);
            activity.finishAndRemoveTask();
        } catch (Exception e) {
            CommonLogger.e(TAG, "error finish activity", e);
        }
    }

    public void register(Activity activity) {
        CommonLogger.i(TAG, "register receiver activity: " + activity);
        this.activity = activity;
        try {
            AppBroadcasts.registerReceiver(activity, this, ACTION_EXIT_APP);
        } catch (Exception e) {
            CommonLogger.e(TAG, "error register receiver", e);
        }
    }

    public void unregister() {
        CommonLogger.i(TAG, "unregister receiver: " + activity);
        try {
            // Any exception is ignored, so a second call, for example after onReceive has already
            // unregistered, has no further effect.
            activity.unregisterReceiver(this);
        } catch (Exception e) {

        }
    }
}
