/*
 * Dispatches lifecycle events to a target object using callback info looked up by reflection for
 * the target's class. Each event runs the handlers stored for that event, then those stored for
 * ON_ANY, and passes the actual event to both.
 */
package com.plugin;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

@Deprecated
public final class ReflectiveLifecycleObserver implements LifecycleEventObserver {
    private final Object target;
    private final LifecycleReflection.CallbackInfo callbackInfo;

    public ReflectiveLifecycleObserver(Object target) {
        this.target = target;
        // Looked up once per observer from the runtime class, so later events reuse it.
        this.callbackInfo = LifecycleReflection.CallbackInfo.forClass(target.getClass());
    }

    @Override
    public final void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        // Handlers registered for the specific event, then those registered for ON_ANY
        LifecycleReflection.CallbackInfo.invokeHandlers(callbackInfo.handlersByEvent.get(event), lifecycleOwner, event, target);
        LifecycleReflection.CallbackInfo.invokeHandlers(callbackInfo.handlersByEvent.get(Lifecycle.Event.ON_ANY), lifecycleOwner, event, target);
    }
}
