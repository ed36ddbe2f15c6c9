/*
 * Binds a CheckBox entirely through the compound-button chain, adding nothing of its own.
 */
package com.plugin;

import android.widget.CheckBox;

import cn.norvavio.moffice.common.klayout.attribute.CheckBoxAttribute;

public final class CheckBoxBinder<T extends CheckBox, M extends CheckBoxAttribute> extends CompoundButtonBinder<T, M> {

    @Override
    public final void apply() {
        super.apply();
    }

}
