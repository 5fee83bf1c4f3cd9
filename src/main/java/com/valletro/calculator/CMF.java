package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(argumentType = { DataSet.class, DataSet.class, DataSet.class, DataSet.class, Number.class }, numberOfParameters = 1, numberOfSources = 4, onDataInsert = FunctionDefinition.SyncMode.FULL, onDataUpdate = FunctionDefinition.SyncMode.FULL, symbol = "CMF")
class CMF extends AritySetFunction2<AritySetFunction2.Context> {

	@Override
	protected DataSet<?> calculateDefault(Context fx, FormulaCalculator calculator, int period, byte arityType,
			int iStart, int iEnd) {
		DataSet<?> first = fx.getSource(0);
		DataSet<?> second = fx.getSource(1);
		DataSet<?> third = fx.getSource(2);
		DataSet<?> fourth = fx.getSource(3);

		DataSet<?> result = super.createResultSet(fx);
		DataSet<?> cachedSet = fx.defineSetVariable("MFV", 500000);
		int index;
		// position of the next value written to the result
		int count = 0;

		for (fx.begin(iStart, iEnd); (index = fx.next()) != -1;) {
			// The per-bar MFV is cached so SUM can total it over the period.
			calculator.SET(cachedSet, index, calculator.MFV(first, second, third, fourth, index, 1.0));

			double mfv = calculator.SUM(cachedSet, index, period);

			if (!isUndefined(mfv)) {
				// Volume is summed over the same period and scaled by 1000. A zero total is
				// replaced by 1 to avoid dividing by zero.
				double vol = calculator.SUM(fourth, index, period) * 1000;
				if (!isUndefined(vol)) {
					vol = vol == 0 ? 1 : vol;
					calculator.SET(result, count, mfv / vol);
					count++;
				}

			}
		}
		fx.end();
		return result;
	}

	@Override
	protected void configureArity(Context fx, Object param, DataSet<?>... bindableResource) {
		super.configureArity(fx, param, bindableResource);
		// Arity is capped at 20.
		fx.setArity(Math.min(fx.getArity(), 20));
	}

}
