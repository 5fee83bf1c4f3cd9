/*
 * Holds a single double that answers every read, whatever the position. Any typed write replaces
 * that value, so every index then reads the last value written. Nothing moves or grows, so those
 * hooks do nothing.
 */
package com.valletro.struc;

/**
 * A DataSet of one double. Every index reads that value, so it can stand beside a series of any
 * length as a constant (e.g. the previous close).
 */
class DoubleSeries extends StoredDataSet<Double> {
	private double value;

	DoubleSeries(double value) {
		// Limit and capacity are both 1, and max and min start equal to the value.
		super(0, 0, 1, 1, 1, 1, null, null);
		this.value = value;
		setMax(value);
		setMin(value);
	}

	@Override
	public Double getData() {
		return value;
	}

	@Override
	public byte getDataType() {
		return 3;
	}

	@Override
	public int getPaddingUnit() {
		return 1;
	}

	@Override
	protected Double createOrphanData(int size) {
		// An empty copy holds 0.
		return Double.valueOf(0);
	}

	@Override
	protected void sizeChanged(int size, byte mode) {
	}

	@Override
	protected void move(int from, int to, int count) {
	}

	@Override
	public DataSet<Double> deriveImpl(int offset, int limit, int capacity) {
		// The copy carries the current value and ignores the requested offset, limit and capacity.
		return new DoubleSeries(value);
	}

	@Override
	protected void clearDataImpl() {
	}

	@Override
	protected byte readB(int pos) {
		return (byte) value;
	}

	@Override
	protected short readS(int pos) {
		return (short) value;
	}

	@Override
	protected int readI(int pos) {
		return (int) value;
	}

	@Override
	protected long readL(int pos) {
		return (long) value;
	}

	@Override
	protected float readF(int pos) {
		return (float) value;
	}

	@Override
	protected double readD(int pos) {
		return value;
	}

	@Override
	protected void writeB(int pos, byte v) {
		// Widens the byte to double, so a later readB returns the same byte.
		value = v;
	}

	@Override
	protected void writeS(int pos, short v) {
		value = v;
	}

	@Override
	protected void writeI(int pos, int v) {
		value = v;
	}

	@Override
	protected void writeL(int pos, long v) {
		value = v;
	}

	@Override
	protected void writeF(int pos, float v) {
		value = v;
	}

	@Override
	protected void writeD(int pos, double v) {
		value = v;
	}
}
