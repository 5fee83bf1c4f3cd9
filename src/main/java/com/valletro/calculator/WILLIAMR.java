package com.valletro.calculator;

/**
 * Williams %R: (highest high - close) / (highest high - lowest low) * -100 over the last arity
 * bars, from 0 at the top of the range to -100 at the bottom. Sources as FASTK; a window with
 * no range gives -50.
 */
@FunctionDefinition(
		symbol = "W%R",
		numberOfSources = 4,
		numberOfParameters = 1,
		primarySourceIndex = 3,
		argumentType = {Number.class, com.valletro.struc.DataSet.class, com.valletro.struc.DataSet.class,
				com.valletro.struc.DataSet.class, com.valletro.struc.DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class WILLIAMR extends FASTK {

	static final WILLIAMR SINGLETON = new WILLIAMR();

	@Override
	double calculateDatum(double highest, double lowest, double close) {
		return highest == lowest ? -50 : (highest - close) / (highest - lowest) * -100;
	}

	@Override
	public String getSymbol() {
		return "W%R";
	}
}
