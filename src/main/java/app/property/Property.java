package app.property;

/**
 * Named property of an object.
 *
 * @param <T> owner type
 * @param <V> value type
 */
public abstract class Property<T, V> {
    private final String name;
    private final Class<V> valueType;

    public Property(Class<V> valueType, String name) {
        this.name = name;
        this.valueType = valueType;
    }

    public String getName() {
        return name;
    }

    /**
     * Read-only by default: subclasses that accept writes must override this, or every call
     * throws.
     */
    public void set(T instance, V value) {
        throw new UnsupportedOperationException("Property " + getName() + " is read-only");
    }

    public abstract V get(T instance);
}
