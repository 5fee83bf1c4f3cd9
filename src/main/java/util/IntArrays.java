package util;

import java.util.Arrays;

/**
 * Growing int arrays.
 */
public final class IntArrays {

    private IntArrays() {
    }

    /**
     * A copy of array holding all its values, grown to length rounded up to a multiple of step.
     */
    public static int[] resize(int[] array, int length, int step) {
        int size = (length + step - 1) / step * step;
        return Arrays.copyOf(array, Math.max(size, array.length));
    }
}
