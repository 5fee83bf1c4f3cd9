package com.valletro.struc;

/**
 * A DataSet with no storage whose values a subclass computes on each read, through getDatum2D;
 * the other typed reads convert that value, and the Abs forms count from the start of the data.
 */
public abstract class DerivedDataSet extends StoredDataSet<Object> {

	protected DerivedDataSet(int offset, int limit, int capacity) {
		super(0, 0, 1, 1, 0, capacity, null, null);
		setLimit(limit);
		setOffset(offset);
	}

	@Override
	public abstract double getDatum2D(int index);

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public int getPaddingUnit() {
		return 1;
	}

	@Override
	protected Object createOrphanData(int size) {
		return null;
	}

	@Override
	protected void sizeChanged(int size, byte mode) {
	}

	@Override
	protected void move(int from, int to, int count) {
		DataSetUtils.unsupported("move(I,I,I)");
	}

	@Override
	public DataSet<Object> deriveImpl(int offset, int limit, int capacity) {
		DataSetUtils.unsupported("derive(I,I,I)");
		return null;
	}

	@Override
	protected void clearDataImpl() {
	}

	/** Storage positions are view indices plus the offset; reads go back to getDatum2D. */
	@Override
	protected double readD(int pos) {
		return getDatum2D(pos - getOffset());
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
		DataSetUtils.unsupported("setDatum2B(I,B)");
	}

	@Override
	protected void writeS(int pos, short v) {
		DataSetUtils.unsupported("setDatum2S(I,S)");
	}

	@Override
	protected void writeI(int pos, int v) {
		DataSetUtils.unsupported("setDatum2I(I,I)");
	}

	@Override
	protected void writeL(int pos, long v) {
		DataSetUtils.unsupported("setDatum2L(I,J)");
	}

	@Override
	protected void writeF(int pos, float v) {
		DataSetUtils.unsupported("setDatum2F(I,F)");
	}

	@Override
	protected void writeD(int pos, double v) {
		DataSetUtils.unsupported("setDatum2D(I,D)");
	}
}
