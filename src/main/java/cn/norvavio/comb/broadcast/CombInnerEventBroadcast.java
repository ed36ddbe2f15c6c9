/*
 * Android broadcast receiver that registers itself through ReceiverRegistrar for one
 * project-request action when it is built with a callback. On delivery it reads the project id
 * extra from the intent.
 */
package cn.norvavio.comb.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.norvavio.comb.a.CombInnerEvent;
import cn.norvavio.comb.b.a.DataManager;

public class CombInnerEventBroadcast extends BroadcastReceiver {
    private Context context;
    private DataManager dataManager;
    private CombInnerEvent.Callback callback;

    @SuppressLint("ContextDangerousMethodDetector")
    public CombInnerEventBroadcast(Context c, DataManager d, CombInnerEvent.Callback cb) {
        context = c;
        dataManager = d;
        callback = cb;

        // Registration depends on a non-null callback, so a receiver built with null is not
        // registered here.
        if (callback != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.norvavio.moffice.comb_core_filter_map_request");
            ReceiverRegistrar.register(context, this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same callback check guards delivery, and a missing project id reads as -1.
        if (callback == null || intent == null) return;

        intent.getIntExtra("KEY_PROJECT_ID", -1);
    }
}
