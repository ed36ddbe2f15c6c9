/*
 * Restarts the app by setting an alarm that opens its launch activity and then killing the current
 * process.
 */
package cn.norvavio.moffice.plugin.app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class RestartAppTool {

    /**
     * Schedules the launcher activity delayMillis from now, then ends this process.
     */
    public static void restartAPP(Context context, long delayMillis) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch intent nothing is scheduled, yet the process is still killed below.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_CANCEL_CURRENT drops an earlier pending intent with the same request code 0, so
            // only this intent fires.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntent);
        }
        Process.killProcess(Process.myPid());
    }
}
