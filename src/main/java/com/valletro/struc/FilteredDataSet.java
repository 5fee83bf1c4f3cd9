package com.valletro.struc;

import app.filter.Filter2;

/**
 * A read-only view of the elements of a source set that a filter keeps: view index k reads the
 * source at the k-th index of the filter's result. The view follows the result as the filter
 * updates it on source changes.
 */
class FilteredDataSet<E> extends ScaledDataSet<E> {
	private final Filter2 filter;
	private DataSet<?> indices;

	FilteredDataSet(DataSet<E> source, Filter2 filter) {
		this(source, filter, resultOf(filter));
	}

	private FilteredDataSet(DataSet<E> source, Filter2 filter, DataSet<?> indices) {
		super(source, 0, 0, source.getPadding(), source.getPaddingGroupSize(), indices.getLength(), indices.getLength(),
				(byte) 126, source.getMax(), source.getMin(), new LookupMapper(), null);
		this.filter = filter;
		this.indices = indices;
		((LookupMapper) m_oIdxResolver).view = this;
	}

	private static DataSet<?> resultOf(Filter2 filter) {
		final DataSet<?> result = filter.getResult();
		return result != null ? result : filter.combine(null);
	}

	/** Takes the filter's current result and resizes the view to it. */
	private void refresh() {
		final DataSet<?> result = filter.getResult();
		if (result != null)
			indices = result;
		m_iCapacity = indices.getLength();
		m_iOffset = Math.min(m_iOffset, m_iCapacity);
		m_iLimit = m_iCapacity;
	}

	@Override
	public void dataAdded(DataSet<?> dataSet, int start, int end, int capacity) {
		refresh();
	}

	@Override
	public void dataInserted(DataSet<?> dataSet, int start, int end, int capacity) {
		refresh();
	}

	@Override
	public void dataUpdated(DataSet<?> dataSet, int start, int end, int capacity) {
		refresh();
	}

	@Override
	public void datumAdded(DataSet<?> dataSet, int index, double value, int capacity) {
		refresh();
	}

	@Override
	public void limitChanged(DataSet<?> dataSet, int limit) {
		refresh();
	}

	/** Maps a view index to the source index held in the result. */
	private static final class LookupMapper extends IndexMapper.DelegatingMapper {
		FilteredDataSet<?> view;

		LookupMapper() {
			super(IndexMapper.PADDED_MAPPER);
		}

		private int lookup(AbstractDataSet<?> ds, int index) {
			final int k = ds.m_iOffset + index;
			return view != null && k < view.indices.getLength() ? view.indices.getDatum2I(k) : k;
		}

		@Override
		public int mapToGetIndex(AbstractDataSet<?> ds, int index) {
			return lookup(ds, index);
		}

		@Override
		public int mapToSetIndex(AbstractDataSet<?> ds, int index) {
			return lookup(ds, index);
		}

		@Override
		public int mapToDataIndex(AbstractDataSet<?> ds, int index) {
			return lookup(ds, index);
		}
	}
}
