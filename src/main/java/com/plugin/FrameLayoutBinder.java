/*
 * Binds a FrameLayout using only the base view binding.
 */
package com.plugin;

import android.widget.FrameLayout;

import cn.norvavio.moffice.common.klayout.attribute.FrameLayoutAttribute;

public final class FrameLayoutBinder extends BaseViewBinder<FrameLayout, FrameLayoutAttribute> {

    @Override
    public final void apply() {
        super.apply();
    }

}
