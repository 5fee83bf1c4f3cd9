package app.collections;

/**
 * Small collection of methods used for calculations around hashing
 */
public final class HashMathUtil {

    /**
     * Rounds a non-negative float up to the next integer.
     */
    static int ceilToInt(float f) {
        int i = (int) f;
        return (f - i) > 0 ? i + 1 : i;
    }

    public static int multiplyBy31(int x) {
        return (x << 5) - x;
    }

    public static int nullSafeHashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }
    
}
