/*
 * Computes a modified moving average: each output moves the previous output toward the current
 * source value by a fixed ratio, starting from an initial datum of 50. configureArity stores that
 * ratio, 1/arity, in memory slot 0 and the double, float and int loops each read it back, so
 * configureArity must run before a successive calculation. Output index 0 corresponds to source
 * index arity-1.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
		symbol = "MMA", 
		numberOfSources = 1,
		numberOfParameters = 1,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		argumentType = {Number.class, DataSet.class})
public class MMA extends DerivedSetFunction<AritySetFunction.Context> {
	
	static final MMA SINGLETON = new MMA();
	
	@Override
	protected double calculateInitialDatum(Context anFunctionContext) {
		
		return 50;
	}
	
	final double calculateMMD(double dPrice, double dPrevPrice, double dRatio) {
		
		// Both branches equal prev + ratio*(price - prev); e.g. ratio 0.25, prev 50 and price 58
		// give 52, and price 42 gives 48.
		return dPrice >= dPrevPrice
				? dPrevPrice + dRatio * (dPrice - dPrevPrice) 
				: dPrevPrice - dRatio * (dPrevPrice - dPrice);
	}

	final float calculateMMF(float fPrice, float fPrevPrice, float fRatio) {
		
		return fPrice >= fPrevPrice
				? fPrevPrice + fRatio * (fPrice - fPrevPrice)
				: fPrevPrice - fRatio * (fPrevPrice - fPrice);
	}

	// The int price is widened to float for the comparison and the arithmetic.
	final float calculateMMI(int iPrice, float fPrevPrice, float fRatio) {
		
		return iPrice >= fPrevPrice
				? fPrevPrice + fRatio * (iPrice - fPrevPrice)
				: fPrevPrice - fRatio * (fPrevPrice - iPrice);
	}

	@Override
	protected DataSet<?> calculateSuccessiveD(Context anFunctionContext) {
		
		DataSet<?> source = anFunctionContext.getSource();
		DataSet<?> data = anFunctionContext.getResult();
		int sourceLength = source.getLength();
		int arity = anFunctionContext.getArity();
		int srcIdx = arity - 1;
		int endIdx = sourceLength - 1;
		double lastValue = anFunctionContext.getInitialDatum();
		int targetIdx = 0;
		double dRatio = anFunctionContext.getMemoryValue(0);
		// Each step feeds on the previous output, so values must be produced in order, and the
		// result's range widens with every written value.
		while (srcIdx <= endIdx) {
			lastValue = calculateMMD(source.getDatum2D(srcIdx), lastValue, dRatio);
			data.setDatum2D(targetIdx, lastValue);
			FunctionUtilities.calculateRange(data, lastValue);
			srcIdx++;
			targetIdx++;
		}
		return data;
	}

	@Override
	protected DataSet<?> calculateSuccessiveF(Context anFunctionContext) {
		
		DataSet<?> source = anFunctionContext.getSource();
		DataSet<?> data = anFunctionContext.getResult();
		int sourceLength = source.getLength();
		int arity = anFunctionContext.getArity();
		int srcIdx = arity - 1;
		int endIdx = sourceLength - 1;
		// Initial datum and ratio are narrowed to float, yet each value is still written with
		// setDatum2D.
		float lastValue = (float) anFunctionContext.getInitialDatum();
		int targetIdx = 0;
		float fRatio = (float) anFunctionContext.getMemoryValue(0);
		while (srcIdx <= endIdx) {
			lastValue = calculateMMF(source.getDatum2F(srcIdx), lastValue, fRatio);
			data.setDatum2D(targetIdx, lastValue);
			FunctionUtilities.calculateRange(data, (double) lastValue);
			srcIdx++;
			targetIdx++;
		}
		return data;
	}

	@Override
	protected DataSet<?> calculateSuccessiveI(Context anFunctionContext) {
		
		DataSet<?> source = anFunctionContext.getSource();
		DataSet<?> data = anFunctionContext.getResult();
		int sourceLength = source.getLength();
		int arity = anFunctionContext.getArity();
		int srcIdx = arity - 1;
		int endIdx = sourceLength - 1;
		float lastValue = (float) anFunctionContext.getInitialDatum();
		int targetIdx = 0;
		float fRatio = (float) anFunctionContext.getMemoryValue(0);
		while (srcIdx <= endIdx) {
			lastValue = calculateMMI(source.getDatum2I(srcIdx), lastValue, fRatio);
			data.setDatum2D(targetIdx, lastValue);
			FunctionUtilities.calculateRange(data, (double) lastValue);
			srcIdx++;
			targetIdx++;
		}
		return data;
	}
	
	@Override
	protected void configureArity(Context aContext, Object anArgument, DataSet<?>... anDSs) {
		
		super.configureArity(aContext, anArgument, anDSs);
		// The ratio is computed after the superclass has set the arity, e.g. arity 4 stores 0.25.
		aContext.setMemoryValue(0, 1.0 / aContext.getArity());
	}
}
