/*
 * Translates a data set's logical element indexes into physical buffer positions and reports its
 * extent (capacity, offset, end, free count, size) in those terms. Three field-less strategies
 * read the data set's leading offset, offset, limit, capacity and padding fields directly: direct
 * (contiguous), padded (a fixed stride per element) and grouped (elements packed in groups, with
 * groups spaced by the padding). DelegatingMapper forwards each call to an inner mapper. The two
 * lookup mappers extend it and rewrite only the index passed to get and set before the inner
 * mapper places it.
 */
package com.valletro.struc;

public interface IndexMapper {
	/**
	 * These three classes declare no fields, so one shared instance of each can serve every data
	 * set.
	 */
	IndexMapper DIRECT_MAPPER = new DirectMapper();
	IndexMapper GROUPED_MAPPER = new GroupedMapper();
	IndexMapper PADDED_MAPPER = new PaddedMapper();

	/**
	 * Maps a physical index back to the logical index of the data set.
	 * 
	 * @param ds
	 * @param matchingIndex
	 * @param fromIndex
	 *            The physical index
	 * @return the logical index
	 */
	public int indexOf(AbstractDataSet<?> ds, int matchingIndex, int fromIndex);

	public int getCapacity(AbstractDataSet<?> ds);

	public int getOffset(AbstractDataSet<?> ds);

	public int getEndIndex(AbstractDataSet<?> ds);

	/**
	 * Each mapper here returns m_iCapacity - m_iLimit, counted in elements, even where getCapacity
	 * reports physical units.
	 */
	public int getFreeCount(AbstractDataSet<?> ds);

	public int mapToGetIndex(AbstractDataSet<?> ds, int k);

	public int mapToSetIndex(AbstractDataSet<?> ds, int k);

	public int getSize(AbstractDataSet<?> ds);

	public int mapToDataIndex(AbstractDataSet<?> ds, int idx);

	/**
	 * Elements sit back to back. With leading offset 8 and offset 2, index 3 maps to 13, and
	 * indexOf on position 13 returns 3.
	 */
	public static final class DirectMapper implements IndexMapper {
		@Override
		public final int indexOf(AbstractDataSet<?> ds, int matchingIndex, int fromIndex) {
			return fromIndex - ds.m_iLdOffset - ds.m_iOffset;
		}

		@Override
		public final int getCapacity(AbstractDataSet<?> ds) {
			return ds.m_iCapacity;
		}

		@Override
		public final int getOffset(AbstractDataSet<?> ds) {
			return ds.m_iOffset;
		}

		@Override
		public final int getEndIndex(AbstractDataSet<?> ds) {
			return Math.min(ds.m_iLdOffset + ds.m_iLimit, ds.m_iCapacity);
		}

		@Override
		public final int getFreeCount(AbstractDataSet<?> ds) {
			return ds.m_iCapacity - ds.m_iLimit;
		}

		@Override
		public final int mapToGetIndex(AbstractDataSet<?> ds, int index) {
			return ds.m_iLdOffset + ds.m_iOffset + index;
		}

		@Override
		public final int mapToSetIndex(AbstractDataSet<?> ds, int index) {
			return ds.m_iLdOffset + ds.m_iOffset + index;
		}

		@Override
		public final int getSize(AbstractDataSet<?> ds) {
			return ds.m_iLimit - ds.m_iOffset;
		}

		@Override
		public final int mapToDataIndex(AbstractDataSet<?> ds, int idx) {
			return mapToGetIndex(ds, idx);
		}
	}

	/**
	 * Each element takes m_iPaddingInPU positions. With leading offset 0, stride 12 and offset 1,
	 * index 2 gives 36, and indexOf on 36 gives 36 / 12 - 1 = 2.
	 */
	public static final class PaddedMapper implements IndexMapper {
		@Override
		public final int indexOf(AbstractDataSet<?> ds, int matchingIndex, int fromIndex) {
			// Integer division sends every position inside one stride to the same index, and
			// matchingIndex is ignored.
			return (fromIndex - ds.m_iLdOffset) / ds.m_iPaddingInPU - ds.m_iOffset;
		}

		@Override
		public final int getCapacity(AbstractDataSet<?> ds) {
			return ds.m_iCapacity * ds.m_iPaddingInPU;
		}

		@Override
		public final int getOffset(AbstractDataSet<?> ds) {
			return ds.m_iOffset * ds.m_iPaddingInPU;
		}

		@Override
		public final int getEndIndex(AbstractDataSet<?> ds) {
			// The clamp uses getCapacityInPU rather than m_iCapacity, because the end is a
			// physical position.
			return Math.min(ds.m_iLdOffset + ds.m_iLimit * ds.m_iPaddingInPU, ds.getCapacityInPU());
		}

		@Override
		public final int getFreeCount(AbstractDataSet<?> ds) {
			return ds.m_iCapacity - ds.m_iLimit;
		}

