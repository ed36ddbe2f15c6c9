/*
 * Adds a top offset to a view's padding. It also grows the positive fixed height of the view and
 * of every ancestor by the same amount, so the padded content is not squeezed. When
 * MiuiUtil.isPSupport() is true, the last applied offset is stored in a view tag and subtracted on
 * the next call, so calls replace each other instead of stacking.
 */
package cn.norvavio.moffice.util;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewTool {
    /**
     * Tag key under which the last applied offset is stored.
     */
    private final static int PADDING_TAG = 2112639493;

    public static void addPaddingTop(View view, int offset) {
        if(view == null) {
            return;
        }
        // Note: check this, so don't worry to keep left and right
        if(view.getPaddingTop() == offset) {
            return;
        }

        // OPPO ROM: skip when the padding already equals offset plus a fixed 10dp
        if(isSpecialIntercept(view, offset)) {
            return;
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(lp == null) {
            return;
        }

        // Example with tagging on: padding 8, a first call with 60 gives padding 68 and tag 60. A
        // later call with 72 uses delta 72 - 60 = 12, giving padding 80.
        int recentPadding = 0;
        // add offset with remove current offset
        if(MiuiUtil.isPSupport()) {
            try {
                Object tag = view.getTag(PADDING_TAG);
                if (tag != null) {
                    recentPadding = (int) tag;
                }
                view.setTag(PADDING_TAG, offset);
            } catch (Exception e) {

            }
        }

        // Only positive fixed heights grow; MATCH_PARENT, WRAP_CONTENT and 0 are left alone.
        if(lp.height > 0) {
            lp.height += offset - recentPadding;
            view.setLayoutParams(lp);
        }

        // find parent who set height to couple with layout adjustment.
        ViewParent parent = view.getParent();
        // Non-View parents, such as the window's root parent, are skipped but the walk continues
        // up to the top.
        while(parent != null) {
            if(parent instanceof View) {
                View v = (View)parent;
                lp = v.getLayoutParams();
                if(lp != null && lp.height > 0) {
                    lp.height += offset - recentPadding;
                    v.setLayoutParams(lp);
                }
            }
            parent = parent.getParent();
        }

        int paddingTop = view.getPaddingTop();
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        // From API 17 on, relative padding keeps start and end intact for right-to-left layouts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setPaddingRelative(view.getPaddingStart(), paddingTop + offset - recentPadding,
                    view.getPaddingEnd(), paddingBottom);
        } else {
            view.setPadding(paddingLeft, paddingTop + offset - recentPadding, paddingRight, paddingBottom);
        }
    }

    /**
     * When the DeviceUtil ROM check is true, a top padding equal to offset plus 10dp, converted
     * with DisplayUtil.dip2px, counts as already applied.
     */
    private static boolean isSpecialIntercept(View v, int offset) {
        if(DeviceUtil.isOPPORom()) {
            int extraPadding = DisplayUtil.dip2px(v.getContext(), 10.0f);
            if (v.getPaddingTop() == offset + extraPadding) {
                return true;
            }
        }

        return false;
    }
}
