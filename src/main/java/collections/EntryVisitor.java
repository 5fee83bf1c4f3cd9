package collections;

/**
 * Visitor over the entries of an IntKeyMap.
 */
public interface EntryVisitor<V> {

    /**
     * Return false to stop the visit.
     */
    boolean visit(int key, V value);
}
