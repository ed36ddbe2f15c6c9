/*
 * Clock reading System.currentTimeMillis, wall time that moves when the system clock is changed.
 */
package com.plugin;

public final class WallClock implements Clock {
    @Override
    public final long now() {
        return System.currentTimeMillis();
    }
}
