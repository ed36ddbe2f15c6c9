/*
 * Binds a RelativeLayout by applying its gravity for children after the base view binding; a
 * gravity of 0 counts as unset.
 */
package com.plugin;

import android.widget.RelativeLayout;

import cn.norvavio.moffice.common.klayout.attribute.RelativeLayoutAttribute;

public final class RelativeLayoutBinder<T extends RelativeLayout, M extends RelativeLayoutAttribute> extends BaseViewBinder<T, M> {

    @Override
    public final void apply() {
        super.apply();

        int gravity = ((RelativeLayoutAttribute) attribute).getGravity();
        if (gravity != 0) {
            getView().setGravity(gravity);
        }
    }
}
