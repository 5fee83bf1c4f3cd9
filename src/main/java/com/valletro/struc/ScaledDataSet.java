/*
 * Presents another data set through a scaled index space as a read-only view: every setter, shift,
 * swap and capacity request goes to DataSetUtils.notSupported. Reads by display index go to the
 * accessor. By default the accessor maps the index with mapToGetIndex and calls the matching Abs
 * getter, and each Abs getter here reads straight from source. As an observer of source, it
 * recomputes capacity and limit through mapIndex when size or limit changes, and re-derives
 * offsets when the source offset moves. The fire…FromObserved methods translate source indices
 * with mapIndex and re-fire the events from this set with its own capacity.
 */
package com.valletro.struc;

public class ScaledDataSet<E> extends AbstractDataSet<E> implements DataSetObserver {
	/**
	 * Used by every instance whose constructor receives a null accessor; it has no fields, so one
	 * shared copy serves all of them.
	 */
	private static final DatumAccessor defaultAccessor = new DirectDatumAccessor(); 
	private double max, min;
	/**
	 * Initialized to true and never assigned in this class; while true, limitChanged copies the
	 * mapped source limit onto this set.
	 */
	private boolean limited = true;
	protected byte dataType;
	DataSet<E> source;
	/**
	 * Fixed at construction and not refreshed when the source changes; updateOffsets divides by it
	 * and mapIndex passes it on.
	 */
	private final double scale;
	/**
	 * The base offset given at construction; updateOffsets adds it to the source offset to get the
	 * new leading offset.
	 */
	private final int startOffset;
	private final DatumAccessor accessor;
	
	protected ScaledDataSet(
			DataSet<E> source, 
			int baseOffset, 
			int offset, 
			int limit, 
			int capacity, 
			int ldOffset, 
			int paddingUnit, 
			byte dataType, 
			double max, 
			double min, 
			IndexMapper indexMapper, 
			DatumAccessor accessor) {
		super(baseOffset, offset, limit, capacity, ldOffset, paddingUnit, source, indexMapper, null);
		// These calls forward only values that differ from the cached fields, which start at 0.0.
		setMax(max);
		setMin(min);
		// 126: take the data type of the source set
		this.dataType = dataType == 126 ? source.getDataType(): dataType;
		// Here source is the constructor parameter, which shadows the field of the same name.
		this.scale = DataSetUtils.computeScale(this, source);
		startOffset = baseOffset;
		this.accessor = accessor != null ? accessor : defaultAccessor;
	}

	@Override
	protected void beforeConstructor(Object dataSet) {
		// The cast to DataSet is checked at runtime, so a non-DataSet argument fails here with
		// ClassCastException; the element type is not checked.
		source = (DataSet<E>)dataSet;
	}
	
	// Re-aligns offset, limit and capacity after the source's offset moved.
	private void updateOffsets() {
		// Index deltas are counted in this set's units: the old and new leading offsets are each
		// divided by scale and truncated. Example with scale 2, startOffset 0, old m_iLdOffset 4
		// and a source offset of 10: n is 10, sourceIndex 5, thisIndex 2, so the delta is -3, and
		// limit 20, offset 4 and capacity 30 become 17, 1 and 27. Only limit and offset are
		// clamped at zero; capacity takes the raw delta.
		int oldLdOffset = m_iLdOffset;
		int n = source.getOffset() + startOffset;
		double scale = this.scale;
		int sourceIndex = (int)(n / scale);
		int thisIndex = (int)(oldLdOffset / scale);
		int limit = Math.max(0, getLimit() + thisIndex - sourceIndex);
		int offset = Math.max(0, getOffset() + thisIndex - sourceIndex);
		int capacity = m_iCapacity + thisIndex - sourceIndex;
		m_iLdOffset = n;
		m_iOffset = offset;
		m_iLimit = limit;
		m_iCapacity = capacity;
	}

	private void updateCapacity() {
		// Capacity follows the source limit mapped into this set's index space; nothing changes if
		// it already matches.
		int newCapacity = mapIndex(source.getLimit());
		int limit = getLimit();
		int offset = getOffset();
		if (m_iCapacity != newCapacity) {
			m_iCapacity = newCapacity;
			if (newCapacity < limit) {
				// When capacity drops below the offset, the offset moves back to keep the window
				// width limit - offset, clamped at zero: limit 50, offset 40 and new capacity 30
				// give offset 20. In every branch the offset ends at or below the new capacity,
				// which then becomes the limit.
				if (newCapacity < offset) {
					setOffset(Math.max(0, newCapacity - (limit - offset)));
				}
			}
			// Runs whenever capacity changed, so the limit follows capacity upward as well as
			// downward.
			setLimit(newCapacity);
		}
	}
	
