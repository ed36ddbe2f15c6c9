/*
 * Builds a text view showing the joint-debug time from CustomAppConfig, formatted into a string
 * resource, and returns null when that time is null or empty.
 */
package cn.norvavio.moffice.plugin.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.norvavio.moffice.open.sdk.WPSView;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;

/**
 * Marks the document with the joint-debug build time when the settings name one.
 */
public class WPSBuildJointDebugHandler implements WPSView.JointDebugHandler {

    @Override
    public View createJointDebugView(Context context) {
        String jointTime = CustomAppConfig.getDebugJointTime();
        if (TextUtils.isEmpty(jointTime)) {
            return null;
        }
        // Inflated with no parent, so the root's layout parameters are dropped; the layout's root
        // must be a TextView or this cast throws.
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.wps_lite_joint_debug_view, null);
        view.setText(context.getString(R.string.wps_lite_joint_debug, jointTime));
        return view;
    }
}