		@Override
		public final int mapToGetIndex(AbstractDataSet<?> ds, int index) {
			return ds.m_iLdOffset + (ds.m_iOffset + index) * ds.m_iPaddingInPU;
		}

		@Override
		public final int mapToSetIndex(AbstractDataSet<?> ds, int index) {
			return ds.m_iLdOffset + (ds.m_iOffset + index) * ds.m_iPaddingInPU;
		}

		@Override
		public final int getSize(AbstractDataSet<?> ds) {
			return ds.m_iLimit - ds.m_iOffset;
		}

		@Override
		public final int mapToDataIndex(AbstractDataSet<?> ds, int idx) {
			return mapToGetIndex(ds, idx);
		}
	}

	/**
	 * Logical indexes fill groups of m_iPaddingGroupSize elements placed one padding unit apart,
	 * and each group starts m_iPaddingInPU after the previous one. The class is not final, so
	 * indexOf and toPhysicalIndex can be overridden.
	 */
	public static class GroupedMapper implements IndexMapper {
		@Override
		public int indexOf(AbstractDataSet<?> ds, int matchingIndex, int fromIndex) {
			int dataIndex = fromIndex;
			dataIndex -= ds.m_iLdOffset;
			// The matching index is scaled by the float ratio m_iPaddingInPU /
			// m_iPaddingGroupSizeInPU and truncated, the same scaling toPhysicalIndex applies to
			// its offset.
			dataIndex -= (int) (matchingIndex * ((float) ds.m_iPaddingInPU / ds.m_iPaddingGroupSizeInPU));
			// Example with unit 4, m_iPaddingInPU 24, m_iPadding 6, leading offset 0 and matching
			// index 0: position 52 is group 2, remainder 4 becomes slot 1, and the result is 1 + 2
			// * 6 = 13.
			int groupIndex = dataIndex / ds.m_iPaddingInPU;
			dataIndex = dataIndex % ds.m_iPaddingInPU / ds.getPaddingUnit();
			dataIndex += groupIndex * ds.m_iPadding;
			return dataIndex;
		}

		@Override
		public final int getCapacity(AbstractDataSet<?> ds) {
			// Element capacity is scaled by the float ratio m_iPaddingInPU /
			// m_iPaddingGroupSizeInPU and by the padding unit, then truncated.
			return (int) (ds.m_iCapacity * ((float) ds.m_iPaddingInPU / ds.m_iPaddingGroupSizeInPU) * ds.getPaddingUnit());
		}

		@Override
		public final int getOffset(AbstractDataSet<?> ds) {
			return (int) (ds.m_iOffset * ((float) ds.m_iPaddingInPU / ds.m_iPaddingGroupSizeInPU));
		}

		@Override
		public final int getEndIndex(AbstractDataSet<?> ds) {
			// The limit is mapped with a zero offset, so the end does not move with m_iOffset.
			return Math.min(toPhysicalIndex(ds, 0, ds.m_iLimit), ds.getCapacityInPU());
		}

		@Override
		public final int getFreeCount(AbstractDataSet<?> ds) {
			return ds.m_iCapacity - ds.m_iLimit;
		}

		@Override
		public final int mapToGetIndex(AbstractDataSet<?> ds, int index) {
			// Reads shift by m_iOffset. Writes in mapToSetIndex shift by it too, so the same index
			// reaches the same position for get and set.
			return toPhysicalIndex(ds, ds.m_iOffset, index);
		}

		@Override
		public final int mapToSetIndex(AbstractDataSet<?> ds, int index) {
			return toPhysicalIndex(ds, ds.m_iOffset, index);
		}

		@Override
		public final int getSize(AbstractDataSet<?> ds) {
			return ds.m_iLimit - ds.m_iOffset;
		}

		@Override
		public final int mapToDataIndex(AbstractDataSet<?> ds, int idx) {
			return toPhysicalIndex(ds, ds.m_iOffset, idx);
		}

		/**
		 * Example with unit 4, group size 3 (12 in units), m_iPaddingInPU 24 and leading offset 0:
		 * index 7 is group 2, slot 1, giving 2 * 24 + 1 * 4 = 52. Offset 3 then adds 3 * (24 / 12)
		 * = 6, giving 58. Ratios that are not exact are truncated toward zero.
		 */
		public int toPhysicalIndex(AbstractDataSet<?> ds, int offsetBeforeRemap, int logicalIndex) {
			int groupSize = ds.m_iPaddingGroupSize;
			int iColGroup = logicalIndex / groupSize;
			// A group size of zero makes this division throw ArithmeticException.
			logicalIndex = logicalIndex % groupSize;
			return ds.m_iLdOffset + iColGroup * ds.m_iPaddingInPU
					+ (int) (offsetBeforeRemap * ((float) ds.m_iPaddingInPU / ds.m_iPaddingGroupSizeInPU))
					+ logicalIndex * ds.getPaddingUnit();
		}
	}
	
