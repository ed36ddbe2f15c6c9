/*
 * Extends the base binder for ImageViews: after the shared view binding it sets the image source,
 * adjustViewBounds, scale type and maximum size. Every value except the source is skipped when
 * null.
 */
package com.plugin;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.norvavio.moffice.common.klayout.attribute.ImageViewAttribute;
import cn.norvavio.moffice.common.klayout.util.InflaterHelper;

public class ImageViewBinder<T extends ImageView, M extends ImageViewAttribute> extends BaseViewBinder<T, M> {

    @Override
    public void apply() {
        super.apply();

        Drawable src = ((ImageViewAttribute) attribute).getSrc();
        // With the effect flag set, InflaterHelper applies the source even when it is null,
        // matching how the base class handles the background; without the flag a null source keeps
        // the current image.
        if (((ImageViewAttribute) attribute).isEffect()) {
            InflaterHelper.setImageDrawableWithRipple(getView(), src);
        } else {
            if (src != null) {
                getView().setImageDrawable(src);
            }
        }

        Boolean adjustViewBounds = ((ImageViewAttribute) attribute).isAdjustViewBounds();
        if (adjustViewBounds != null) {
            getView().setAdjustViewBounds(adjustViewBounds);
        }

        ImageView.ScaleType scaleType = ((ImageViewAttribute) attribute).getScaleType();
        if (scaleType != null) {
            getView().setScaleType(scaleType);
        }

        Integer maxWidth = ((ImageViewAttribute) attribute).getMaxWidth();
        if (maxWidth != null) {
            // Max width and height take effect only when adjustViewBounds is true on the view.
            getView().setMaxWidth(maxWidth);
        }

        Integer maxHeight = ((ImageViewAttribute) attribute).getMaxHeight();
        if (maxHeight != null) {
            getView().setMaxHeight(maxHeight);
        }

    }

}
