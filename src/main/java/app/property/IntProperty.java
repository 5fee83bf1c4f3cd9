/*
 * An Integer-valued Property that routes the boxed set call to an abstract primitive setInt.
 */
package app.property;

/**
 * Int property.
 *
 * @param <T> owner type
 */
public abstract class IntProperty<T> extends Property<T, Integer> {
    public IntProperty(String name) {
        super(Integer.class, name);
    }

    @Override
    public final void set(T object, Integer value) {
        // intValue on a null Integer throws NullPointerException.
        setInt(object, value.intValue());
    }

    public abstract void setInt(T instance, int value);
}
