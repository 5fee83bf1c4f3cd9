package collections;

/**
 * Walks an IntKeyMap: advance moves to the next entry, then key and value read it.
 */
public interface MapIterator<V> {

    boolean hasNext();

    void advance();

    int key();

    V value();
}
