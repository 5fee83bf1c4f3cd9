/*
 * Computes on-balance volume from a price source (index 0) and a volume source (index 1): each
 * output adds the scaled volume when price rose from the previous position, subtracts it when
 * price fell, and repeats the previous output when unchanged. calculateInitialDatum applies one
 * such step from 0 using the first two positions, and the successive loops carry the running total
 * forward from the context's initial datum. The scaling factor is a fixed volume unit held by the
 * context.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
		symbol = "OBV", 
		numberOfSources = 2,
		numberOfParameters = 1,
		onDataInsert = FunctionDefinition.SyncMode.FULL,
		argumentType = {Number.class, DataSet.class, DataSet.class})
class OBV extends DerivedSetFunction<OBV.Context> {
	
	static final OBV SINGLETON = new OBV();
	
	final double calculateOBVD(final double dLast, final double dPrice, final double dLastPrice, final double dVolume, final double dVolumeUnit) {
		
		// Example: last 0, price 12 after 10, volume 5 and unit 1000 give 5000; price 8 after 10
		// would give -5000.
		return dPrice > dLastPrice
				? dLast + dVolume * dVolumeUnit
				: dPrice < dLastPrice
					? dLast - dVolume * dVolumeUnit
					: dLast;
	}

	final float calculateOBVF(final float fLast, final float fPrice, final float fLastPrice, final float fVolume, final float fVolumeUnit) {
		
		return fPrice > fLastPrice
				? fLast + fVolume * fVolumeUnit
				: fPrice < fLastPrice
						? fLast - fVolume * fVolumeUnit
						: fLast;
	}

	@Override
	public String getSymbol() {
		return "OBV";
	}
	
	@Override
	protected double calculateInitialDatum(Context anFunctionContext) {
		
		DataSet<?> price = anFunctionContext.getPrice();
		DataSet<?> volume = anFunctionContext.getVolume();
		
		double volumeUnit = anFunctionContext.getVolumeUnit();
		double priceDatum = price.getDatum(0);
		// priceDatum is position 0's price, so this step compares position 1 against position 0.
		return this.calculateOBVD(0, price.getDatum(1), priceDatum, volume.getDatum(1), volumeUnit);
	}

	@Override
	protected DataSet<?> calculateSuccessiveD(Context anFunctionContext) {
		
		DataSet<?> price = anFunctionContext.getPrice();
		DataSet<?> volume = anFunctionContext.getVolume();

		DataSet<?> target = anFunctionContext.getResult();
		int size = price.getLength();
		int i = anFunctionContext.getArity() - 1;
		int iSPX = size - 1;
		int targetIdx = 0;
		double volumeUnit = anFunctionContext.getVolumeUnit();
		double lastValue = anFunctionContext.getInitialDatum();
		// The price just before the first output position seeds the comparison, so the first
		// output already depends on a price change.
		double priceDatum = price.getDatum2D(i - 1);
		while (i <= iSPX) {
			double dPriceNow = price.getDatum2D(i);
			double dVolumeNow = volume.getDatum2D(i);
			lastValue = calculateOBVD(lastValue, dPriceNow, priceDatum, dVolumeNow, volumeUnit);
			target.setDatum2D(targetIdx++, lastValue);
			FunctionUtilities.calculateRange(target, lastValue);
			// Each step's price becomes the comparison base for the next, so positions must be
			// processed in order.
			priceDatum = dPriceNow;
			i++;
		}
		return target;
	}

	@Override
	protected DataSet<?> calculateSuccessiveF(Context anFunctionContext) {
		
		DataSet<?> price = anFunctionContext.getPrice();
		DataSet<?> volume = anFunctionContext.getVolume();

		DataSet<?> target = anFunctionContext.getResult();
		int size = price.getLength();
		int i = anFunctionContext.getArity() - 1;
		int iSTI = size - 1;
		int targetIdx = 0;
		float fVolUnit = (float) anFunctionContext.getVolumeUnit();
		float fOBV = (float) anFunctionContext.getInitialDatum();
		float lastPrice = price.getDatum2F(i - 1);
		while (i <= iSTI) {
			float currentPrice = price.getDatum2F(i);
			float currentVolume = volume.getDatum2F(i);
			fOBV = calculateOBVF(fOBV, currentPrice, lastPrice, currentVolume, fVolUnit);
			target.setDatum2F(targetIdx++, fOBV);
			FunctionUtilities.calculateRange(target, fOBV);
			lastPrice = currentPrice;
			i++;
		}
		return target;
	}

	@Override
	protected DataSet<?> calculateSuccessiveI(Context anFunctionContext) {
		
		DataSet<?> price = anFunctionContext.getPrice();
		DataSet<?> volume = anFunctionContext.getVolume();

		DataSet<?> target = anFunctionContext.getResult();
		int sourceLength = price.getLength();
		int i = anFunctionContext.getArity() - 1;
		int iSTI = sourceLength - 1;
		int k = 0;
		float fVolUnit = (float) anFunctionContext.getVolumeUnit();
		float fOBV = (float) anFunctionContext.getInitialDatum();
		float lastPrice = price.getDatum2F(i - 1);
		while (i <= iSTI) {
			// Price is read as int and widened to float, while volume is read as float.
			float currentPrice = price.getDatum2I(i);
			float currentVolume = volume.getDatum2F(i);
			fOBV = calculateOBVF(fOBV, currentPrice, lastPrice, currentVolume, fVolUnit);
			target.setDatum2F(k++, fOBV);
			FunctionUtilities.calculateRange(target, fOBV);
			lastPrice = currentPrice;
			i++;
		}
		return target;
	}
	
	@Override
	public Context createContext() { return new Context(); }
	
	// Context that names the two sources by role and supplies the volume unit to the calculation.
	static class Context extends AritySetFunction.Context {

		/**
		 * Fixed multiplier applied to every volume value; the context offers no setter for it.
		 */
		private final double m_dVolumeUnit = 1000;
		
		Context() {
		}
		
		DataSet<?> getPrice() {
			return super.getSource();
		}
		
		DataSet<?> getVolume() {
			return super.getSource(1);
		}
		
		double getVolumeUnit() {
			return m_dVolumeUnit;
		}
	}
}
