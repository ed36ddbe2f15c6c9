/*
 * Binds an ImageButton with exactly the image-view binding, adding nothing of its own.
 */
package com.plugin;

import android.widget.ImageButton;

import cn.norvavio.moffice.common.klayout.attribute.ImageButtonAttribute;

public final class ImageButtonBinder extends ImageViewBinder<ImageButton, ImageButtonAttribute> {

    @Override
    public final void apply() {
        super.apply();
    }

}
