package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * Fast stochastic %K: where the close sits in the range of the last arity bars, (close -
 * lowest low) / (highest high - lowest low) * 100. Sources are open, high, low and close; a
 * window with no range gives 50.
 */
@FunctionDefinition(
		symbol = "FastKD",
		numberOfSources = 4,
		numberOfParameters = 1,
		primarySourceIndex = 3,
		argumentType = {Number.class, DataSet.class, DataSet.class, DataSet.class, DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class FASTK extends AritySetFunction<AritySetFunction.Context> {

	static final FASTK SINGLETON = new FASTK();

	@Override
	public DataSet<?> calculate(Context context) {
		DataSet<?> high = context.getSource(1);
		DataSet<?> low = context.getSource(2);
		DataSet<?> close = context.getSource(3);
		int arity = context.getArity();
		int endIdx = close.getLength() - 1;
		DataSet<?> data = super.createResultSet(close, context.getResult(), endIdx - arity + 2, super.generateKey(context));
		int dataIdx = 0;
		for (int i = arity - 1; i <= endIdx; i++) {
			double hh = -Double.MAX_VALUE;
			double ll = Double.MAX_VALUE;
			for (int k = i - arity + 1; k <= i; k++) {
				hh = Math.max(hh, high.getDatum2D(k));
				ll = Math.min(ll, low.getDatum2D(k));
			}
			double k = calculateDatum(hh, ll, close.getDatum2D(i));
			data.setDatum2D(dataIdx++, k);
			FunctionUtilities.calculateRange(data, k);
		}
		return data;
	}

	double calculateDatum(double highest, double lowest, double close) {
		return highest == lowest ? 50 : (close - lowest) / (highest - lowest) * 100;
	}

	@Override
	public String getSymbol() {
		return "FastKD";
	}
}
