package com.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.norvavio.moffice.util.SystemUtil;

/**
 * Broadcasts within this app: receivers are registered not exported, which still lets the app's
 * other processes reach them, and broadcasts are sent to this package only.
 */
public final class AppBroadcasts {
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        SystemUtil.registerReceiver(context, receiver, new IntentFilter(action));
    }

    public static void sendBroadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
