package com.valletro.struc;

/**
 * A view that can be moved onto another field of the same data: a new leading offset, padding and
 * group size, read as the given data type.
 */
public interface DataCursor<E> extends DataSet<E> {

	void resize(int newLeadingOffset, int padding, int paddingGroupSize, byte dataType);
}
