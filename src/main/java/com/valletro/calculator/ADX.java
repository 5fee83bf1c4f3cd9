/*
 * Computes ADX from aligned +DI and -DI series: each bar's DX is averaged over the first n bars
 * and then smoothed, giving one result per bar from the nth on.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * Average directional index: DX = 100 * |+DI - -DI| / (+DI + -DI), its first value the average
 * of n DX and then Wilder-smoothed, ADX = (ADX * (n - 1) + DX) / n. Sources are +DI and -DI.
 */
@FunctionDefinition(
		symbol = "ADX",
		numberOfSources = 2,
		numberOfParameters = 1,
		argumentType = {Number.class, DataSet.class, DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class ADX extends AritySetFunction<AritySetFunction.Context> {

	static final ADX SINGLETON = new ADX();

	@Override
	public DataSet<?> calculate(Context context) {
		DataSet<?> dip = context.getSource(0);
		DataSet<?> din = context.getSource(1);
		int n = context.getArity();
		// Uses the shorter source, so extra bars in the longer one are ignored.
		int endIdx = Math.min(dip.getLength(), din.getLength()) - 1;
		// Holds one result per bar from index n - 1: for 10 bars and n = 3, endIdx is 9 and the
		// set holds 8.
		DataSet<?> data = super.createResultSet(dip, context.getResult(), endIdx - n + 2, super.generateKey(context));
		if (n <= 0 || n - 1 > endIdx) {
			return data;
		}
		double adx = 0;
		int dataIdx = 0;
		for (int i = 0; i <= endIdx; i++) {
			double p = dip.getDatum2D(i);
			double m = din.getDatum2D(i);
			// A zero sum gives DX 0 instead of dividing by zero.
			double dx = p + m == 0 ? 0 : 100 * Math.abs(p - m) / (p + m);
			if (i < n) {
				adx += dx / n;
			} else {
				adx = (adx * (n - 1) + dx) / n;
			}
			if (i >= n - 1) {
				data.setDatum2D(dataIdx++, adx);
				FunctionUtilities.calculateRange(data, adx);
			}
		}
		return data;
	}

	@Override
	public String getSymbol() {
		return "ADX";
	}
}
