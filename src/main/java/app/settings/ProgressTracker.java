/*
 * Tracks the load progress of registered keys, each held as an item counting from 0 to 100.
 * markLoaded completes an item and recomputes the stored percentage, while the failed, skipped and
 * cancelled marks only set flags. Marks for keys that were never registered are ignored, and
 * snapshot yields a fresh tracker of the same class with no items.
 */
package app.settings;

import com.valletro.util.BitFlags;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProgressTracker
        implements Criteria.ProgressMonitor, Cloneable {

    /**
     * Cached result of computePercent. Only markLoaded and reset change it, so marks other than
     * load leave it unchanged.
     */
    private double percent;
    private Map<Object, TrackedItem> items = new HashMap<>();
    private long startTime = System.currentTimeMillis();

    @Override
    public void markLoaded(Object key) {
        if (updateItem(key, TrackedItem.FLAG_LOAD)) {
            percent = computePercent();
        }
    }

    @Override
    public void markCancelled(Object key, Exception ex) {
        updateItem(key, TrackedItem.FLAG_CANCELLED);
    }
    
    @Override
    public void markFailed(Object key, Exception ex) {
        updateItem(key, TrackedItem.FLAG_FAILED);
    }

    @Override
    public void markSkipped(Object key, Exception ex) {
        updateItem(key, TrackedItem.FLAG_SKIPPED);
    }

    public void register(Object key) {
        // Registering a key again gives it a new item, discarding its earlier progress.
        items.put(key, new TrackedItem());
    }

    public double getPercent() {
        return percent;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Every item starts with total 100, so three registered items give 300.
     */
    public long getTotal() {
        long total = 0;
        Collection<TrackedItem> values = items.values();

        for (TrackedItem value : values) {
            total += value.getTotal();
        }

        return total;
    }

    public long getDone() {
        long done = 0;
        Collection<TrackedItem> values = items.values();

        for (TrackedItem value : values) {
            done += value.getDone();
        }

        return done;
    }

    /**
     * Only markLoaded marks an item completed, so a failed, skipped or cancelled item keeps this
     * false; with no items the result is true.
     */
    public boolean isAllComplete() {
        boolean comp = true;
        Collection<TrackedItem> iValues = items.values();

        for (TrackedItem iValue : iValues) {
            comp &= iValue.isCompleted();
        }

        return comp;
    }

    /**
     * Each item flagged with FLAG_START, which every item has from creation, adds ratio × 100 /
     * item count. For example, four items with one loaded give 1.0 × 100 / 4 = 25.
     */
    protected double computePercent() {
        Collection<TrackedItem> values = items.values();

        double p = 0;
        int total = values.size();

        if (total == 0) {
            return 100; // Completed
        }

        for (TrackedItem item : values) {
            if (item.hasFlag(TrackedItem.FLAG_START)) {
                // Compute average
                double eqv = item.getRatio() * 100.0 / total;
                p += eqv;
            }
        }

        return p;
    }

    @Override
    public void reset() {
        items.clear();
        percent = 0;
        startTime = System.currentTimeMillis();
    }
    
    /**
     * clone copies fields shallowly, so items is replaced with a new map before reset; otherwise
     * reset would clear the map this tracker still uses. The Error branch cannot be reached,
     * because this class implements Cloneable.
     */
    @Override
    public Criteria.ProgressMonitor snapshot() {
        Criteria.ProgressMonitor copy;

        try {
            ProgressTracker tracker = (ProgressTracker) clone();
            tracker.items = new HashMap<>();
            copy = tracker;
        } catch (CloneNotSupportedException e) {
            throw new Error();
        }

        copy.reset();
        return copy;
    }

    /**
     * Returns false and changes nothing for an unregistered key. A load mark also completes the
     * item before its flag is added.
     */
    private boolean updateItem(Object key, int flag) {
        TrackedItem item = items.get(key);

        if (item != null) {
            if (flag == TrackedItem.FLAG_LOAD) {
                item.complete();
            }

            item.addFlag(flag);
            return true;
        }

        return false;
    }

    private class TrackedItem {
        long done = 0;
        long total = 100;
        boolean completed = false;
        /**
         * Starts as FLAG_START (1), so computePercent counts every item from the moment it is
         * registered.
         */
        int flags = 1;

        static final int FLAG_START = 1;
        static final int FLAG_LOAD = 2; // Loaded
        static final int FLAG_SKIPPED = 4;
        static final int FLAG_FAILED = 8;
        static final int FLAG_CANCELLED = 16;

        void complete() {
            this.done = total;
            this.completed = true;
        }

        boolean isCompleted() {
            return this.completed;
        }

        /**
         * A new item gives 0.0, and after complete, done equals total, giving 1.0. A total of 0
         * yields 0 instead of dividing by zero.
         */
        double getRatio() {
            return total == 0 ? 0 : done / (double) total;
        }

        boolean hasFlag(int flag) {
            return BitFlags.isSet(flags, flag);
        }

        long getDone() {
            return done;
        }

        long getTotal() {
            return total;
        }

        void addFlag(int newF) {
            flags = BitFlags.set(flags, newF);
        }
    }
}
