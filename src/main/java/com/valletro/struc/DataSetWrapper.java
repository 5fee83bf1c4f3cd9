/*
 * Presents another DataSet through the StoredDataSet hooks. Every typed read and write passes its
 * position straight to the matching getDatum2 or setDatum2 call of the reference, so the
 * reference's own mapping decides where the value lives. The wrapper keeps its own offset, limit
 * and observer handling, while storage, data type and growth belong to the reference. DisplacedSet
 * shifts positions right by a fixed displacement. It recomputes its capacity from the reference's
 * limit whenever data or a datum is added or data is inserted.
 */
package com.valletro.struc;

/**
 * A DataSet that reads and writes through another one (the reference), index for index. The
 * wrapper has its own offset, limit, observers and range, so it can present the reference
 * differently (see DisplacedSet).
 */
public class DataSetWrapper<E> extends StoredDataSet<E> {
	/**
	 * Every read and write hook goes through this set.
	 */
	protected DataSet<E> m_dsReference;

	public DataSetWrapper(DataSet<?> reference) {
		// The reference goes to the super constructor as its taken object. The layout is one unit
		// per element with no leading offset, and limit and capacity start at the reference's.
		super(0, 0, 1, 1, reference.getLimit(), reference.getCapacity(), reference, null);
		// Max and min are copied once here, so later range changes in the reference do not show in
		// a plain wrapper; DisplacedSet reads them live instead.
		setMax(reference.getMax());
		setMin(reference.getMin());
	}

	@Override
	protected void beforeConstructor(Object taken) {
		// The cast checks only that the object is a DataSet; its element type is not checked.
		m_dsReference = (DataSet<E>) taken;
	}

	@Override
	public E getData() {
		return m_dsReference.getData();
	}

	@Override
	public byte getDataType() {
		return m_dsReference.getDataType();
	}

	@Override
	public int getPaddingUnit() {
		// One wrapper index is one reference index, whatever the reference's own padding unit.
		return 1;
	}

	@Override
	protected E createOrphanData(int size) {
		// The wrapper has no storage of its own, since the data lives in the reference.
		return null;
	}

	@Override
	protected void sizeChanged(int size, byte mode) {
		// Growing the wrapper grows the reference instead.
		m_dsReference.ensureCapacity(size);
	}

	@Override
	protected void move(int from, int to, int count) {
		DataSetUtils.unsupported("move(I,I,I)");
	}

	@Override
	public DataSet<E> deriveImpl(int offset, int limit, int capacity) {
		// Derives from the reference itself, so a set derived from a DisplacedSet is not
		// displaced.
		return m_dsReference.derive(offset, limit, capacity);
	}

	/** The reference belongs to whoever made it; clearing the wrapper leaves it alone. */
	@Override
	protected void clearDataImpl() {
	}

	@Override
	protected byte readB(int pos) {
		return m_dsReference.getDatum2B(pos);
	}

	@Override
	protected short readS(int pos) {
		return m_dsReference.getDatum2S(pos);
	}

	@Override
	protected int readI(int pos) {
		return m_dsReference.getDatum2I(pos);
	}

	@Override
	protected long readL(int pos) {
		return m_dsReference.getDatum2L(pos);
	}

	@Override
	protected float readF(int pos) {
		return m_dsReference.getDatum2F(pos);
	}

	@Override
	protected double readD(int pos) {
		return m_dsReference.getDatum2D(pos);
	}

	@Override
	protected void writeB(int pos, byte v) {
		m_dsReference.setDatum2B(pos, v);
	}

	@Override
	protected void writeS(int pos, short v) {
		m_dsReference.setDatum2S(pos, v);
	}

	@Override
	protected void writeI(int pos, int v) {
		m_dsReference.setDatum2I(pos, v);
	}

	@Override
	protected void writeL(int pos, long v) {
		m_dsReference.setDatum2L(pos, v);
	}

	@Override
	protected void writeF(int pos, float v) {
		m_dsReference.setDatum2F(pos, v);
	}

	@Override
	protected void writeD(int pos, double v) {
		m_dsReference.setDatum2D(pos, v);
	}

