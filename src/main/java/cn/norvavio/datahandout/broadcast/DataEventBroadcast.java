/*
 * Receives data-handout broadcasts. The constructor registers the receiver for one action,
 * restricted to senders holding the app's package-scoped broadcast permission. onReceive pulls an
 * event type and a Parcelable payload from each intent, logs both, and builds a DataEvent when
 * both are present.
 */
package cn.norvavio.datahandout.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import cn.norvavio.datahandout.a.DataEvent;
import cn.norvavio.datahandout.b.DataHandoutLog;

public class DataEventBroadcast extends BroadcastReceiver {
    private Context context;
    private DataEventHandler handler;

    @SuppressLint("ContextDangerousMethodDetector")
    public DataEventBroadcast(Context ctx, DataEventHandler h) {
        context = ctx;

        // Registration needs both a non-null handler and a non-null context. Any Throwable from
        // registerReceiver is caught and ignored, so construction still completes and logs.
        if(h != null) {
            handler = h;

            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.norvavio.datahandout.data");
            if(context != null) {
                try {
                    // The permission name is built from the package, so for a package named x.y
                    // senders must hold x.y.permission.BROADCAST.
                    context.registerReceiver(this, filter, context.getPackageName() + ".permission.BROADCAST", null);
                } catch (Throwable ignored) {
                }
            }
        }
        DataHandoutLog.log("create DataEventBroadcast");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        DataHandoutLog.log("DataEventBroadcast onReceive");
        if (handler == null || intent == null) return;

        int eventType = intent.getIntExtra("KEY_EVENT_TYPE", -1);
        Parcelable eventData = intent.getParcelableExtra("KEY_EVENT_DATA");
        DataHandoutLog.log("DataEventBroadcast onReceive type:" + eventType + " data:" + eventData);
        // -1 is the missing-type sentinel, so a type of -1 or a null payload produces no
        // DataEvent.
        if(eventType != -1 && eventData != null) {
            new DataEvent<>(eventType, eventData);
        }
    }
}
