/*
 * Each fire method checks its two values with that type's own equality. Only when they differ and
 * a listener is registered does it build a PropertyEvent for the source and pass it to fire. fire
 * hands the event to each listener in list order and skips named listeners that are bound to
 * another property.
 */
package app.model3;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends a model's property changes to its listeners. A change whose old and new values are equal
 * is not sent. A NamedPropertyListener with a name only hears the property of that name.
 */
public class PropertyNotifier {

    private final Object source;
    /**
     * Copy-on-write, so fire loops over a snapshot. A listener added or removed while an event is
     * being delivered does not change that delivery.
     */
    private final CopyOnWriteArrayList<PropertyListener> listeners = new CopyOnWriteArrayList<>();

    public PropertyNotifier(Object source) {
        this.source = source;
    }

    public void addListener(PropertyListener listener) {
        if (listener != null) {
            // Null is ignored, and a listener already present (by equals) is not added again, so
            // it is called only once per event.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(PropertyListener listener) {
        listeners.remove(listener);
    }

    public void fireDoubleChange(String prop, double oldVal, double newVal) {
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. So NaN to NaN
        // sends nothing, while 0.0 to -0.0 does send an event.
        if (Double.compare(oldVal, newVal) != 0 && !listeners.isEmpty()) {
            PropertyEvent e = new PropertyEvent(source);
            e.initObject(source, prop, oldVal, newVal);
            fire(e);
        }
    }

    public void fireFloatChange(String prop, float oldVal, float newVal) {
        if (Float.compare(oldVal, newVal) != 0 && !listeners.isEmpty()) {
            PropertyEvent e = new PropertyEvent(source);
            e.initFloat(source, prop, oldVal, newVal);
            fire(e);
        }
    }

    public void fireIntChange(String prop, int oldVal, int newVal) {
        if (oldVal != newVal && !listeners.isEmpty()) {
            PropertyEvent e = new PropertyEvent(source);
            e.initInt(source, prop, oldVal, newVal);
            fire(e);
        }
    }

    public void fireLongChange(String prop, long oldVal, long newVal) {
        if (oldVal != newVal && !listeners.isEmpty()) {
            PropertyEvent e = new PropertyEvent(source);
            e.initLong(source, prop, oldVal, newVal);
            fire(e);
        }
    }

    public void fireObjectChange(String prop, Object oldVal, Object newVal) {
        // Null-safe: null to null sends nothing, while null to a value, or a value to null, sends
        // an event.
        if ((oldVal == null ? newVal != null : !oldVal.equals(newVal)) && !listeners.isEmpty()) {
            PropertyEvent e = new PropertyEvent(source);
            e.initObject(source, prop, oldVal, newVal);
            fire(e);
        }
    }

    public void fireShortChange(String prop, short oldVal, short newVal) {
        if (oldVal != newVal && !listeners.isEmpty()) {
            PropertyEvent e = new PropertyEvent(source);
            e.initShort(source, prop, oldVal, newVal);
            fire(e);
        }
    }

    private void fire(PropertyEvent e) {
        for (PropertyListener l : listeners) {
            if (l instanceof NamedPropertyListener) {
                String name = ((NamedPropertyListener) l).getName();
                // A named listener whose name is null hears every property.
                if (name != null && !name.equals(e.getPropertyName())) {
                    continue;
                }
            }
            l.onPropertyChanged(e);
        }
    }
}
