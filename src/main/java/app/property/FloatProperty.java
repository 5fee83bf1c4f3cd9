/*
 * A Float-valued Property that routes the boxed set call to an abstract primitive setFloat.
 */
package app.property;

/**
 * Float property.
 *
 * @param <T> owner type
 */
public abstract class FloatProperty<T> extends Property<T, Float> {
    public FloatProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public final void set(T object, Float value) {
        // Auto-unboxing means a null value throws NullPointerException here.
        setFloat(object, value);
    }

    public abstract void setFloat(T instance, float value);
}
