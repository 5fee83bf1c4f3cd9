package app.collections;

/**
 * Table sizes for the open-addressing tables: primes, so the double-hashing probe visits every
 * slot.
 */
final class TableSizes {

    private TableSizes() {}

    /** The smallest prime at or above desired (and at least 5). */
    static int nextSize(int desired)
    {
        int n = Math.max(5, desired);
        while (!isPrime(n))
            n++;
        return n;
    }

    private static boolean isPrime(int n)
    {
        if (n % 2 == 0) return n == 2;
        for (int d = 3; (long) d * d <= n; d += 2)
            if (n % d == 0) return false;
        return true;
    }
}
