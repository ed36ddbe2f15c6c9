package com.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.norvavio.moffice.plugin.app.exit.ExitAppReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XzTest {

    /** An ExitAppReceiver registered through Xz finishes its activity when Xz sends the exit action. */
    @Test
    public void exitBroadcastSentThroughXzReachesReceiverRegisteredThroughXz() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ExitAppReceiver().register(activity);
        assertFalse(activity.isFinishing());

        Xz.a(activity.getApplicationContext(), new Intent(ExitAppReceiver.ACTION_EXIT_APP));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }
}
