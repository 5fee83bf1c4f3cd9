package com.valletro.struc;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.valletro.util.Tagged;

/**
 * A DataSet over a ByteBuffer. Each element spans unit bytes (the padding unit) and the typed
 * accessors read or write their own width at the element's byte position. A unit of 1 makes a
 * byte set (data type 0); wider units read as short, float or double.
 */
public class BufferDataSet<E> extends StoredDataSet<E> {
	protected ByteBuffer buffer;
	private int unit;

	/**
	 * An empty double set (unit 8) with the given offset, limit and capacity, for subclasses
	 * that compute their values.
	 */
	protected BufferDataSet(int offset, int limit, int capacity) {
		this(0, 1, 1, 8, capacity, null);
		setLimit(limit);
		setOffset(offset);
	}

	/**
	 * An empty set with room for capacity elements.
	 */
	protected BufferDataSet(int leadingOffset, int padding, int paddingGroupSize, int unit, int capacity, Tagged<E> pool) {
		super(leadingOffset, 0, padding, paddingGroupSize, 0, capacity, Integer.valueOf(unit), pool);
		buffer = ByteBuffer.allocate(m_iLdOffset
				+ DataSetUtils.toPaddingGroupIndex(capacity, padding, paddingGroupSize, getPaddingUnit()));
	}

	/**
	 * Wraps buffer from its position. A capacity of -992365412 takes the capacity from the
	 * buffer's remaining bytes, and then the whole buffer is in view.
	 */
	protected BufferDataSet(ByteBuffer buffer, int offset, int limit, int padding, int paddingGroupSize, int unit, int capacity,
			double max, double min, Tagged<E> pool) {
		super(0, 0, padding, paddingGroupSize, 0,
				capacity != -992365412 ? capacity
						: (int) (buffer.remaining() / (unit * ((double) padding / paddingGroupSize))),
				Integer.valueOf(unit), pool);
		this.buffer = buffer.slice();
		setLimit(capacity != -992365412 ? limit : getCapacity());
		setOffset(offset);
		setMax(max);
		setMin(min);
	}

	@Override
	protected void beforeConstructor(Object taken) {
		unit = ((Integer) taken).intValue();
	}

	@Override
	public int getPaddingUnit() {
		return unit;
	}

	/** 0 byte, 4 short, 2 float or 3 double, by the width of an element. */
	@Override
	public byte getDataType() {
		switch (unit) {
			case 2:
				return 4;
			case 4:
				return 2;
			case 8:
				return 3;
			default:
				return 0;
		}
	}

	/** Appends advance one element whatever the width of the value. */
	@Override
	public int determineSize(int size) {
		return 1;
	}

	@Override
	public E getData() {
		return (E) buffer;
	}

	@Override
	protected E createOrphanData(int size) {
		return (E) ByteBuffer.allocate(size);
	}

	/** Grows the buffer to size bytes past the leading offset; mode 1 keeps the old bytes at the tail. */
	@Override
	protected void sizeChanged(int size, byte mode) {
		final int need = m_iLdOffset + size;
		final int old = buffer.capacity();
		if (need <= old)
			return;
		final ByteBuffer grown = ByteBuffer.allocate(need);
		final ByteBuffer src = buffer.duplicate();
		((Buffer) src).clear();
		((Buffer) grown).position(mode == 1 ? need - old : 0);
		grown.put(src);
		((Buffer) grown).clear();
		buffer = grown;
	}

	@Override
	protected void move(int from, int to, int count) {
		final int n = Math.min(count, Math.min(buffer.capacity() - from, buffer.capacity() - to));
		if (n <= 0)
			return;
		final byte[] tmp = new byte[n];
		final ByteBuffer b = buffer.duplicate();
		((Buffer) b).clear();
		((Buffer) b).position(from);
		b.get(tmp);
		((Buffer) b).position(to);
		b.put(tmp);
	}

	@Override
	public DataSet<E> deriveImpl(int offset, int limit, int capacity) {
		final BufferDataSet<E> derived = new BufferDataSet<E>(getLeadingOffset() / unit, getPadding(), getPaddingGroupSize(),
				unit, capacity, null);
		derived.setLimit(limit);
		derived.setOffset(offset);
		return derived;
	}

	@Override
	protected void clearDataImpl() {
		buffer = ByteBuffer.allocate(0);
		m_iCapacity = 0;
		m_iOffset = 0;
		m_iLimit = 0;
	}

	@Override
	protected byte readB(int pos) {
		return buffer.get(pos);
	}

	@Override
	protected short readS(int pos) {
		return buffer.getShort(pos);
	}

	@Override
	protected int readI(int pos) {
		return buffer.getInt(pos);
	}

	@Override
	protected long readL(int pos) {
		return buffer.getLong(pos);
	}

	@Override
	protected float readF(int pos) {
		return buffer.getFloat(pos);
	}

	@Override
	protected double readD(int pos) {
		switch (unit) {
			case 2:
				return buffer.getShort(pos);
			case 4:
				return buffer.getFloat(pos);
			case 8:
				return buffer.getDouble(pos);
			default:
				return buffer.get(pos);
		}
	}

	@Override
	protected void writeB(int pos, byte v) {
		buffer.put(pos, v);
	}

	@Override
	protected void writeS(int pos, short v) {
		buffer.putShort(pos, v);
	}

	@Override
	protected void writeI(int pos, int v) {
		buffer.putInt(pos, v);
	}

	@Override
	protected void writeL(int pos, long v) {
		buffer.putLong(pos, v);
	}

	@Override
	protected void writeF(int pos, float v) {
		buffer.putFloat(pos, v);
	}

	@Override
	protected void writeD(int pos, double v) {
		switch (unit) {
			case 2:
				buffer.putShort(pos, (short) v);
				break;
			case 4:
				buffer.putFloat(pos, (float) v);
				break;
			case 8:
				buffer.putDouble(pos, v);
				break;
			default:
				buffer.put(pos, (byte) v);
		}
	}
}
