/*
 * Computes a mass index from two sources. The difference of the sources at each offset is smoothed
 * by an EMA, that EMA is smoothed again, and the ratio of the two is summed over a shorter window.
 * Each intermediate series is kept in a named set variable, so each EMA can be seeded with its own
 * previous value. configureArity stores the sum and EMA lengths as memory values 0 and 1 and
 * derives the arity from them.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(argumentType={DataSet.class,DataSet.class, Number.class, Number.class}, numberOfParameters = 2,
        numberOfMemoryValue = 2,
        numberOfSources = 2,
        symbol = "MASSINDEX", onDataInsert = FunctionDefinition.SyncMode.FULL, onDataUpdate = FunctionDefinition.SyncMode.FULL)
class MASSINDEX extends AritySetFunction2<AritySetFunction2.Context>
{
	@Override
	protected DataSet<?> calculateDefault(AritySetFunction2.Context context, FormulaCalculator calc, int arity, byte type, int start, int end) 
	{
		DataSet<?> dataSet = context.getSource(0);
		DataSet<?> dataSet1 = context.getSource(1);
		DataSet<?> result = super.createResultSet(context);
		DataSet<?> hlSet = context.defineSetVariable("HL", 500000);
		DataSet<?> emaHlSet = context.defineSetVariable("EMAHL", 500000);
		DataSet<?> emaHlMaSet = context.defineSetVariable("EMA2HL", 500000);
		DataSet<?> massIndexSet = context.defineSetVariable("EMAPART", 500000);
		
		int subLength = (int)context.getMemoryValue(0);
		int length = (int)context.getMemoryValue(1);
		double hl = 0, massIndex = 0, emaHl = 0, var = 0, ratio = 0;
		
		context.begin(start, end);
		int offset;
		int setOffset = 0;
		while((offset = context.next()) != -1)
		{
				hl = calc.REF(dataSet, offset, 0) - calc.REF(dataSet1, offset, 0);
				if(isUndefined(hl))
					continue;
				calc.SET(hlSet, offset, hl);
				// Seeds the EMA with its value one step back; any undefined stage skips the rest
				// of this step, so later sets stay unwritten at this offset.
				emaHl = calc.EMA(hlSet, offset, length, calc.REF(emaHlSet, offset, 1));
				if(isUndefined(emaHl))
					continue;
				calc.SET(emaHlSet, offset, emaHl);
				var = calc.EMA(emaHlSet, offset, length, calc.REF(emaHlMaSet, offset, 1));
				if(isUndefined(var))
					continue;
				calc.SET(emaHlMaSet, offset, var);
				// avoid division by zero
				if(var == 0){
					var = 0.0001;
				}
				ratio = emaHl / var;
				if(isUndefined(ratio))
					continue;
				calc.SET(massIndexSet, offset, ratio);
				
				// Sums the last subLength ratios, 25 by default.
				massIndex = (calc.SUM(massIndexSet, offset, subLength));
				if(isUndefined(massIndex))
					continue;
				// setOffset advances only when a full value is produced, so the result is packed
				// without gaps for skipped offsets.
				calc.SET(result, setOffset++, massIndex);
		}
		context.end();
		return result;
	}
	
	@Override
	protected void configureArity(AritySetFunction2.Context context, Object parameter,
			DataSet<?>... dataSet) 
	{
		super.configureArity(context, parameter, dataSet);
		int sum = super.getNumericValue(parameter, 0, 25);
		int ema = super.getNumericValue(parameter, 1, 11);
		// The arity covers the warm-up of both EMAs and the sum: with the defaults 25 and 11 it is
		// 11 * 2 - 1 + 25 - 1 = 45.
		int arity = ema * 2 - 1 + sum - 1;
		context.setArity(arity);
		int[] values = new int[]{ sum, ema};
		for(int i = 0; i < values.length; i++)
			context.setMemoryValue(i, values[i]);
	}
}
