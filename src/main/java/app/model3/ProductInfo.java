package app.model3;

/**
 * Typed field access by field index: the record classes and the security models that read and
 * write through them.
 */
public interface ProductInfo {

	short getShort(int index);

	int getInt(int index);

	long getLong(int index);

	float getFloat(int index);

	double getDouble(int index);

	String getString(int index);

	Object getObject(int index);

	Object getValue(int index);

	void setShort(int index, short value);

	void setInt(int index, int value);

	void setLong(int index, long value);

	void setFloat(int index, float value);

	void setDouble(int index, double value);

	void setString(int index, String value);

	void setObject(int index, Object value);
}