	@Override
	public final void sizeChanged(int size, byte change) {
		// Size changes are not accepted by this view.
		DataSetUtils.notSupported("ensureCapacity(I)");
	}

	@Override
	public final void ensureCapacity(int minSize) {
		DataSetUtils.notSupported("ensureCapacity(I)");
	}

	@Override
	public final void setDatum2S(int index, short datum) {
		// Writes are not accepted through this view; every setDatum2 variant reports not
		// supported.
		DataSetUtils.notSupported("setDatum2S(I,S)");
	}

	@Override
	public final void setDatum2I(int index, int datum) {
		DataSetUtils.notSupported("setDatum2I(I,I)");
	}

	@Override
	public final void setDatum2F(int index, float datum) {
		DataSetUtils.notSupported("setDatum2F(I,F)");
	}

	@Override
	public final void setDatum2D(int index, double datum) {
		DataSetUtils.notSupported("setDatum2D(I,D)");
	}

	@Override
	public void setDatum2L(int index, long datum) {
		DataSetUtils.notSupported("setDatum2L(I,D)");
	}

	@Override
	public int setDatum2C(int index, CharSequence value, int valueIndex, int length) {
		DataSetUtils.notSupported("setDatum2C(I,CharSequence,I)");
		return -1;
	}

	@Override
	public final void setDatum2B(int index, byte datum) {
		DataSetUtils.notSupported("setDatum2I(I,B)");
	}
	
	@Override
	public final short getDatum2S(int index) {
		return getDatum2S(index, false);
	}
	
	@Override
	public final short getDatum2S(int index, boolean allowNoCommit) {
		// Takes a display index; with the default accessor it is mapped by mapToGetIndex and read
		// back through getDatum2SAbs, which forwards to source.
		return accessor.getShort(this, index, allowNoCommit);
	}

	final int mapIndex(int index) {
		// Converts a source index into this set's index space using the current m_iLdOffset and
		// the fixed scale, so results shift once updateOffsets moves m_iLdOffset.
		return DataSetUtils.scaleIndex(index, m_iLdOffset, scale);
	}
	
	@Override
	public final short getDatum2SAbs(int index) {
		// The absolute index is passed to source unchanged; every Abs getter below does the same.
		return source.getDatum2SAbs(index);
	}

	@Override
	public final short getDatum2SAbs(int index, boolean allowNoCommit) {
		return source.getDatum2SAbs(index, allowNoCommit);
	}

	@Override
	public final int getDatum2IAbs(int index) {
		return source.getDatum2IAbs(index);
	}

	@Override
	public final int getDatum2IAbs(int index, boolean allowNoCommit) {
		return source.getDatum2IAbs(index, allowNoCommit);
	}

	@Override
	public final float getDatum2FAbs(int index) {
		return source.getDatum2FAbs(index);
	}
	
	@Override
	public final float getDatum2FAbs(int index, boolean allowNoCommit) {
		return source.getDatum2FAbs(index, allowNoCommit);
	}

	@Override
	public final int getDatum2I(int index) {
		return getDatum2I(index, false);
	}
	
	@Override
	public final int getDatum2I(int index, boolean allowNoCommit) {
		return accessor.getInt(this, index, allowNoCommit);
	}

	@Override
	public final float getDatum2F(int index) {
		// Float, double and byte reads use the accessor methods that take no allowNoCommit flag.
		return accessor.getFloat(this, index);
	}

	@Override
	public final double getDatum2D(int index) {
		return accessor.getDouble(this, index);
	}

	@Override
	public long getDatum2L(int index) {
		return accessor.getLong(this, index, false);
	}
	
	@Override
	public long getDatum2LAbs(int index) {
		return source.getDatum2LAbs(index);
	}

	@Override
	public long getDatum2L(int index, boolean allowNoCommit) {
		return accessor.getLong(this, index, allowNoCommit);
	}
	
	@Override
	public long getDatum2LAbs(int index, boolean allowNoCommit) {
		return source.getDatum2LAbs(index, allowNoCommit);
	}
	
	@Override
	public final double getDatum2DAbs(int index) {
		return source.getDatum2DAbs(index);
	}

