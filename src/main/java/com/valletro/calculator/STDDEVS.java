/*
 * Computes one band value for each window that ends at source index i, from arity-1 to the last
 * index. Each window is read twice: once for the mean and once for the squared deviations. The
 * result set starts at the first full window, and its range widens as each value is written.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * Bollinger band: the simple average of each window of arity values plus deviation times their
 * standard deviation (population form). A negative deviation gives the lower band.
 */
@FunctionDefinition(
		symbol = "BOLL",
		numberOfSources = 1,
		numberOfParameters = 2,
		argumentType = {Number.class, Number.class, DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class STDDEVS extends AritySetFunction<AritySetFunction.Context> {

	static final STDDEVS SINGLETON = new STDDEVS();

	@Override
	public DataSet<?> calculate(Context context) {
		DataSet<?> source = context.getSource();
		int arity = context.getArity();
		// The multiplier is parameter 1, with 2 as the fallback given to getDoubleValue; the
		// window length comes from the context.
		double deviation = super.getDoubleValue(context.getParameters(), 1, 2);
		int endIdx = source.getLength() - 1;
		// endIdx - arity + 2 equals length - arity + 1, one value per full window; for example, 10
		// values and arity 4 give 7.
		DataSet<?> data = super.createResultSet(source, context.getResult(), endIdx - arity + 2, super.generateKey(context));
		// A non-positive arity, or fewer values than arity, returns the set without writing any
		// value.
		if (arity <= 0 || arity - 1 > endIdx) {
			return data;
		}
		int dataIdx = 0;
		for (int i = arity - 1; i <= endIdx; i++) {
			double sum = 0;
			for (int k = 0; k < arity; k++) {
				sum += source.getDatum2D(i - k);
			}
			double mean = sum / arity;
			double sq = 0;
			for (int k = 0; k < arity; k++) {
				double d = source.getDatum2D(i - k) - mean;
				sq += d * d;
			}
			// Worked example: values 1, 2, 3 with arity 3 give mean 2 and sq 2, so the spread is
			// sqrt(2/3) ≈ 0.816; with deviation 2 the band is ≈ 3.633.
			double band = mean + deviation * Math.sqrt(sq / arity);
			data.setDatum2D(dataIdx++, band);
			FunctionUtilities.calculateRange(data, band);
		}
		return data;
	}

	@Override
	public String getSymbol() {
		return "BOLL";
	}
}
