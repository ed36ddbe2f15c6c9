/*
 * Acts only on ON_DESTROY. It uses reflection on InputMethodManager's private fields mServedView,
 * mNextServedView and mH to set mNextServedView to null when the view held in mServedView is no
 * longer attached to a window. The Field handles and the lookup state are static, so the lookup
 * runs at most once per process and every instance shares its outcome. A missing field, an access
 * failure, a null value or a still-attached view each end the work without changing anything.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.reflect.Field;

@RequiresApi(19)
public final class InputMethodLeakFixer implements LifecycleEventObserver {
    private Activity activity;
    // 0 = fields not looked up yet, 1 = fields available, 2 = lookup failed
    private static int state = 0;
    private static Field mServedViewField;
    private static Field mNextServedViewField;
    private static Field mHField;

    public InputMethodLeakFixer(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_DESTROY) {
            return;
        }
        if (InputMethodLeakFixer.state == 0) {
            try {
                // Set to failed before the lookups, so a NoSuchFieldException on any of the three
                // fields leaves state at 2 and no later call retries.
                InputMethodLeakFixer.state = 2;
                InputMethodLeakFixer.mServedViewField = InputMethodManager.class.getDeclaredField("mServedView");
                InputMethodLeakFixer.mServedViewField.setAccessible(true);
                InputMethodLeakFixer.mNextServedViewField = InputMethodManager.class.getDeclaredField("mNextServedView");
                InputMethodLeakFixer.mNextServedViewField.setAccessible(true);
                InputMethodLeakFixer.mHField = InputMethodManager.class.getDeclaredField("mH");
                InputMethodLeakFixer.mHField.setAccessible(true);
                InputMethodLeakFixer.state = 1;
            } catch (NoSuchFieldException ignored) {
            }
        }
        if (InputMethodLeakFixer.state == 1) {
            // The manager comes from the activity given to the constructor, not from
            // lifecycleOwner.
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            Object handler;
            try {
                handler = InputMethodLeakFixer.mHField.get(inputMethodManager);
                // With no object in mH there is nothing to lock on, so nothing is changed.
                if (handler == null) {
                    return;
                }
            } catch (IllegalAccessException ignored) {
                return;
            }
            // Holds the monitor of the object in mH while reading mServedView and clearing
            // mNextServedView, so other code that synchronizes on that object cannot run between
            // these two steps.
            synchronized (handler) {
                View view;
                try {
                    // A value that is not a View raises ClassCastException, which ends the work
                    // like an access failure.
                    view = (View) InputMethodLeakFixer.mServedViewField.get(inputMethodManager);
                } catch (IllegalAccessException ignored) {
                    return;
                } catch (ClassCastException ignored) {
                    return;
                }
                if (view == null) {
                    return;
                }
                // A view still attached to a window leaves mNextServedView untouched; only a
                // detached view leads to the clear below.
                if (view.isAttachedToWindow()) {
                    return;
                }
                try {
                    InputMethodLeakFixer.mNextServedViewField.set(inputMethodManager, null);
                } catch (IllegalAccessException ignored) {
                    return;
                }
            }
            // Called after the monitor is released, and only on the path where mNextServedView was
            // cleared; its boolean result is not used.
            inputMethodManager.isActive();
        }
    }
}
