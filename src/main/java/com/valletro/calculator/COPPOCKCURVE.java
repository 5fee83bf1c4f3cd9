/*
 * Computes a curve from one source. At each index, the sum of two ROC values times 10 is stored in
 * ROCSUM, and a WMA of ROCSUM over the third period is appended to the result once defined.
 * configureArity must run first, storing the three periods as memory values in argument order.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(argumentType = { DataSet.class, Number.class, Number.class, Number.class }, numberOfMemoryValue = 3, numberOfParameters = 3, numberOfSources = 1, onDataInsert = FunctionDefinition.SyncMode.FULL, onDataUpdate = FunctionDefinition.SyncMode.FULL, symbol = "COPPOCKCURVE")
class COPPOCKCURVE extends AritySetFunction2<AritySetFunction2.Context> {

	@Override
	protected DataSet<?> calculateDefault(Context fx, FormulaCalculator calculator, int period, byte arityType,
			int iStart, int iEnd) {
		DataSet<?> first = fx.getSource(0);
		DataSet<?> rs = super.createResultSet(fx);
		DataSet<?> rocsum = fx.defineSetVariable("ROCSUM", 500000);
		int n1 = (int) fx.getMemoryValue(0);
		int n2 = (int) fx.getMemoryValue(1);
		int n3 = (int) fx.getMemoryValue(2);
		int index = 0;
		// position of the next value written to the result
		int count = 0;

		for (fx.begin(iStart, iEnd); (index = fx.next()) != -1;) {
			double n1_v = calculator.ROC(first, index, n1);
			if (!isUndefined(n1_v)) {
				double n2_v = calculator.ROC(first, index, n2);
				if (!isUndefined(n2_v)) {
					calculator.SET(rocsum, index, (n1_v + n2_v) * 10);
					// The WMA is seeded from the result itself, at count with offset 1, because
					// the result is compacted and count is its write position, not the source
					// index.
					double val = calculator.WMA(rocsum, index, n3, calculator.REF(rs, count, 1));
					if (!isUndefined(val)) {
						calculator.SET(rs, count, val);
						count++;
					}
				}
			}
		}
		fx.end();
		return rs;
	}

	@Override
	protected void configureArity(Context fx, Object param, DataSet<?>... bindableResource) {
		super.configureArity(fx, param, bindableResource);
		int n = super.getNumericValue(param, 0, 14);
		int m = super.getNumericValue(param, 1, 11);
		int l = super.getNumericValue(param, 2, 10);
		// Arity covers the longer ROC plus the WMA window minus one: with defaults 14, 11 and 10
		// it is 14 + 10 - 1 = 23.
		fx.setArity(Math.max(n, m) + l - 1);
		// Argument order is kept, so memory 0 and 1 feed the two ROCs and memory 2 the WMA.
		int[] li = new int[] { n, m, l };
		for (int i = 0; i < 3; i++) {
			fx.setMemoryValue(i, li[i]);
		}
	}

}
