/*
 * Binds an EditText on top of the text-view binder and then applies IME options and input type,
 * treating 0 as "not set" for each one.
 */
package com.plugin;

import android.widget.EditText;

import cn.norvavio.moffice.common.klayout.attribute.EditTextAttribute;

public final class EditTextBinder<T extends EditText, M extends EditTextAttribute> extends TextViewBinder<T, M> {

    @Override
    public final void apply() {
        super.apply();

        int imeOptions = ((EditTextAttribute) attribute).getImeOptions();
        if (imeOptions != 0) {
            getView().setImeOptions(imeOptions);
        }

        int inputType = ((EditTextAttribute) attribute).getInputType();
        if (inputType != 0) {
            // Runs after super.apply(), so this input type replaces any the view had when the
            // text-level binding finished.
            getView().setInputType(inputType);
        }
    }

}
