/*
 * Binds a RadioGroup through the LinearLayout binding, with no steps of its own.
 */
package com.plugin;

import android.widget.RadioGroup;

import cn.norvavio.moffice.common.klayout.attribute.RadioGroupAttribute;

public final class RadioGroupBinder<T extends RadioGroup, M extends RadioGroupAttribute> extends LinearLayoutBinder<T, M> {

    @Override
    public final void apply() {
        super.apply();
    }

}
