/*
 * Broadcast receiver for data-change notifications. When given a callback it registers for the
 * data-change action via ReceiverRegistrar, and on each matching intent it reads the project id,
 * project version and file index extras.
 */
package cn.norvavio.comb.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.norvavio.comb.b.b.DataChange;

public class DataChangeBroadcast extends BroadcastReceiver {
    private Context context;
    private DataChange.Callback callback;

    @SuppressLint("ContextDangerousMethodDetector")
    public DataChangeBroadcast(Context c, DataChange.Callback cb) {
        context = c;
        callback = cb;

        // A null callback skips registration, and onReceive also returns at once, so the receiver
        // does nothing.
        if (callback != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.norvavio.moffice.comb_data_change");
            ReceiverRegistrar.register(context, this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null || intent == null) return;

        // Each extra falls back to -1 when it is absent.
        intent.getIntExtra("KEY_PROJECT_ID", -1);
        intent.getIntExtra("KEY_PROJECT_VERSION", -1);
        intent.getIntExtra("KEY_FILE_INDEX", -1);
    }
}
