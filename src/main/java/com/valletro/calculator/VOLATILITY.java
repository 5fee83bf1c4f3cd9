/*
 * Computes annualized volatility of one source set. The log return of each value against the
 * previous one is stored in a set variable, and its standard deviation over the window is taken
 * around the window average. The result is scaled by the square root of the trading days per year.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
		symbol		= "VOLATILITY" ,
		numberOfSources		= 1 ,
		numberOfParameters	= 2 ,
		numberOfMemoryValue	= 1 ,
		argumentType		= { 
				DataSet.class, 
				Number.class,
				Number.class,
		} ,
		onDataInsert		= FunctionDefinition.SyncMode.FULL ,
		onDataUpdate		= FunctionDefinition.SyncMode.FULL
)
public class VOLATILITY extends AritySetFunction2<AritySetFunction2.Context> {

	@Override
	protected DataSet<?> calculateDefault(AritySetFunction2.Context context, FormulaCalculator calculator, 
			int startIndex, byte bType, int iOffset, int iLastModifiedIndex) {
		DataSet<?> dsInput = (DataSet<?>) context.getSource(0);
		DataSet<?> rDs = super.createResultSet(context);
		DataSet<?> dsRt;
		double d;
		double dRt;
		double dVolatility;
		int i;
		int iResultOffset = 0;

		dsRt = context.defineSetVariable("RT", 500000, (byte) 3);

		// Parameter 1 is the number of days per year. It defaults to 252, where the factor is
		// about 15.87.
		int iTradingDaysPerYear = super.getIntValue(context.getParameters(), 1, 252);
		double dC = Math.sqrt(iTradingDaysPerYear);

		// RT = LOG(X / REF(X, 1))
		context.begin(iOffset, iLastModifiedIndex);
		while ((i = context.next()) != -1) {
			d = calculator.REF(dsInput, i, 0);
			dRt = calculator.REF(dsInput, i, 1);
			// Indices without a usable previous or current value write nothing, and the result
			// offset advances only on a stored value, so results are packed from 0.
			if (isUndefined(dRt) || isUndefined(d)) {
				continue;
			}
			calculator.SET(dsRt, i, Math.log(d / dRt));
			// startIndex minus one serves as the window length for both the average and the
			// deviation.
			dRt = calculator.AVG(dsRt, i, startIndex - 1);
			if (isUndefined(dRt)) {
				continue;
			}
			dVolatility = calculator.STDDEV(dsRt, dRt, i, startIndex - 1, true) * dC;
			if (isUndefined(dVolatility)) {
				continue;
			}
			calculator.SET(rDs, iResultOffset, dVolatility);
			++iResultOffset;
		}
		context.end();
		return rDs;
	}

	@Override
	protected void configureArity(AritySetFunction2.Context context, Object arg, DataSet<?>... aszSourceSerie) {
		super.configureArity(context, arg, aszSourceSerie);
		// Adds one to the parent arity; each return in calculateDefault reads one value further
		// back than the current index.
		context.setArity(context.getArity() + 1);
	}
}
