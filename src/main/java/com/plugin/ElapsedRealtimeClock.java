/*
 * Clock reading SystemClock.elapsedRealtime, the milliseconds since boot including deep sleep.
 */
package com.plugin;

import android.os.SystemClock;

public final class ElapsedRealtimeClock implements Clock {
    @Override
    public final long now() {
        return SystemClock.elapsedRealtime();
    }
}