	/**
	 * The reference moved right by a displacement: indices below it read the undefined value and
	 * index i reads the reference at i - displacement. A function result that starts at the n-th
	 * source value so lines up with its source.
	 */
	public static class DisplacedSet<E> extends DataSetWrapper<E> {
		private final int m_iDisplacement;
		private final double m_dUndefined;

		public DisplacedSet(DataSet<?> reference, int displacement, double undefined) {
			super(reference);
			// Capacity depends on the displacement, so it is computed only after the displacement
			// is assigned, and the limit then covers the whole displaced range. Example:
			// displacement 3 and a reference limit of 10 give capacity and limit 13.
			m_iDisplacement = displacement;
			m_dUndefined = undefined;
			m_iCapacity = recalculateCapacity();
			setLimit(m_iCapacity);
		}

		/** The displacement plus the reference's limit. */
		public int recalculateCapacity() {
			return m_iDisplacement + m_dsReference.getLimit();
		}

		public int getDisplacement() {
			return m_iDisplacement;
		}

		private boolean isUndefined(int pos) {
			// Positions 0 to displacement - 1 have no reference value behind them.
			return pos < m_iDisplacement;
		}

		@Override
		protected byte readB(int pos) {
			// Positions below the displacement read the undefined value cast to the hook's type;
			// others read the reference at pos - displacement, e.g. pos 5 with displacement 3
			// reads reference index 2. A NaN undefined value reads as NaN through readF and readD
			// but as 0 through the integer casts.
			return isUndefined(pos) ? (byte) m_dUndefined : super.readB(pos - m_iDisplacement);
		}

		@Override
		protected short readS(int pos) {
			return isUndefined(pos) ? (short) m_dUndefined : super.readS(pos - m_iDisplacement);
		}

		@Override
		protected int readI(int pos) {
			return isUndefined(pos) ? (int) m_dUndefined : super.readI(pos - m_iDisplacement);
		}

		@Override
		protected long readL(int pos) {
			return isUndefined(pos) ? (long) m_dUndefined : super.readL(pos - m_iDisplacement);
		}

		@Override
		protected float readF(int pos) {
			return isUndefined(pos) ? (float) m_dUndefined : super.readF(pos - m_iDisplacement);
		}

		@Override
		protected double readD(int pos) {
			return isUndefined(pos) ? m_dUndefined : super.readD(pos - m_iDisplacement);
		}

		@Override
		protected void writeD(int pos, double v) {
			// Writes into the undefined range are dropped, so a later read there still returns the
			// undefined value.
			if (!isUndefined(pos))
				super.writeD(pos - m_iDisplacement, v);
		}

		@Override
		protected void writeB(int pos, byte v) {
			if (!isUndefined(pos))
				super.writeB(pos - m_iDisplacement, v);
		}

		@Override
		protected void writeS(int pos, short v) {
			if (!isUndefined(pos))
				super.writeS(pos - m_iDisplacement, v);
		}

		@Override
		protected void writeI(int pos, int v) {
			if (!isUndefined(pos))
				super.writeI(pos - m_iDisplacement, v);
		}

		@Override
		protected void writeL(int pos, long v) {
			if (!isUndefined(pos))
				super.writeL(pos - m_iDisplacement, v);
		}

		@Override
		protected void writeF(int pos, float v) {
			if (!isUndefined(pos))
				super.writeF(pos - m_iDisplacement, v);
		}

		@Override
		public double getMax() {
			// Reads the reference on each call rather than the copy taken at construction.
			return m_dsReference.getMax();
		}

		@Override
		public double getMin() {
			return m_dsReference.getMin();
		}

		@Override
		public void dataAdded(DataSet<?> source, int start, int end, int capacity) {
			// The capacity is updated before the inherited handler runs, so that handler sees the
			// displacement plus the reference's new limit.
			m_iCapacity = recalculateCapacity();
			super.dataAdded(source, start, end, capacity);
		}

		@Override
		public void dataInserted(DataSet<?> source, int start, int end, int capacity) {
			m_iCapacity = recalculateCapacity();
			super.dataInserted(source, start, end, capacity);
		}

		@Override
		public void datumAdded(DataSet<?> source, int index, double datum, int capacity) {
			m_iCapacity = recalculateCapacity();
			super.datumAdded(source, index, datum, capacity);
		}
	}
}
