package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * Price volume trend: a running total that adds each bar's volume times its relative price
 * change, PVT[i] = PVT[i-1] + (C[i] - C[i-1]) / C[i-1] * V[i], starting from 0 at the first bar.
 * Sources are close and volume.
 */
@FunctionDefinition(
		symbol = "PVT",
		numberOfSources = 2,
		numberOfParameters = 0,
		argumentType = {DataSet.class, DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class PVT extends AritySetFunction<AritySetFunction.Context> {

	static final PVT SINGLETON = new PVT();

	@Override
	public DataSet<?> calculate(Context context) {
		DataSet<?> close = context.getSource(0);
		DataSet<?> volume = context.getSource(1);
		int len = close.getLength();
		DataSet<?> data = super.createResultSet(close, context.getResult(), len, super.generateKey(context));
		if (len == 0) {
			return data;
		}
		double pvt = 0;
		data.setDatum2D(0, pvt);
		FunctionUtilities.calculateRange(data, pvt);
		for (int i = 1; i < len; i++) {
			double last = close.getDatum2D(i - 1);
			if (last != 0) {
				pvt += (close.getDatum2D(i) - last) / last * volume.getDatum2D(i);
			}
			data.setDatum2D(i, pvt);
			FunctionUtilities.calculateRange(data, pvt);
		}
		return data;
	}

	@Override
	public String getSymbol() {
		return "PVT";
	}
}
