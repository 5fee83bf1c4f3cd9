package app.collect;

/**
 * Array helpers of SparseMap: the shared empty arrays, the grown array size, and a binary search
 * over the first count keys.
 */
final class ArrayHelpers {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayHelpers() {
    }

    /**
     * The number of 4-byte slots that fills an allocation of 2^k - 12 bytes holding at least need
     * slots, e.g. 10 gives 13.
     */
    static int idealArraySize(int need) {
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                return ((1 << i) - 12) / 4;
            }
        }
        return need;
    }

    /**
     * The index of value in keys[0..count), or ~(its insertion point) when absent.
     */
    static int binarySearch(int[] keys, int count, int value) {
        int lo = 0;
        int hi = count - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = keys[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