	/**
	 * The index of the requesting accessor is used to look up a datum from the
	 * lookupTable DS.<br>
	 * The offset of the offsetSource DS is subtracted from the datum retrieved to
	 * determine the final result.
	 *
	 */
	public static final class DatumLookupMapper extends DelegatingMapper {
		private final DataSet<?> lookupTable;
		private final DataSet<?> offsetSource;

		DatumLookupMapper(IndexMapper delegate, DataSet<?> offsetSource, DataSet<?> lookupTable) {
			super(delegate);
			this.lookupTable = lookupTable;
			this.offsetSource = offsetSource;

		}

		@Override
		public final int mapToGetIndex(AbstractDataSet<?> ds, int index) {
			return super.mapToGetIndex(ds, toLookupIndex(ds, index));
		}

		/**
		 * Writes go through the same lookup as reads, so one index reads and writes the same slot.
		 */
		@Override
		public final int mapToSetIndex(AbstractDataSet<?> ds, int index) {
			toLookupIndex(ds, index);
			return super.mapToSetIndex(ds, toLookupIndex(ds, index));
		}

		/**
		 * Example: datum 10 at index 2 with source offset 4 gives 6, which the inner mapper then
		 * places. Indexes at or past the table length pass through unchanged. The datum is
		 * truncated to int.
		 */
		int toLookupIndex(AbstractDataSet<?> ds, int index) {
			return (index < lookupTable.getLength()) ? (int) lookupTable.getDatum(index) - offsetSource.getOffset()
					: index;
		}
	}

	/**
	 * The lookupTable DS stores a list of offsets that could be used to determine
	 * the index of the data in a DS.
	 */
	public static final class OffsetLookupMapper extends DelegatingMapper {
		private final DataSet<?> lookupTable;
		private final DataSet<?> offsetSource;

		OffsetLookupMapper(IndexMapper delegate, DataSet<?> offsetSource, DataSet<?> lookupTable) {
			super(delegate);
			this.lookupTable = lookupTable;
			this.offsetSource = offsetSource;

		}

		@Override
		public final int mapToGetIndex(AbstractDataSet<?> ds, int index) {
			return super.mapToGetIndex(ds, toLookupIndex(ds, index));
		}

		@Override
		public final int mapToSetIndex(AbstractDataSet<?> ds, int index) {
			return super.mapToSetIndex(ds, toLookupIndex(ds, index));
		}

		/**
		 * The index is split into a group of ds.getPadding() elements and a remainder, and the
		 * table rewrites only the group. Example: padding 4 and source offset 8 give source group
		 * 2; index 9 is group 2 with remainder 1; table datum 7 gives (7 - 2) * 4 + 1 = 21. Groups
		 * at or past the table length leave the index unchanged, and zero padding throws
		 * ArithmeticException.
		 */
		int toLookupIndex(AbstractDataSet<?> ds, int index) {
			int padding = ds.getPadding();
			int sourceGroupOffset = offsetSource.getOffset() / padding;
			int groupIndex = index / padding;
			int remainder = index % padding;
			// add the lookup result to the rest of the index
			return (groupIndex >= lookupTable.getLength()) ? index
					:
			((int) lookupTable.getDatum(groupIndex) - sourceGroupOffset)
					* padding + remainder;
		}
	}
	
	/**
	 * Forwards every method to the wrapped mapper. Subclasses override only what they change, so
	 * extent queries and indexOf stay those of the inner mapper.
	 */
	public static class DelegatingMapper implements IndexMapper {
		private final IndexMapper delegate;

		DelegatingMapper(IndexMapper delegate) {
			this.delegate = delegate;
		}

		@Override
		public int indexOf(AbstractDataSet<?> ds, int matchingIndex, int fromIndex) {
			return delegate.indexOf(ds, matchingIndex, fromIndex);
		}

		@Override
		public int getCapacity(AbstractDataSet<?> ds) {
			return delegate.getCapacity(ds);
		}

		@Override
		public int getOffset(AbstractDataSet<?> ds) {
			return delegate.getOffset(ds);
		}

		@Override
		public int getEndIndex(AbstractDataSet<?> ds) {
			return delegate.getEndIndex(ds);
		}

		@Override
		public int getFreeCount(AbstractDataSet<?> ds) {
			return delegate.getFreeCount(ds);
		}

		@Override
		public int mapToGetIndex(AbstractDataSet<?> ds, int index) {
			return delegate.mapToGetIndex(ds, index);
		}

		@Override
		public int mapToSetIndex(AbstractDataSet<?> ds, int index) {
			return delegate.mapToSetIndex(ds, index);
		}

		@Override
		public int getSize(AbstractDataSet<?> ds) {
			return delegate.getSize(ds);
		}

		@Override
		public int mapToDataIndex(AbstractDataSet<?> ds, int idx) {
			return delegate.mapToDataIndex(ds, idx);
		}

		IndexMapper getDelegate() {
			return delegate;
		}
	}
}
