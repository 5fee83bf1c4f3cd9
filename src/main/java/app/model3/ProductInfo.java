package app.model3;

/**
 * Typed values of one product read and written by index (see DataRecord for the index bands).
 */
public interface ProductInfo {

    Object getValue(int index);

    String getString(int index);

    short getShort(int index);

    int getInt(int index);

    long getLong(int index);

    float getFloat(int index);

    double getDouble(int index);

    Object getObject(int index);

    void setObject(int index, Object value);
}
