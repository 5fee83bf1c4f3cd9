package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * Simple moving average: result index r is the mean of source r to r+arity-1, so it lines up
 * with source index r+arity-1.
 */
@FunctionDefinition(
		symbol = "SMA",
		numberOfSources = 1,
		numberOfParameters = 1,
		argumentType = {Number.class, DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class SMA extends AritySetFunction<AritySetFunction.Context> {

	static final SMA SINGLETON = new SMA();

	@Override
	public DataSet<?> calculate(Context context) {
		DataSet<?> source = context.getSource();
		int arity = context.getArity();
		int endIdx = source.getLength() - 1;
		DataSet<?> data = super.createResultSet(source, context.getResult(), endIdx - arity + 2, super.generateKey(context));
		if (arity <= 0 || arity - 1 > endIdx) {
			return data;
		}
		// A running sum: each step adds the newest value and drops the one leaving the window.
		double sum = 0;
		for (int i = 0; i < arity - 1; i++) {
			sum += source.getDatum2D(i);
		}
		int dataIdx = 0;
		for (int i = arity - 1; i <= endIdx; i++) {
			sum += source.getDatum2D(i);
			double avg = sum / arity;
			data.setDatum2D(dataIdx++, avg);
			FunctionUtilities.calculateRange(data, avg);
			sum -= source.getDatum2D(i - arity + 1);
		}
		return data;
	}

	@Override
	public String getSymbol() {
		return "SMA";
	}
}
