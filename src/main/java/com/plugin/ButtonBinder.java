/*
 * Extends the text-view binder for Buttons: after the inherited binding it applies an optional
 * enabled state, and it replaces the inherited applyGravity with one that reads gravity from
 * ButtonAttribute.
 */
package com.plugin;

import android.widget.Button;

import cn.norvavio.moffice.common.klayout.attribute.ButtonAttribute;

public class ButtonBinder<T extends Button, M extends ButtonAttribute> extends TextViewBinder<T, M> {

    @Override
    public void apply() {
        super.apply();

        Boolean enable = ((ButtonAttribute) attribute).getEnable();
        // A null value leaves the enabled state untouched.
        if (enable != null) {
            getView().setEnabled(enable);
        }
    }

    @Override
    protected final void applyGravity() {
        int gravity = ((ButtonAttribute) attribute).getGravity();
        // A gravity of 0 counts as unset.
        if (gravity != 0) {
            getView().setGravity(gravity);
        }
    }
}
