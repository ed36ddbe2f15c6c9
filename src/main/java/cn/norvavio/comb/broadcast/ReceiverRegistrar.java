package cn.norvavio.comb.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import cn.norvavio.moffice.util.SystemUtil;

/**
 * Registers the comb receivers for their filters, not exported.
 */
class ReceiverRegistrar {
    static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        SystemUtil.registerReceiver(context, receiver, filter);
    }
}
