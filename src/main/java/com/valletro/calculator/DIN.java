package com.valletro.calculator;

/**
 * Negative directional indicator -DI: as DIP with the down move low[i-1] - low[i] counted when it
 * is positive and larger than the up move.
 */
@FunctionDefinition(
		symbol = "DINeg",
		numberOfSources = 3,
		numberOfParameters = 1,
		primarySourceIndex = 2,
		argumentType = {Number.class, com.valletro.struc.DataSet.class, com.valletro.struc.DataSet.class,
				com.valletro.struc.DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class DIN extends DIP {

	static final DIN SINGLETON = new DIN();

	@Override
	double directionalMove(double upMove, double downMove) {
		return downMove > upMove && downMove > 0 ? downMove : 0;
	}

	@Override
	public String getSymbol() {
		return "DINeg";
	}
}
