/*
 * Forwards each configuration change it receives to one optional listener, after the superclass
 * has handled it, and defines the listener type that its LinearLayout counterpart reuses.
 */
package cn.norvavio.moffice.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that passes its configuration changes, such as a switch to night mode, to a
 * listener.
 */
public class ExposeConfigChangeFrameLayout extends FrameLayout {
    private OnConfigurationChangedListener listener;

    public ExposeConfigChangeFrameLayout(Context context) {
        super(context);
    }

    public ExposeConfigChangeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The superclass handles the change before the listener is told.
        super.onConfigurationChanged(newConfig);
        if (listener != null) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    public void setOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        // Holds one listener only: a new one replaces the last, and null stops forwarding.
        this.listener = listener;
    }

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration configuration);
    }
}
