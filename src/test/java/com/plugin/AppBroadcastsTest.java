/*
 * Checks that the exit action sent through AppBroadcasts reaches an ExitAppReceiver registered on
 * a set-up activity. The test asserts the activity is not finishing before the broadcast and is
 * finishing after it.
 */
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
public class AppBroadcastsTest {

    /** An ExitAppReceiver registered through AppBroadcasts finishes its activity when AppBroadcasts sends the exit action. */
    @Test
    public void exitBroadcastSentThroughAppBroadcastsReachesReceiverRegisteredThroughAppBroadcasts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ExitAppReceiver().register(activity);
        assertFalse(activity.isFinishing());

        AppBroadcasts.sendBroadcast(activity.getApplicationContext(), new Intent(ExitAppReceiver.ACTION_EXIT_APP));
        // The main looper is idled because the broadcast is delivered through it; without this,
        // isFinishing is still false at the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }
}
