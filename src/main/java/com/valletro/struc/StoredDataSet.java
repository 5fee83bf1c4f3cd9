/*
 * Turns the typed DataSet accessors into storage positions and hands them to twelve abstract
 * hooks, a read and a write for each primitive type, which subclasses implement over their
 * storage. Relative reads map a view index through mapToGetIndex and writes through mapToSetIndex.
 * The Abs forms first subtract the offset and then reuse the same mapping. Text is built from the
 * same hooks: two big-endian bytes per char in a byte set (data type 0), and one int element per
 * char otherwise. Max and min are cached here as well as passed on to the base class.
 */
package com.valletro.struc;

import com.valletro.util.Tagged;

/**
 * Base of the DataSets that hold their own storage (arrays, byte buffers). Every typed accessor
 * maps its index to a storage position and goes to one of the read/write hooks; the Abs forms take
 * an index that already counts from the start of the data rather than from the offset.
 */
abstract class StoredDataSet<E> extends AbstractDataSet<E> {
	/**
	 * These are returned by getMax and getMin and are changed only through setMax and setMin.
	 */
	private double max;
	private double min;

	StoredDataSet(int ldOffset, int offset, int padding, int groupSize, int limit, int capacity, Object taken,
			Tagged<E> pool) {
		super(ldOffset, offset, padding, groupSize, limit, capacity, taken, null, pool);
	}

	protected abstract byte readB(int pos);

	protected abstract short readS(int pos);

	protected abstract int readI(int pos);

	protected abstract long readL(int pos);

	protected abstract float readF(int pos);

	protected abstract double readD(int pos);

	protected abstract void writeB(int pos, byte v);

	protected abstract void writeS(int pos, short v);

	protected abstract void writeI(int pos, int v);

	protected abstract void writeL(int pos, long v);

	protected abstract void writeF(int pos, float v);

	protected abstract void writeD(int pos, double v);

	/** Storage positions one element of this set spans, used to move data. */
	protected abstract void move(int from, int to, int count);

	/** Storage position of an index counted from the start of the data. */
	final int absPos(int index) {
		// Turns an absolute index into a view index and then maps it; with offset 5, absolute
		// index 7 becomes view index 2.
		return mapToGetIndex(index - getOffset());
	}

	final int pos(int index, boolean unsorted) {
		return mapToGetIndex(index, unsorted);
	}

	@Override
	public double getMax() {
		return max;
	}

	@Override
	public double getMin() {
		return min;
	}

	@Override
	public void setMax(double max) {
		// Keeps the copy that getMax returns, then lets the base class record the value.
		this.max = max;
		super.setMax(max);
	}

	@Override
	public void setMin(double min) {
		this.min = min;
		super.setMin(min);
	}

	@Override
	public byte getDatum2B(int index) {
		// Byte, float and double reads map with mapToGetIndex(index) directly, without the
		// unsorted flag.
		return readB(mapToGetIndex(index));
	}

	@Override
	public byte getDatum2BAbs(int index) {
		return readB(absPos(index));
	}

	@Override
	public short getDatum2S(int index) {
		return getDatum2S(index, false);
	}

	@Override
	public short getDatum2S(int index, boolean unsorted) {
		// The one-argument short, int and long reads come here with unsorted set to false.
		return readS(pos(index, unsorted));
	}

	@Override
	public short getDatum2SAbs(int index) {
		return readS(absPos(index));
	}

	@Override
	public short getDatum2SAbs(int index, boolean unsorted) {
		return readS(absPos(index));
	}

	@Override
	public int getDatum2I(int index) {
		return getDatum2I(index, false);
	}

	@Override
	public int getDatum2I(int index, boolean unsorted) {
		return readI(pos(index, unsorted));
	}

	@Override
	public int getDatum2IAbs(int index) {
		return readI(absPos(index));
	}

	@Override
	public int getDatum2IAbs(int index, boolean unsorted) {
		return readI(absPos(index));
	}

	@Override
	public long getDatum2L(int index) {
		return getDatum2L(index, false);
	}

	@Override
	public long getDatum2L(int index, boolean unsorted) {
		return readL(pos(index, unsorted));
	}

	@Override
	public long getDatum2LAbs(int index) {
		return readL(absPos(index));
	}

	@Override
	public long getDatum2LAbs(int index, boolean unsorted) {
		return readL(absPos(index));
	}

	@Override
	public float getDatum2F(int index) {
		return readF(mapToGetIndex(index));
	}

	@Override
	public float getDatum2FAbs(int index) {
		return readF(absPos(index));
	}

