package app.util;

/**
 * Maps an entry to a result, such as whether a cache entry is the one looked for.
 */
public interface Selector<T, R> {

    R apply(T entry);
}
