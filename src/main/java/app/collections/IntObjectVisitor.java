package app.collections;

/**
 * Visits the (int, Object) entries of a map; returning false stops the visit.
 */
public interface IntObjectVisitor {

    boolean visitObject(int key, Object value);
}
