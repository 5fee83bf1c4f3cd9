/*
 * Backs a DataSet with a primitive array held in data, which the overrides here grow, shift, clear
 * and copy for the inherited machinery. Reads and writes of every width pass through readD and
 * writeD, converting by cast, so one double-based pair serves all element types.
 */
package com.valletro.struc;

import java.lang.reflect.Array;

import com.valletro.util.Tagged;

/**
 * A DataSet over a primitive array: element k of the view sits at (offset + k) * stride. The
 * capacity is the array length over the stride.
 */
abstract class ArraySeries<E> extends StoredDataSet<E> {
	E data;
	private final byte dataType;

	ArraySeries(E data, int offset, int stride, int limit, double max, double min, byte dataType, Tagged<E> pool) {
		// Capacity is the array length over the stride, with a stride below 1 counted as 1; a
		// 10-element array with stride 2 gives capacity 5.
		super(0, offset, stride, 1, limit, Array.getLength(data) / Math.max(1, stride), data, pool);
		this.data = data;
		this.dataType = dataType;
		setMax(max);
		setMin(min);
	}

	@Override
	protected void beforeConstructor(Object taken) {
		// Stores taken as the data array; the constructor assigns the same array to data again
		// after super returns.
		data = (E) taken;
	}

	@Override
	public E getData() {
		return data;
	}

	@Override
	public byte getDataType() {
		return dataType;
	}

	@Override
	public int getPaddingUnit() {
		return 1;
	}

	@Override
	protected E createOrphanData(int size) {
		// A new array of the same component type; a primitive array starts zero-filled.
		return (E) Array.newInstance(data.getClass().getComponentType(), size);
	}

	/** Grows the array to size elements; mode 1 keeps the old data at the tail (room at the head). */
	@Override
	protected void sizeChanged(int size, byte mode) {
		final int old = Array.getLength(data);
		if (size <= old)
			return;
		final E grown = createOrphanData(size);
		// With old 4 and size 6, mode 1 copies the old elements to indexes 2-5 and leaves 0-1
		// zero; any other mode copies them to 0-3.
		System.arraycopy(data, 0, grown, mode == 1 ? size - old : 0, old);
		data = grown;
	}

	@Override
	protected void move(int from, int to, int count) {
		// The count is clamped so neither range passes the array end: length 10, from 7, to 2,
		// count 5 copies 3. arraycopy copes with overlapping ranges.
		final int n = Math.min(count, Math.min(Array.getLength(data) - from, Array.getLength(data) - to));
		if (n > 0)
			System.arraycopy(data, from, data, to, n);
	}

	@Override
	public DataSet<E> deriveImpl(int offset, int limit, int capacity) {
		final ArraySeries<E> derived = (ArraySeries<E>) clone();
		// The derived set gets its own fresh array of capacity times padding elements and starts
		// from offset and limit 0 before the new ones are applied.
		derived.data = createOrphanData(capacity * getPadding());
		derived.m_iCapacity = capacity;
		derived.m_iOffset = 0;
		derived.m_iLimit = 0;
		derived.setLimit(limit);
		derived.setOffset(offset);
		return derived;
	}

	@Override
	protected void clearDataImpl() {
		data = createOrphanData(0);
		m_iCapacity = 0;
		m_iOffset = 0;
		m_iLimit = 0;
	}

	@Override
	protected byte readB(int pos) {
		return (byte) readD(pos);
	}

	@Override
	protected short readS(int pos) {
		return (short) readD(pos);
	}

	@Override
	protected int readI(int pos) {
		// Narrow reads cast the double, so fractions are truncated toward zero: 2.9 reads as 2.
		return (int) readD(pos);
	}

	@Override
	protected long readL(int pos) {
		return (long) readD(pos);
	}

	@Override
	protected float readF(int pos) {
		return (float) readD(pos);
	}

	@Override
	protected void writeB(int pos, byte v) {
		writeD(pos, v);
	}

	@Override
	protected void writeS(int pos, short v) {
		writeD(pos, v);
	}

	@Override
	protected void writeI(int pos, int v) {
		writeD(pos, v);
	}

	@Override
	protected void writeL(int pos, long v) {
		// Longs pass through a double, which is exact only up to 2^53 in magnitude.
		writeD(pos, v);
	}

	@Override
	protected void writeF(int pos, float v) {
		writeD(pos, v);
	}
}