	@Override
	public final double getDatum2DAbs(int index, boolean allowNoCommit) {
		return source.getDatum2DAbs(index, allowNoCommit);
	}

	@Override
	public byte getDatum2B(int index) {
		return accessor.getByte(this, index);
	}

	@Override
	public byte getDatum2BAbs(int index) {
		return source.getDatum2BAbs(index);
	}

	@Override
	public final CharSequence getDatum2C(int index, int length) {
		return getDatum2C(index, length, false);
	}

	@Override
	public CharSequence getDatum2C(int index, int length, boolean allowNoCommit) {
		return accessor.getChars(this, index, length, allowNoCommit);
	}

	@Override
	public final CharSequence getDatum2CAbs(int index, int length) {
		return source.getDatum2CAbs(index, length);
	}

	@Override
	public final CharSequence getDatum2CAbs(int index, int length, boolean allowNoCommit) {
		return source.getDatum2CAbs(index, length, allowNoCommit);
	}

	@Override
	public int determineSize(int offset) {
		return source.determineSize(offset);
	}

	@Override
	protected int shiftImpl(int toOffset, int fromIndex, int toIndex) {
		DataSetUtils.notSupported("shiftImpl(I,I,I)");
		return -1;
	}

	@Override
	protected E createOrphanData(int offset) {
		// This view never creates backing data of its own.
		DataSetUtils.notImplemented(this, "createOrphanData(I)");
		return null;
	}

	@Override
	public DataSet<E> deriveImpl(int offset, int limit, int ldOffset) {
		// Derivation is delegated to source, so this view's scaling is not applied to the derived
		// set.
		return source.derive(offset, limit, ldOffset);
	}

	@Override
	protected void clearDataImpl() {
		// Unregisters this observer and drops source; the null check makes a second call do
		// nothing. Methods that forward to source must not be called afterwards.
		if (source != null) {
			source.deleteObserver(this);
			source = null;
		}
	}

	@Override
	public final byte getDataType() {
		return dataType;
	}

	@Override
	public final E getData() {
		// Returns whatever the source returns as its data.
		return source.getData();
	}

	@Override
	public final double getMax() {
		return max;
	}

	@Override
	public final double getMin() {
		return min;
	}

	@Override
	public void setMax(double max) {
		// Only a changed value reaches the superclass; because the field starts at 0.0, an initial
		// max of 0.0 is never forwarded.
		if (this.max != max) {
			this.max = max;
			super.setMax(max);
		}
	}

	@Override
	public void setMin(double min) {
		if (this.min != min) {
			this.min = min;
			super.setMin(min);
		}
	}

	@Override
	public final int getPaddingUnit() {
		return source.getPaddingUnit();
	}

	@Override
	public int mapToUnsortedGetIndex(int displayIndex) {
		// Maps through this set's own mapping first, then through the source's mapping.
		int result = super.mapToUnsortedGetIndex(displayIndex);
		return source.mapToUnsortedGetIndex(result);
	}

	@Override
	public Object swap(int index0, int fromIndex0, int index1, int fromIndex1, Object target) {
		DataSetUtils.notSupported("swap(I,I,I,I)");
		return null;
	}

	@Override
	public void datumAdded(DataSet<?> dataSet, int index, double value, int capacity) {
		// Growth of the source can change the mapped capacity, so it is recomputed.
		updateCapacity();
	}

	@Override
	public void datumUpdated(DataSet<?> dataSet, int index, double value) {
		// do nothing
	}

	@Override
	public void dataAdded(DataSet<?> dataSet, int start, int end, int capacity) {
		updateCapacity();
	}

	@Override
	public void dataInserted(DataSet<?> dataSet, int start, int end, int capacity) {
		updateCapacity();
	}

	@Override
	public void dataUpdated(DataSet<?> dataSet, int start, int end, int capacity) {
		updateCapacity();
	}
	
	@Override
	public void offsetChanged(DataSet<?> dataSet, int offset) {
		// A moved source offset shifts all mapped indices; updateOffsets realigns offset, limit
		// and capacity.
		updateOffsets();
	}

	@Override
	public void limitChanged(DataSet<?> dataSet, int limit) {
		// Capacity is refreshed first; the limit then becomes the mapped source limit, which can
		// replace the limit updateCapacity set.
		updateCapacity();
		if (limited) {
			setLimit(mapIndex(limit));
		}
	}
	
