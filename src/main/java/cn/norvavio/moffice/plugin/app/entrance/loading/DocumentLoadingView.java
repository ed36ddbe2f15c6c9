package cn.norvavio.moffice.plugin.app.entrance.loading;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner filling the activity while a document is copied from its stream.
 */
public class DocumentLoadingView extends FrameLayout {
    private final Activity mActivity;

    public DocumentLoadingView(Activity activity) {
        super(activity);
        mActivity = activity;
        addView(new ProgressBar(activity), new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void onLoadingStarted() {
        // Shown as the activity's content the first time; later loads only make it visible again.
        if (getParent() == null) {
            mActivity.setContentView(this);
        }
        setVisibility(VISIBLE);
    }

    public void onLoadingFinished(boolean success) {
        setVisibility(GONE);
    }
}
