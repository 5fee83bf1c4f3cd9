package collections;

import app.model3.AbstractModel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values by int key, most recently used last. Past the bound, the least recently used values that
 * nobody retains (a model released to count 0, or any other value) are dropped; retained models
 * stay whatever the count.
 */
public class BoundedCache<T> {

    private final int bound;
    private final LinkedHashMap<Integer, T> map = new LinkedHashMap<>(16, 0.75f, true);

    public BoundedCache(int bound) {
        this.bound = bound;
    }

    public synchronized T get(int key) {
        return map.get(key);
    }

    public synchronized T put(int key, T value) {
        T old = map.put(key, value);
        Iterator<Map.Entry<Integer, T>> it = map.entrySet().iterator();
        while (map.size() > bound && it.hasNext()) {
            T v = it.next().getValue();
            if (v != value && !(v instanceof AbstractModel && !((AbstractModel) v).isReleased())) {
                it.remove();
            }
        }
        return old;
    }

    public synchronized void clear() {
        map.clear();
    }
}
