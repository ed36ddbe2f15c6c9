/*
 * Binds a ScrollView by running the base view binding and then reapplying scroll-bar visibility
 * and scroll-bar style from ScrollViewAttribute. Because these steps run after super.apply(), they
 * override whatever the base binding set for the same properties.
 */
package com.plugin;

import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import cn.norvavio.moffice.common.klayout.attribute.ScrollViewAttribute;

public final class ScrollViewBinder<T extends ScrollView, M extends ScrollViewAttribute> extends BaseViewBinder<T, M> {

    @Override
    public final void apply() {
        super.apply();

        String scrollbars = ((ScrollViewAttribute) attribute).getScrollbars();
        if (scrollbars != null) {
            // Only "none", "vertical" or "horizontal", in any case, is acted on here; any other
            // non-null value, including "null", leaves the bars as the base binding left them.
            if (scrollbars.equalsIgnoreCase("none")) {
                getView().setVerticalScrollBarEnabled(false);
                getView().setHorizontalScrollBarEnabled(false);
            } else if (scrollbars.equalsIgnoreCase("vertical")) {
                getView().setHorizontalScrollBarEnabled(false);
                getView().setVerticalScrollBarEnabled(true);
            } else if (scrollbars.equalsIgnoreCase("horizontal")) {
                getView().setVerticalScrollBarEnabled(false);
                getView().setHorizontalScrollBarEnabled(true);
            }
        }

        String scrollbarStyle = ((ScrollViewAttribute) attribute).getScrollbarStyle();
        // An empty or null style returns at once. This is the last step of the method, so the
        // early return skips only the style.
        if (TextUtils.isEmpty(scrollbarStyle)) {
            return;
        }

        if (scrollbarStyle.equalsIgnoreCase("insideInset")) {
            getView().setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        } else if (scrollbarStyle.equalsIgnoreCase("insideOverlay")) {
            getView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        } else if (scrollbarStyle.equalsIgnoreCase("outsideOverlay")) {
            getView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        } else if (scrollbarStyle.equalsIgnoreCase("outsideInset")) {
            getView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        }
    }

}