	@Override
	public float getDatum2FAbs(int index, boolean unsorted) {
		return readF(absPos(index));
	}

	@Override
	public double getDatum2D(int index) {
		return readD(mapToGetIndex(index));
	}

	@Override
	public double getDatum2DAbs(int index) {
		return readD(absPos(index));
	}

	@Override
	public double getDatum2DAbs(int index, boolean unsorted) {
		return readD(absPos(index));
	}

	@Override
	public CharSequence getDatum2C(int index, int length) {
		return getDatum2C(index, length, false);
	}

	@Override
	public CharSequence getDatum2C(int index, int length, boolean unsorted) {
		return readChars(index, length, unsorted, false);
	}

	@Override
	public CharSequence getDatum2CAbs(int index, int length) {
		return getDatum2CAbs(index, length, false);
	}

	@Override
	public CharSequence getDatum2CAbs(int index, int length, boolean unsorted) {
		return readChars(index, length, unsorted, true);
	}

	/** A char takes one element, or two in a byte set; trailing NULs are dropped. */
	private CharSequence readChars(int index, int length, boolean unsorted, boolean abs) {
		final StringBuilder sb = new StringBuilder(length);
		// Data type 0 is a byte set, where each char spans two elements, so the index advances by
		// 2 per char.
		final boolean bytes = getDataType() == 0;
		for (int k = 0; k < length; k++) {
			final int i = bytes ? index + 2 * k : index + k;
			final char c;
			// The & 0xff stops sign extension, which would otherwise let byte 0x80 fill the high
			// bits. The high byte comes first, so bytes 0x00, 0x41 give 'A'. Elsewhere the int
			// element is cast to char, which keeps its low 16 bits.
			if (bytes)
				c = (char) (((abs ? readB(absPos(i)) : readB(pos(i, unsorted))) & 0xff) << 8
						| ((abs ? readB(absPos(i + 1)) : readB(pos(i + 1, unsorted))) & 0xff));
			else
				c = (char) (abs ? readI(absPos(i)) : readI(pos(i, unsorted)));
			sb.append(c);
		}
		int end = sb.length();
		// Trailing NULs, such as the padding setDatum2C writes, are cut, so A, B, NUL, NUL gives
		// "AB"; NULs inside the text stay.
		while (end > 0 && sb.charAt(end - 1) == 0)
			end--;
		sb.setLength(end);
		// The builder itself is returned, not a String copy.
		return sb;
	}

	@Override
	public void setDatum2B(int index, byte datum) {
		writeB(mapToSetIndex(index), datum);
	}

	@Override
	public void setDatum2S(int index, short datum) {
		writeS(mapToSetIndex(index), datum);
	}

	@Override
	public void setDatum2I(int index, int datum) {
		writeI(mapToSetIndex(index), datum);
	}

	@Override
	public void setDatum2L(int index, long datum) {
		writeL(mapToSetIndex(index), datum);
	}

	@Override
	public void setDatum2F(int index, float datum) {
		writeF(mapToSetIndex(index), datum);
	}

	@Override
	public void setDatum2D(int index, double datum) {
		writeD(mapToSetIndex(index), datum);
	}

	/**
	 * Writes max(minLength, text length) chars, at most maxLength, padding with NULs, and returns
	 * the index after the last one written.
	 */
	@Override
	public int setDatum2C(int index, CharSequence datum, int minLength, int maxLength) {
		// Text longer than maxLength is cut, and shorter text is padded to minLength. For example
		// "AB" with minLength 4 and maxLength 3 writes A, B, NUL and returns index + 3, or index +
		// 6 in a byte set.
		final int len = Math.min(Math.max(minLength, datum.length()), maxLength);
		final boolean bytes = getDataType() == 0;
		for (int k = 0; k < len; k++) {
			// Past the end of the text the char is NUL.
			final char c = k < datum.length() ? datum.charAt(k) : 0;
			if (bytes) {
				// The high byte is written first, the order readChars expects.
				writeB(mapToSetIndex(index + 2 * k), (byte) (c >> 8));
				writeB(mapToSetIndex(index + 2 * k + 1), (byte) c);
			} else {
				writeI(mapToSetIndex(index + k), c);
			}
		}
		return index + (bytes ? 2 * len : len);
	}

	@Override
	protected int shiftImpl(int from, int to, int delta) {
		// The count is to - from plus one padding unit. With unit 1, from 10, to 20 and delta 5,
		// eleven positions are moved to start at 15, and the delta is returned unchanged.
		move(from, from + delta, to - from + getPaddingUnit());
		return delta;
	}
}
