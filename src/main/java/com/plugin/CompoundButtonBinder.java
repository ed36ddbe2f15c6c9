/*
 * Extends the button binder for CompoundButtons: after the button and text binding, it applies the
 * optional checked state and the optional button drawable, skipping each one when it is null.
 */
package com.plugin;

import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

import cn.norvavio.moffice.common.klayout.attribute.CompoundButtonAttribute;

public class CompoundButtonBinder<T extends CompoundButton, M extends CompoundButtonAttribute> extends ButtonBinder<T, M> {

    @Override
    public void apply() {
        super.apply();

        Boolean checked = ((CompoundButtonAttribute) attribute).getChecked();
        if (checked != null) {
            // Setting the checked state here can fire any checked-change listener already attached
            // to the view.
            getView().setChecked(checked);
        }

        Drawable buttonDrawable = ((CompoundButtonAttribute) attribute).getButtonDrawable();
        if (buttonDrawable != null) {
            getView().setButtonDrawable(buttonDrawable);
        }
    }
}
