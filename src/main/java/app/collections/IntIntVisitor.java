package app.collections;

/**
 * Visits the (int, int) entries of a map; returning false stops the visit.
 */
public interface IntIntVisitor {

    boolean visitInt(int key, int value);
}
