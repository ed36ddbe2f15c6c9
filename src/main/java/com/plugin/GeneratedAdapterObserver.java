/*
 * Lifecycle observer that passes each lifecycle event on to an array of generated adapters, in two
 * passes over the whole array.
 */
package com.plugin;

import androidx.annotation.NonNull;
import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * An {@link LifecycleEventObserver} which combines generated
 * {@link GeneratedAdapter}s, calling their methods in the right order.
 */
public final class GeneratedAdapterObserver implements LifecycleEventObserver {

    private final GeneratedAdapter[] adapters;

    public GeneratedAdapterObserver(GeneratedAdapter[] adapters) {
        this.adapters = adapters;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        // One logger is created per event and shared by every adapter in both passes.
        MethodCallsLogger logger = new MethodCallsLogger();
        for (GeneratedAdapter adapter : adapters) {
            adapter.callMethods(owner, event, false, logger);
        }
        // The second pass calls every adapter again with the flag set to true, so all false-flag
        // calls finish before any true-flag call begins.
        for (GeneratedAdapter adapter : adapters) {
            adapter.callMethods(owner, event, true, logger);
        }
    }
}
