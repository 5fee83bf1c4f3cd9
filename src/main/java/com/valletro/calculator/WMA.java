/*
 * Each output is the weighted sum of one full window of arity source values divided by the sum of
 * the weights 1..arity. The outputs are written in order into a result set that has one slot per
 * window.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * Weighted moving average: over each window of arity values the newest weighs arity and the
 * oldest 1, divided by arity*(arity+1)/2.
 */
@FunctionDefinition(
		symbol = "WMA",
		numberOfSources = 1,
		numberOfParameters = 1,
		argumentType = {Number.class, DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class WMA extends AritySetFunction<AritySetFunction.Context> {

	static final WMA SINGLETON = new WMA();

	@Override
	public DataSet<?> calculate(Context context) {
		DataSet<?> source = context.getSource();
		int arity = context.getArity();
		int endIdx = source.getLength() - 1;
		// The length passed is source length - arity + 1, one slot per full window: 5 values with
		// arity 3 give 4 - 3 + 2 = 3 outputs, for the windows ending at indices 2, 3 and 4.
		DataSet<?> data = super.createResultSet(source, context.getResult(), endIdx - arity + 2, super.generateKey(context));
		// A nonpositive arity, or fewer values than arity, returns the result set with nothing
		// written into it.
		if (arity <= 0 || arity - 1 > endIdx) {
			return data;
		}
		// The 2.0 makes the halving a floating-point division; arity 3 gives 6.
		double weights = arity * (arity + 1) / 2.0;
		int dataIdx = 0;
		// i is the newest index of each window, so output 0 belongs to the window ending at arity
		// - 1.
		for (int i = arity - 1; i <= endIdx; i++) {
			double sum = 0;
			for (int k = 0; k < arity; k++) {
				// k counts back from the newest value: with arity 3 at i = 4, sum = 3*v4 + 2*v3 +
				// 1*v2.
				sum += (arity - k) * source.getDatum2D(i - k);
			}
			double wma = sum / weights;
			data.setDatum2D(dataIdx++, wma);
			FunctionUtilities.calculateRange(data, wma);
		}
		return data;
	}

	@Override
	public String getSymbol() {
		return "WMA";
	}
}
