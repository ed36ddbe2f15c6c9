/*
 * Binds a ListView by applying an optional divider, list selector, divider height and cache color
 * hint after the base view binding, skipping any of them that is null.
 */
package com.plugin;

import android.graphics.drawable.Drawable;
import android.widget.ListView;

import cn.norvavio.moffice.common.klayout.attribute.ListViewAttribute;

public final class ListViewBinder<T extends ListView, M extends ListViewAttribute> extends BaseViewBinder<T, M> {

    @Override
    public final void apply() {
        super.apply();

        Drawable divider = ((ListViewAttribute) attribute).getDivider();
        if (divider != null) {
            getView().setDivider(divider);
        }

        Drawable selector = ((ListViewAttribute) attribute).getListSelector();
        if (selector != null) {
            getView().setSelector(selector);
        }

        // Must come after setDivider, because ListView.setDivider resets the divider height to the
        // drawable's intrinsic height, which would override an explicit value set earlier.
        Integer dividerHeight = ((ListViewAttribute) attribute).getDividerHeight();
        if (dividerHeight != null) {
            getView().setDividerHeight(dividerHeight);
        }

        Integer cacheColorHint = ((ListViewAttribute) attribute).getCacheColorHint();
        if (cacheColorHint != null) {
            getView().setCacheColorHint(cacheColorHint);
        }

    }

}
