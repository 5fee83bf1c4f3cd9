package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * Rate of change in percent: (s[i] - s[i-n]) / s[i-n] * 100. The parameter is n; the arity is
 * n + 1 (the window holds both ends).
 */
@FunctionDefinition(
		symbol = "ROC",
		numberOfSources = 1,
		numberOfParameters = 1,
		argumentType = {Number.class, DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class ROC extends AritySetFunction<AritySetFunction.Context> {

	static final ROC SINGLETON = new ROC();

	@Override
	protected void configureArity(Context context, Object arity, DataSet<?>... sources) {
		super.configureArity(context, arity, sources);
		context.setArity(context.getArity() + 1);
	}

	@Override
	public DataSet<?> calculate(Context context) {
		DataSet<?> source = context.getSource();
		int arity = context.getArity();
		int endIdx = source.getLength() - 1;
		DataSet<?> data = super.createResultSet(source, context.getResult(), endIdx - arity + 2, super.generateKey(context));
		int dataIdx = 0;
		for (int i = arity - 1; i <= endIdx; i++) {
			double old = source.getDatum2D(i - arity + 1);
			// A zero base has no rate; 0 is written so the line stays continuous.
			double roc = old == 0 ? 0 : (source.getDatum2D(i) - old) / old * 100;
			data.setDatum2D(dataIdx++, roc);
			FunctionUtilities.calculateRange(data, roc);
		}
		return data;
	}

	@Override
	public String getSymbol() {
		return "ROC";
	}
}
