package app.collections;

/**
 * Table sizes for the hash tables: the smallest prime at or above the size asked for, so the
 * double-hashing probe visits every slot.
 */
final class TableSizes {

    private TableSizes() {
    }

    static int nextSize(int desired) {
        int n = Math.max(desired, 5);
        while (!isPrime(n)) {
            n++;
        }
        return n;
    }

    private static boolean isPrime(int n) {
        if (n % 2 == 0) {
            return n == 2;
        }
        for (int d = 3; (long) d * d <= n; d += 2) {
            if (n % d == 0) {
                return false;
            }
        }
        return true;
    }
}
