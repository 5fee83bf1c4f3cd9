package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * EMA difference (the MACD line): EMA of the shorter period minus EMA of the longer, both seeded
 * at the longer period (see EMA#calculateEDiffF). The parameters are the two periods in either
 * order; the arity is the longer.
 */
@FunctionDefinition(
		symbol = "EMADiff",
		numberOfSources = 1,
		numberOfParameters = 2,
		argumentType = {Number.class, Number.class, DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class EMAD extends AritySetFunction<AritySetFunction.Context> {

	static final EMAD SINGLETON = new EMAD();

	@Override
	protected void configureArity(Context context, Object arity, DataSet<?>... sources) {
		context.setArity(Math.max(super.getIntValue(arity, 0, 26), super.getIntValue(arity, 1, 12)));
	}

	@Override
	public DataSet<?> calculate(Context context) {
		Object params = context.getParameters();
		int a = super.getIntValue(params, 0, 26);
		int b = super.getIntValue(params, 1, 12);
		DataSet<?> source = context.getSource();
		DataSet<?> data = super.createResultSet(source, context.getResult(), source.getLength() - context.getArity() + 1,
				super.generateKey(context));
		// calculateEDiffF moves the offset and limit of the set it reads, so it gets a duplicate.
		return EMA.SINGLETON.calculateEDiffF(source.duplicate(), Math.min(a, b), Math.max(a, b), data);
	}

	@Override
	public String getSymbol() {
		return "EMADiff";
	}
}
