package interpolation;

import android.view.animation.Interpolator;

/**
 * An interpolator that uses a look-up table of float values evenly distributed
 * along a function of a normalized input in [0, 1], using linear interpolation to improve accuracy.
 */
public abstract class FloatTableInterpolator implements Interpolator {

    public final float[] values;
    public final float step;

    /**
     * Creates an interpolator with the given table of values.
     */
    public FloatTableInterpolator(float[] values) {
        this.values = values;
        // The table needs at least two entries; one entry gives a step of 1/0, which is infinity
        // in float.
        this.step = 1.0f / (values.length - 1);
    }

    @Override
    public final float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }

        // Clamping to length - 2 keeps index + 1 in bounds when rounding lands on the last entry.
        // With 11 values, input 0.37 gives index 3.
        int index = Math.min((int) (input * (values.length - 1)), values.length - 2);
        float v0 = values[index];
        float v1 = values[index + 1];
        // The third argument is the position between the two entries, from 0 to 1. For input 0.37
        // and a step of 0.1 it is about 0.7.
        return v0 + (v1 - v0) * ((input - index * step) / step);
    }
}
