/*
 * Computes an oscillator from four source sets. At each index the MFV value is added to a running
 * ADL total kept in a set variable. Short- and long-period EMAs of ADL are kept in two more
 * variables, and their difference is appended to the result. configureArity must run first,
 * because it stores the two sorted periods that the loop reads as memory values.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

import java.util.Arrays;

@FunctionDefinition(argumentType = { DataSet.class, DataSet.class, DataSet.class, DataSet.class, Number.class,
		Number.class }, numberOfMemoryValue = 2, numberOfParameters = 2, numberOfSources = 4, onDataInsert = FunctionDefinition.SyncMode.FULL, onDataUpdate = FunctionDefinition.SyncMode.FULL, symbol = "CHAIKIN")
class CHAIKIN extends AritySetFunction2<AritySetFunction2.Context> {

	@Override
	protected DataSet<?> calculateDefault(Context fx, FormulaCalculator calculator, int period, byte arityType,
			int iStart, int iEnd) {
		DataSet<?> first = fx.getSource(0);
		DataSet<?> second = fx.getSource(1);
		DataSet<?> third = fx.getSource(2);
		DataSet<?> fourth = fx.getSource(3);
		DataSet<?> result = super.createResultSet(fx);
		DataSet<?> adl = fx.defineSetVariable("ADL");
		DataSet<?> adlsema = fx.defineSetVariable("ADLSEMA");
		DataSet<?> adllema = fx.defineSetVariable("ADLLEMA");
		// n1 is the smaller period and n2 the larger, since configureArity sorts them.
		int n1 = (int) fx.getMemoryValue(0);
		int n2 = (int) fx.getMemoryValue(1);
		int index = 0;
		// position of the next value written to the result
		int count = 0;

		for (fx.begin(iStart, iEnd); (index = fx.next()) != -1;) {
			double adi = calculator.MFV(first, second, third, fourth, index, 1.0);

			// At the first index the previous ADL value is undefined, so the sum starts from 0 and
			// ADL becomes a running total of MFV.
			double val_adl = calculator.REF(adl, index, 1);
			if (isUndefined(val_adl)) {
				val_adl = 0;
			}
			calculator.SET(adl, index, val_adl + adi);

			// Each EMA is seeded with its own value one step back at the same source index, which
			// is why the intermediate sets are stored by source index and not compacted.
			double val_adlsema = calculator.EMA(adl, index, n1, calculator.REF(adlsema, index, 1));
			if (!isUndefined(val_adlsema)) {

				calculator.SET(adlsema, index, val_adlsema);
				double val_adllema = calculator.EMA(adl, index, n2, calculator.REF(adllema, index, 1));
				if (!isUndefined(val_adllema)) {
					calculator.SET(adllema, index, val_adllema);
					// The result is the short EMA minus the long EMA. It is written at a compacted
					// position only once both EMAs are defined, so it starts at 0 rather than at
					// the source index.
					calculator.SET(result, count, val_adlsema - val_adllema);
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

		int n = super.getNumericValue(param, 0, 3);
		int m = super.getNumericValue(param, 1, 10);
		// Arity is the larger of the two periods.
		fx.setArity((n > m ? n : m));
		int[] li = new int[] { n, m };
		// Sorting makes memory 0 the shorter period whatever the argument order: parameters (10,
		// 3) store 3 then 10, so the result is still short EMA minus long EMA.
		Arrays.sort(li);
		for (int i = 0; i < 2; i++) {
			fx.setMemoryValue(i, li[i]);
		}
	}

}
