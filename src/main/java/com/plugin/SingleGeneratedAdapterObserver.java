/*
 * Forwards each lifecycle event to one GeneratedAdapter in two passes. The first, with onAny
 * false, is for handlers of that event; the second, with onAny true, is for ON_ANY handlers. No
 * MethodCallsLogger is passed either time.
 */
package com.plugin;

import androidx.annotation.NonNull;
import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class SingleGeneratedAdapterObserver implements LifecycleEventObserver {
    private final GeneratedAdapter adapter;

    public SingleGeneratedAdapterObserver(GeneratedAdapter generatedAdapter) {
        this.adapter = generatedAdapter;
    }

    @Override
    public final void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        adapter.callMethods(lifecycleOwner, event, false, null);
        adapter.callMethods(lifecycleOwner, event, true, null);
    }
}
