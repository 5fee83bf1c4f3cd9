package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * Positive directional indicator +DI (Wilder): the up move high[i] - high[i-1] counts when it is
 * positive and larger than the down move low[i-1] - low[i]. The moves and the true range are
 * smoothed over n bars (first the sum of n, then S - S/n + x) and +DI = 100 * S(+DM) / S(TR).
 * Sources are high, low and close; the parameter is n and the arity n + 1.
 */
@FunctionDefinition(
		symbol = "DIPos",
		numberOfSources = 3,
		numberOfParameters = 1,
		primarySourceIndex = 2,
		argumentType = {Number.class, DataSet.class, DataSet.class, DataSet.class},
		onDataAdd = FunctionDefinition.SyncMode.FULL,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		onDataUpdate = FunctionDefinition.SyncMode.FULL,
		onDatumAdd = FunctionDefinition.SyncMode.FULL,
		onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class DIP extends AritySetFunction<AritySetFunction.Context> {

	static final DIP SINGLETON = new DIP();

	@Override
	protected void configureArity(Context context, Object arity, DataSet<?>... sources) {
		super.configureArity(context, arity, sources);
		context.setArity(context.getArity() + 1);
	}

	/** The directional move this indicator follows; -DI swaps the roles. */
	double directionalMove(double upMove, double downMove) {
		return upMove > downMove && upMove > 0 ? upMove : 0;
	}

	@Override
	public DataSet<?> calculate(Context context) {
		DataSet<?> high = context.getSource(0);
		DataSet<?> low = context.getSource(1);
		DataSet<?> close = context.getSource(2);
		int n = context.getArity() - 1;
		int endIdx = close.getLength() - 1;
		DataSet<?> data = super.createResultSet(close, context.getResult(), endIdx - n + 1, super.generateKey(context));
		if (n <= 0 || n > endIdx) {
			return data;
		}
		double dm = 0;
		double tr = 0;
		int dataIdx = 0;
		for (int i = 1; i <= endIdx; i++) {
			double h = high.getDatum2D(i);
			double l = low.getDatum2D(i);
			double pc = close.getDatum2D(i - 1);
			double move = directionalMove(h - high.getDatum2D(i - 1), low.getDatum2D(i - 1) - l);
			double range = Math.max(h, pc) - Math.min(l, pc);
			if (i <= n) {
				dm += move;
				tr += range;
			} else {
				dm = dm - dm / n + move;
				tr = tr - tr / n + range;
			}
			if (i >= n) {
				double di = tr == 0 ? 0 : 100 * dm / tr;
				data.setDatum2D(dataIdx++, di);
				FunctionUtilities.calculateRange(data, di);
			}
		}
		return data;
	}

	@Override
	public String getSymbol() {
		return "DIPos";
	}
}
