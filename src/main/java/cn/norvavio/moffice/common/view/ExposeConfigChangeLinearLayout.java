/*
 * Gives a LinearLayout the same forwarding as the frame variant: each configuration change goes
 * first to the superclass, then to the listener if one is set.
 */
package cn.norvavio.moffice.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that passes its configuration changes to the same listener type as
 * {@link ExposeConfigChangeFrameLayout}.
 */
public class ExposeConfigChangeLinearLayout extends LinearLayout {
    /**
     * Typed by the nested interface of ExposeConfigChangeFrameLayout, so one listener object can
     * serve both layouts.
     */
    private ExposeConfigChangeFrameLayout.OnConfigurationChangedListener listener;

    public ExposeConfigChangeLinearLayout(Context context) {
        super(context);
    }

    public ExposeConfigChangeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (listener != null) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    public void setOnConfigurationChangedListener(ExposeConfigChangeFrameLayout.OnConfigurationChangedListener listener) {
        // Replaces any earlier listener; passing null turns forwarding off.
        this.listener = listener;
    }
}