	@Override
	public void fireDatumAddedFromObserved(DataSet<?> dataSet, int index, double value, int capacity) {
		// The source value is ignored and the datum is re-read from this set. index - getOffset()
		// turns the mapped index into a display index for getDatum.
		index = mapIndex(index);
		// A source add counts as an add here only when its mapped index lands exactly on this
		// set's capacity; otherwise it falls inside an existing scaled slot and is reported as an
		// update.
		if (index == m_iCapacity) {
			super.fireDatumAdded(this, index, getDatum(index - getOffset()), m_iCapacity);
		} else {
			super.fireDatumUpdated(this, index, getDatum(index - getOffset()), m_iCapacity);
		}
	}

	@Override
	public void fireDatumUpdatedFromObserved(DataSet<?> dataSet, int index, double value, int capacity) {
		// Unlike the add case, the source value is passed on unchanged.
		super.fireDatumUpdated(this, mapIndex(index), value, m_iCapacity);
	}

	@Override
	public void fireDataAddedFromObserved(DataSet<?> dataSet, int start, int end, int capacity) {
		start = mapIndex(start);
		end = mapIndex(end);
		// Example: mapped start 9 and end 10 with capacity 10 collapse into a single datumAdded
		// for slot 9; any wider or interior range is re-fired as a range.
		if (end - start == 1 && end == m_iCapacity) {
			super.fireDatumAdded(this, start, getDatum(start - getOffset()), m_iCapacity);
		} else {
			super.fireDataAdded(this, start, end, m_iCapacity);
		}
	}

	@Override
	public void fireDataInsertedFromObserved(DataSet<?> dataSet, int start, int end, int capacity) {
		super.fireDataInserted(this, mapIndex(start), mapIndex(end), m_iCapacity);
	}

	@Override
	public void fireDataUpdatedFromObserved(DataSet<?> dataSet, int start, int end, int capacity) {
		start = mapIndex(start);
		end = mapIndex(end);
		// A range that maps to one slot is reported as a single update, with the value re-read
		// from this set.
		if (end - start == 1) {
			super.fireDatumUpdated(this, start, getDatum(start - getOffset()), m_iCapacity);
		} else {
			super.fireDataUpdated(this, start, end, m_iCapacity);
		}
	}
	
	@Override
	public void fireLimitChangedFromObserved(DataSet<?> dataSet, int limit) {
		// The source limit is ignored; this set's own limit is passed as both arguments.
		fireLimitChanged(getLimit(), getLimit());
	}

	@Override
	public void fireOffsetChangedFromObserved(DataSet<?> dataSet, int offset) {
		fireOffsetChanged(getOffset());
	}

	@Override
	public DataSet<?> getObservingSet() {
		// This is source, or null after clearDataImpl.
		return source;
	}
	
	/**
	 * Converts a display index into an absolute one with the given set's mapToGetIndex and reads
	 * it through the same set's Abs getter, passing allowNoCommit where the overload takes it.
	 */
	private static class DirectDatumAccessor implements DatumAccessor {

		@Override
		public short getShort(DataSet<?> dataSet, int displayIndex, boolean allowNoCommit) {
			return dataSet.getDatum2SAbs(dataSet.mapToGetIndex(displayIndex, allowNoCommit), allowNoCommit);
		}

		@Override
		public final int getInt(DataSet<?> dataSet, int displayIndex, boolean allowNoCommit) {
			return dataSet.getDatum2IAbs(dataSet.mapToGetIndex(displayIndex, allowNoCommit), allowNoCommit);
		}

		@Override
		public final float getFloat(DataSet<?> dataSet, int displayIndex) {
			return dataSet.getDatum2FAbs(dataSet.mapToGetIndex(displayIndex));
		}

		@Override
		public final double getDouble(DataSet<?> dataSet, int displayIndex) {
			return dataSet.getDatum2DAbs(dataSet.mapToGetIndex(displayIndex));
		}

		@Override
		public long getLong(DataSet<?> dataSet, int displayIndex, boolean allowNoCommit) {
			return dataSet.getDatum2LAbs(dataSet.mapToGetIndex(displayIndex, allowNoCommit), allowNoCommit);
		}

		@Override
		public byte getByte(DataSet<?> dataSet, int displayIndex) {
			return dataSet.getDatum2BAbs(dataSet.mapToGetIndex(displayIndex));
		}

		@Override
		public CharSequence getChars(DataSet<?> dataSet, int displayIndex, int length, boolean allowNoCommit) {
			return dataSet.getDatum2CAbs(dataSet.mapToGetIndex(displayIndex, allowNoCommit), length, allowNoCommit);
		}

	}
	
}
