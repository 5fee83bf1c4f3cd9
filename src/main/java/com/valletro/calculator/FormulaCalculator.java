package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * The building blocks of the arity functions' formulas, each evaluated at one index of its
 * sets. A value that cannot be had (an index before the start, a window longer than the data
 * so far) is the undefined marker -2.147483648E09, and any formula given one yields it too.
 */
class FormulaCalculator {

	static final double UNDEFINED = -2.147483648E09;

	static boolean isUndefined(double d) {
		return d == UNDEFINED;
	}

	/** The value n places before index (n below 0 looks ahead). */
	double REF(DataSet<?> ds, int index, int n) {
		final int i = index - n;
		if (i < 0 || n < 0 && i >= ds.getLength())
			return UNDEFINED;
		return ds.getDatum(i);
	}

	/** Same as REF: the series moved n places later. */
	double SHIFT(DataSet<?> ds, int index, int n) {
		return REF(ds, index, n);
	}

	/**
	 * Writes value at index and widens the set's range to include it. A set variable of an arity
	 * function keeps only its last values, so an index past its window writes the newest slot.
	 */
	void SET(DataSet<?> ds, int index, double value) {
		if (ds instanceof AritySetFunction2.Context.DataSetArityCachedSet)
			index = ((AritySetFunction2.Context.DataSetArityCachedSet<?>) ds).getSafeIndex(index);
		ds.setDatum(index, value);
		if (!isUndefined(value))
			FunctionUtilities.calculateRange(ds, value);
	}

	/** Sum of the n values ending at index. */
	double SUM(DataSet<?> ds, int index, int n) {
		if (n <= 0 || index - n + 1 < 0)
			return UNDEFINED;
		double sum = 0;
		for (int k = 0; k < n; k++) {
			final double d = REF(ds, index, k);
			if (isUndefined(d))
				return UNDEFINED;
			sum += d;
		}
		return sum;
	}

	/** Mean of the n values ending at index. */
	double AVG(DataSet<?> ds, int index, int n) {
		final double sum = SUM(ds, index, n);
		return isUndefined(sum) ? UNDEFINED : sum / n;
	}

	/**
	 * Simple moving average of the n values ending at index; with the previous average known,
	 * the value leaving the window is taken out and the new one added.
	 */
	double SMA(DataSet<?> ds, int index, int n, double previous) {
		if (isUndefined(previous) || index - n < 0)
			return AVG(ds, index, n);
		final double in = REF(ds, index, 0);
		final double out = REF(ds, index, n);
		if (isUndefined(in) || isUndefined(out))
			return AVG(ds, index, n);
		return previous + (in - out) / n;
	}

	/**
	 * Exponential moving average with k = 2 / (n + 1); it starts from the simple average of the
	 * first n values.
	 */
	double EMA(DataSet<?> ds, int index, int n, double previous) {
		final double v = REF(ds, index, 0);
		if (isUndefined(v))
			return UNDEFINED;
		if (isUndefined(previous))
			return AVG(ds, index, n);
		return previous + 2.0 / (n + 1) * (v - previous);
	}

	/** Weighted moving average: the newest value weighs n, the oldest 1. */
	double WMA(DataSet<?> ds, int index, int n, double previous) {
		if (n <= 0 || index - n + 1 < 0)
			return UNDEFINED;
		double sum = 0;
		for (int k = 0; k < n; k++) {
			final double d = REF(ds, index, k);
			if (isUndefined(d))
				return UNDEFINED;
			sum += (n - k) * d;
		}
		return sum / (n * (n + 1) / 2.0);
	}

	/** Rate of change in percent over n places. */
	double ROC(DataSet<?> ds, int index, int n) {
		final double v = REF(ds, index, 0);
		final double old = REF(ds, index, n);
		if (isUndefined(v) || isUndefined(old) || old == 0)
			return UNDEFINED;
		return (v - old) / old * 100;
	}

	/**
	 * Standard deviation of the n values ending at index about mean; sample divides by n - 1,
	 * otherwise by n.
	 */
	double STDDEV(DataSet<?> ds, double mean, int index, int n, boolean sample) {
		if (isUndefined(mean) || n <= 0 || index - n + 1 < 0 || (sample && n < 2))
			return UNDEFINED;
		double sq = 0;
		for (int k = 0; k < n; k++) {
			final double d = REF(ds, index, k);
			if (isUndefined(d))
				return UNDEFINED;
			sq += (d - mean) * (d - mean);
		}
		return Math.sqrt(sq / (sample ? n - 1 : n));
	}

	/**
	 * Money flow volume: the close's place in the bar's range, from -1 at the low to +1 at the
	 * high, times the volume, times factor; a bar with no range gives 0.
	 */
	double MFV(DataSet<?> high, DataSet<?> low, DataSet<?> close, DataSet<?> volume, int index, double factor) {
		final double h = REF(high, index, 0);
		final double l = REF(low, index, 0);
		final double c = REF(close, index, 0);
		final double v = REF(volume, index, 0);
		if (isUndefined(h) || isUndefined(l) || isUndefined(c) || isUndefined(v))
			return UNDEFINED;
		if (h == l)
			return 0;
		return ((c - l) - (h - c)) / (h - l) * v * factor;
	}

	/** True low: the lower of the low and the previous close. */
	double TL(DataSet<?> low, DataSet<?> close, int index) {
		final double l = REF(low, index, 0);
		final double pc = REF(close, index, 1);
		return isUndefined(pc) ? l : Math.min(l, pc);
	}

	/** Buying pressure: the close above the true low. */
	double BP(DataSet<?> close, DataSet<?> trueLow, int index) {
		final double c = REF(close, index, 0);
		final double tl = REF(trueLow, index, 0);
		if (isUndefined(c) || isUndefined(tl))
			return UNDEFINED;
		return c - tl;
	}

	/** True range: from the lower of low and previous close to the higher of high and previous close. */
	double TR(DataSet<?> high, DataSet<?> low, DataSet<?> close, int index) {
		final double h = REF(high, index, 0);
		final double l = REF(low, index, 0);
		final double pc = REF(close, index, 1);
		if (isUndefined(pc))
			return h - l;
		return Math.max(h, pc) - Math.min(l, pc);
	}
}
