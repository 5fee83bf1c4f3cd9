package com.valletro.struc;

/**
 * Reads one datum of a view by its display index, so a view can present derived values (deltas,
 * percentages) of the data it maps.
 */
public interface DatumAccessor {

	byte getByte(DataSet<?> ds, int index);

	short getShort(DataSet<?> ds, int index, boolean unsorted);

	int getInt(DataSet<?> ds, int index, boolean unsorted);

	long getLong(DataSet<?> ds, int index, boolean unsorted);

	float getFloat(DataSet<?> ds, int index);

	double getDouble(DataSet<?> ds, int index);

	CharSequence getChars(DataSet<?> ds, int index, int length, boolean unsorted);
}
