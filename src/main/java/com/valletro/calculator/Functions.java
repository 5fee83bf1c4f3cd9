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

	/**
	 * The value n places before an absolute index (counted from the start of the data, not the
	 * view); outside the data it is the undefined marker -2.147483648E09.
	 */
	public static double REFABS(DataSet<?> ds, int index, int n) {
		final int i = index - n;
		if (i < 0 || i >= ds.getLimit())
			return FormulaCalculator.UNDEFINED;
		return ds.getDatumLAbs(i);
	}

	/**
	 * Runs a set function on its parameters and sources. With sync the result is the function
	 * set: it lines up with the primary source (undefined -2.147483648E09 before the first
	 * value) and follows the source's changes. Otherwise it is the plain result, which starts at
	 * the first computed value. A target set is filled instead of a new one.
	 */
	private static <Fx extends Function.ISetFunction2.ISetContext> DataSet<?> run(SetFunction<Fx> function,
			DataSet<?> target, boolean sync, Object params, DataSet<?>... sources) {
		final Fx context = function.init(params, sources);
		if (target != null)
			context.setResult(target);
		return sync ? function.execute(context) : function.calculate(context);
	}

	/** Simple moving average over period values. */
	public static DataSet<?> SMA(int period, DataSet<?> source, DataSet<?> target, boolean sync) {
		return run(SMA.SINGLETON, target, sync, period, source);
	}

	/** Weighted moving average over period values. */
	public static DataSet<?> WMA(int period, DataSet<?> source, DataSet<?> target, boolean sync) {
		return run(WMA.SINGLETON, target, sync, period, source);
	}

	/** Exponential moving average, seeded with the simple average of the first period values. */
	public static DataSet<?> EMA(int period, DataSet<?> source, DataSet<?> target, boolean sync) {
		return run(EMA2.SINGLETON, target, sync, period, source);
	}

	/** The MACD line: EMA of the shorter of the two periods minus EMA of the longer. */
	public static DataSet<?> EMADiff(int period1, int period2, DataSet<?> source, DataSet<?> target, boolean sync) {
		return run(EMAD.SINGLETON, target, sync, new Object[] { period1, period2 }, source);
	}

	/** Bollinger band: the period average plus deviation standard deviations. */
	public static DataSet<?> STDDEVS(int period, int deviation, DataSet<?> source, DataSet<?> target, boolean sync) {
		return run(STDDEVS.SINGLETON, target, sync, new Object[] { period, deviation }, source);
	}

	/**
	 * Parabolic SAR over high and low. The acceleration step and its maximum come in hundredths
	 * of a percent (200 for 2%), SAR itself takes percent.
	 */
	public static DataSet<?> SAR(float acceleration, float maximum, DataSet<?> high, DataSet<?> low, boolean sync) {
		return SAR.g_uniqueInstance.execute(new Object[] { acceleration / 100, maximum / 100 }, high, low);
	}

	/** Relative strength index over period changes. */
	public static DataSet<?> RSI(int period, DataSet<?> source, DataSet<?> target, boolean sync) {
		return run(RSI2.SINGLETON, target, sync, period, source);
	}

	/** Momentum: the value minus the value period places before. */
	public static DataSet<?> MTM(int period, DataSet<?> source, boolean sync) {
		return run(MTM2.SINGLETON, null, sync, period + 1, source);
	}

	/** Rate of change in percent over period places. */
	public static DataSet<?> ROC(int period, DataSet<?> source, boolean sync) {
		return run(ROC.SINGLETON, null, sync, period, source);
	}

	/** Fast stochastic %K over period bars. */
	public static DataSet<?> FASTK(int period, DataSet<?> open, DataSet<?> high, DataSet<?> low, DataSet<?> close,
			DataSet<?> target, boolean sync) {
		return run(FASTK.SINGLETON, target, sync, period, open, high, low, close);
	}

	/** Williams %R over period bars. */
	public static DataSet<?> WILLIAMR(int period, DataSet<?> open, DataSet<?> high, DataSet<?> low, DataSet<?> close,
			DataSet<?> target, boolean sync) {
		return run(WILLIAMR.SINGLETON, target, sync, period, open, high, low, close);
	}

	/** On-balance volume; period is the window OBV starts after. */
	public static DataSet<?> OBV(int period, DataSet<?> close, DataSet<?> volume, DataSet<?> target, boolean sync) {
		return run(OBV.SINGLETON, target, sync, period, close, volume);
	}

	/** Price volume trend. */
	public static DataSet<?> PVT(DataSet<?> close, DataSet<?> volume, DataSet<?> target, boolean sync) {
		return run(PVT.SINGLETON, target, sync, null, close, volume);
	}

	/** Positive directional indicator +DI over period bars. */
	public static DataSet<?> DIPos(int period, DataSet<?> high, DataSet<?> low, DataSet<?> close, DataSet<?> target,
			boolean sync) {
		return run(DIP.SINGLETON, target, sync, period, high, low, close);
	}

	/** Negative directional indicator -DI over period bars. */
	public static DataSet<?> DINeg(int period, DataSet<?> high, DataSet<?> low, DataSet<?> close, DataSet<?> target,
			boolean sync) {
		return run(DIN.SINGLETON, target, sync, period, high, low, close);
	}

	/** Average directional index from +DI and -DI. */
	public static DataSet<?> ADX(int period, DataSet<?> plusDI, DataSet<?> minusDI, DataSet<?> target, boolean sync) {
		return run(ADX.SINGLETON, target, sync, period, plusDI, minusDI);
	}

	/** The first set minus the others, index by index. */
	public static DataSet<?> MINUS(DataSet<?> first, DataSet<?> second, boolean sync) {
		return MINUSV.SINGLETON.execute(null, first, second);
	}

	/** The product of the sets, index by index. */
	public static DataSet<?> MULTIPLYV(DataSet<?>[] sources, boolean sync) {
		return MULTIPLYV.getInstance().execute(null, sources);
	}

	/**
	 * The distinct values of a set in the order they first appear, as an int set; with sorted
	 * the set is taken as ascending and only changes from the previous value are kept.
	 */
	public static DataSet<?> UNIQUE(DataSet<?> source, boolean sorted) {
		final int len = source.getLength();
		final int[] values = new int[len];
		int n = 0;
		final java.util.HashSet<Integer> seen = sorted ? null : new java.util.HashSet<Integer>();
		for (int i = 0; i < len; i++) {
			final int v = source.getDatum2I(i);
			if (sorted ? n == 0 || values[n - 1] != v : seen.add(v))
				values[n++] = v;
		}
		return DataSets.IntSeriesFactory.wrapInts(Arrays.copyOf(values, n));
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
