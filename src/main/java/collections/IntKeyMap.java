/*
 * Wraps a HashMap with boxed Integer keys behind int-keyed calls, and adds key and value
 * snapshots, a stoppable visit and a cursor-style iterator. Nothing is synchronized, so callers
 * lock around it.
 */
package collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map from int keys to values. Not synchronized: callers guard it.
 */
public class IntKeyMap<V> {

    private final HashMap<Integer, V> map = new HashMap<>();

    public V get(int key) {
        return map.get(key);
    }

    public V put(int key, V value) {
        return map.put(key, value);
    }

    public V remove(int key) {
        return map.remove(key);
    }

    public boolean containsKey(int key) {
        return map.containsKey(key);
    }

    /**
     * Gives the same answer as containsKey.
     */
    public boolean hasKey(int key) {
        return map.containsKey(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    /**
     * Fills an array of exactly size entries in the map's iteration order, which is not sorted.
     */
    public int[] keys() {
        int[] keys = new int[map.size()];
        int i = 0;
        for (Integer k : map.keySet()) {
            keys[i++] = k;
        }
        return keys;
    }

    public Object[] values() {
        return map.values().toArray();
    }

    /**
     * Visits each entry until the visitor returns false; returns false when it did.
     */
    public boolean forEach(EntryVisitor<? super V> visitor) {
        // Stops at the first entry for which the visitor returns false; an empty map visits
        // nothing and returns true.
        for (Map.Entry<Integer, V> e : map.entrySet()) {
            if (!visitor.visit(e.getKey(), e.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The cursor starts before the first entry, so call advance before key or value. Changing the
     * map while walking may make advance throw ConcurrentModificationException.
     */
    public MapIterator<V> iterator() {
        final Iterator<Map.Entry<Integer, V>> it = map.entrySet().iterator();
        return new MapIterator<V>() {
            private Map.Entry<Integer, V> current;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public void advance() {
                current = it.next();
            }

            @Override
            public int key() {
                return current.getKey();
            }

            @Override
            public V value() {
                return current.getValue();
            }
        };
    }
}
