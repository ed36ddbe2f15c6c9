/*
 * Binds a RadioButton with the inherited compound-button apply and no extra steps.
 */
package com.plugin;

import android.widget.RadioButton;

import cn.norvavio.moffice.common.klayout.attribute.RadioButtonAttribute;

public final class RadioButtonBinder<T extends RadioButton, M extends RadioButtonAttribute> extends CompoundButtonBinder<T, M> {

}
