package com.valletro.calculator;

import java.util.Arrays;
import java.util.Comparator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

import search.SearchSpec;

/**
 * Static entry points of the calculator: searches and sorting over DataSets, and the indicator
 * functions the charts use, each delegating to its function class.
 */
public final class Functions {

	private Functions() {
	}

	/** {min, max, min index, max index} over the set's view. */
	public static double[] MIN_MAX(DataSet<?> ds) {
		return MIN_MAX.SINGLETON.calculate(ds);
	}

	/**
	 * Binary search of an ascending view: the index of value, or -(insertion point) - 1.
	 */
	public static int BSEARCH(DataSet<?> ds, double value) {
		int lo = 0;
		int hi = ds.getLength() - 1;
		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			final double d = ds.getDatum(mid);
			if (d < value)
				lo = mid + 1;
			else if (d > value)
				hi = mid - 1;
			else
				return mid;
		}
		return -(lo + 1);
	}

	/**
	 * Linear search of the view from its start: the first index holding value, or -1. The view
	 * need not be sorted; mode is not used by the scan.
	 */
	public static int LSEARCH(DataSet<?> ds, double value, int mode) {
		final int len = ds.getLength();
		for (int i = 0; i < len; i++)
			if (ds.getDatum(i) == value)
				return i;
		return -1;
	}

	/**
	 * The last index of an ascending view whose value is at or below value, or -1; a clause keeps
	 * the search to its range.
	 */
	public static int FLOORSEARCH(DataSet<?> ds, double value, SearchSpec.SearchClause clause) {
		final int from = clause == null ? 0 : Math.max(0, clause.fromIndex);
		final int to = clause == null ? ds.getLength() : Math.min(ds.getLength(), clause.toIndex);
		int lo = from;
		int hi = to - 1;
		int found = -1;
		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			if (ds.getDatum(mid) <= value) {
				found = mid;
				lo = mid + 1;
			} else
				hi = mid - 1;
		}
		return found;
	}

	/**
	 * The first index of an ascending view whose value is at or above value, or -1.
	 */
	public static int CEILINGSEARCH(DataSet<?> ds, double value, SearchSpec.SearchClause clause) {
		final int from = clause == null ? 0 : Math.max(0, clause.fromIndex);
		final int to = clause == null ? ds.getLength() : Math.min(ds.getLength(), clause.toIndex);
		int lo = from;
		int hi = to - 1;
		int found = -1;
		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			if (ds.getDatum(mid) >= value) {
				found = mid;
				hi = mid - 1;
			} else
				lo = mid + 1;
		}
		return found;
	}

	/** FLOORSEARCH over the whole data from index 0, ignoring the offset; the index is absolute. */
	public static int UNADJUSTEDFLOORSEARCH(DataSet<?> ds, double value) {
		final int offset = ds.getOffset();
		final int found = FLOORSEARCH(absolute(ds), value, null);
		restore(ds, offset);
		return found;
	}

	/** CEILINGSEARCH over the whole data from index 0, ignoring the offset; the index is absolute. */
	public static int UNADJUSTEDCEILINGEARCH(DataSet<?> ds, double value) {
		final int offset = ds.getOffset();
		final int found = CEILINGSEARCH(absolute(ds), value, null);
		restore(ds, offset);
		return found;
	}

	private static DataSet<?> absolute(DataSet<?> ds) {
		ds.setOffset(0);
		return ds;
	}

	private static void restore(DataSet<?> ds, int offset) {
		ds.setOffset(offset);
	}

	/**
	 * The view's indices in sorted order, as an int set. With sortIndex -1 every element is a key;
	 * otherwise each padding group is one entry keyed by its element at sortIndex. Ties are broken
	 * by extraKey when given. A direction above 0 sorts descending.
	 */
	public static DataSet<?> QSORT(DataSet<?> ds, final DataSet<?> extraKey, int sortIndex, byte direction,
			boolean stable, int algorithm) {
		final int group = sortIndex == -1 ? 1 : Math.max(1, ds.getPaddingGroupSize());
		final int slot = sortIndex == -1 ? 0 : sortIndex;
		final int count = ds.getLength() / group;
		final double[] keys = new double[count];
		final Integer[] order = new Integer[count];
		for (int i = 0; i < count; i++) {
			keys[i] = ds.getDatum(i * group + slot);
			order[i] = i;
		}
		final int sign = direction > 0 ? -1 : 1;
		Arrays.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				int c = Double.compare(keys[a], keys[b]);
				if (c == 0 && extraKey != null && a < extraKey.getLength() && b < extraKey.getLength())
					c = Double.compare(extraKey.getDatum(a), extraKey.getDatum(b));
				return sign * c;
			}
		});
		final int[] result = new int[count];
		for (int i = 0; i < count; i++)
			result[i] = order[i];
		return DataSets.IntSeriesFactory.wrapInts(result);
	}
}
