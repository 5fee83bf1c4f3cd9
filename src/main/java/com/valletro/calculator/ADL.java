/*
 * Builds a running total over four sources: each step stores the previous result plus fc.MFV for
 * the current index, with an undefined previous value counted as zero. context.begin/next/end walk
 * the indices from beginIndex to endIndex, while c is a separate write position into the result
 * that starts at 0.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(symbol = "ADL", argumentType = { DataSet.class, DataSet.class, DataSet.class, DataSet.class }, numberOfParameters = 0, numberOfSources = 4, onDataInsert = FunctionDefinition.SyncMode.FULL, onDataUpdate = FunctionDefinition.SyncMode.FULL )
class ADL extends AritySetFunction2<AritySetFunction2.Context> {

	@Override
	protected DataSet<?> calculateDefault(Context context, FormulaCalculator fc, int dataGeneration, byte cps, int beginIndex, int endIndex) {
		DataSet<?> high = context.getSource(0);
		DataSet<?> low = context.getSource(1);
		DataSet<?> close = context.getSource(2);
		DataSet<?> volume = context.getSource(3);
		DataSet<?> rv = super.createResultSet(context);
		int c = 0;
		context.begin(beginIndex,endIndex);
		for (int i; (i = context.next()) != -1;) {
			double mfv = fc.MFV(high, low, close, volume, i, 0.0);
			double ref = fc.REF(rv, c, 1);
			if (isUndefined(ref)) {
				ref = 0;
			}
			fc.SET(rv, c, ref+mfv);
			c++;
		}
		context.end();
		return rv;
	}
}
