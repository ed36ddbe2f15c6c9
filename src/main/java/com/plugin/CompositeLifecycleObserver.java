/*
 * Adapts a DefaultLifecycleObserver to the LifecycleEventObserver interface. Each event is routed
 * to the matching callback on the wrapped observer, then handed unchanged to nextObserver when one
 * was given. The wrapped callback always runs before nextObserver, and both receive the same
 * owner.
 */
package com.plugin;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Maps each lifecycle event to the matching DefaultLifecycleObserver method, then passes the same
 * event to an optional second observer.
 */
public final class CompositeLifecycleObserver implements LifecycleEventObserver {
    private final DefaultLifecycleObserver wrapped;
    private final LifecycleEventObserver nextObserver;

    public CompositeLifecycleObserver(DefaultLifecycleObserver wrapped, LifecycleEventObserver nextObserver) {
        this.wrapped = wrapped;
        this.nextObserver = nextObserver;
    }

    @Override
    public final void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                wrapped.onCreate(lifecycleOwner);
                break;
            case ON_START:
                wrapped.onStart(lifecycleOwner);
                break;
            case ON_RESUME:
                wrapped.onResume(lifecycleOwner);
                break;
            case ON_PAUSE:
                wrapped.onPause(lifecycleOwner);
                break;
            case ON_STOP:
                wrapped.onStop(lifecycleOwner);
                break;
            case ON_DESTROY:
                wrapped.onDestroy(lifecycleOwner);
                break;
            // ON_ANY throws before nextObserver is reached, so neither observer sees it.
            case ON_ANY:
                throw new IllegalArgumentException("ON_ANY must not been send by anybody");
            default:
                break;
        }
        // A null nextObserver is allowed and ends dispatch after the wrapped callback; otherwise
        // it sees every event the switch let through, including ones with no case.
        if (nextObserver != null) {
            nextObserver.onStateChanged(lifecycleOwner, event);
        }
    }
}
