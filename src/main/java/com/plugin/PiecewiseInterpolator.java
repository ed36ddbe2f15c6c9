/*
 * Maps an input from 0 to 1 by linear interpolation between evenly spaced sample values, clamping
 * inputs outside that range.
 */
package com.plugin;

import android.view.animation.Interpolator;

public abstract class PiecewiseInterpolator implements Interpolator {

    private final float[] mValues;
    private final float mStepSize;

    public PiecewiseInterpolator(final float[] values) {
        mValues = values;
        mStepSize = 1f / (mValues.length - 1);
    }

    public float getInterpolation(final float input) {

        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }

        // Clamped to length minus 2 so position plus 1 stays in bounds. Example with 5 values:
        // step 0.25, input 0.6 gives position 2, quantized 0.5, weight 0.4.
        final int position = Math.min((int) (input * (mValues.length - 1)), mValues.length - 2);

        final float quantized = position * mStepSize;
        final float diff = input - quantized;
        final float weight = diff / mStepSize;

        return mValues[position] + weight * (mValues[position + 1] - mValues[position]);
    }
}
