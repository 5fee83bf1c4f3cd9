package util;

import java.util.Arrays;

/**
 * Growing float arrays.
 */
public final class FloatArrays {

    private FloatArrays() {
    }

    /**
     * A copy of array holding all its values, grown to length rounded up to a multiple of step.
     */
    public static float[] resize(float[] array, int length, int step) {
        int size = (length + step - 1) / step * step;
        return Arrays.copyOf(array, Math.max(size, array.length));
    }
}
