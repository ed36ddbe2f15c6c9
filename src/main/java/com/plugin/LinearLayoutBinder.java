/*
 * Binds a LinearLayout, or a subclass such as RadioGroup, by applying orientation, weight sum and
 * child gravity after the base view binding.
 */
package com.plugin;

import android.widget.LinearLayout;

import cn.norvavio.moffice.common.klayout.attribute.LinearLayoutAttribute;

public class LinearLayoutBinder<T extends LinearLayout, M extends LinearLayoutAttribute>
        extends BaseViewBinder<T, M> {

    @Override
    public void apply() {
        super.apply();

        int orientation = ((LinearLayoutAttribute) attribute).getOrientation();
        // Orientation is always written, so whatever getOrientation returns replaces the view's
        // current value.
        getView().setOrientation(orientation);

        Float weightSum = ((LinearLayoutAttribute) attribute).getWeightSum();
        if (weightSum != null) {
            getView().setWeightSum(weightSum);
        }

        int gravity = ((LinearLayoutAttribute) attribute).getGravity();
        // A gravity of 0 counts as unset and keeps the existing gravity.
        if (gravity != 0) {
            getView().setGravity(gravity);
        }

    }

}
