/*
 * Produces a forecast from a moving average of one source. Each step sums a trailing window of the
 * source, adds values already written to the result, and stores the total divided by the forecast
 * period. The forecast period is memory value 0, set in configure with a default of 5. The nested
 * Context maps any source change to a full recompute, with the forecast occupying result offsets 0
 * through period - 1 and placed just past the end of the data.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(argumentType = {DataSet.class, Number.class, Number.class}, numberOfParameters = 2, numberOfSources = 1, 
		onDataInsert = FunctionDefinition.SyncMode.FULL, onDataUpdate = FunctionDefinition.SyncMode.FULL, symbol = "MAFORECAST")
class MAFORECAST extends AritySetFunction2<MAFORECAST.Context>{
	static MAFORECAST g_uniqueInstance = new MAFORECAST();
	@Override
	protected DataSet<?> calculateDefault(Context context, FormulaCalculator calc, int arity, byte type, int start, int end) 
	{
		final DataSet<?> source = context.getSource(0);
		DataSet<?> result = super.createResultSet(context);
		// Positions the source at its last entry so each sum reads back from the newest value.
		source.setOffset(source.getLength() - 1);
		final int length = context.getForecastPeriod();
		context.begin(start, end);
		double sum = 0;
		int offset = 0;
		while(context.next() != -1)
		{
			// The window shrinks by one for each forecast already made: with arity 10, the third
			// step sums 8 source values and then adds two values read from the result.
			sum = calc.SUM(source, 0, arity - offset);
			// An undefined sum skips the step without advancing offset, so no slot in the result
			// is left empty.
			if(isUndefined(sum))
				continue;
			for(int i = 0; i < offset; i++)
			{
				sum += calc.REF(result, offset - 1, i);
			}
			// The divisor is the forecast period, not the shrinking window length.
			calc.SET(result, offset, sum / length);
			offset++;
		}
		context.end();
		return result;
	}
	
	@Override
	public void configure(Context context, Object parameter, DataSet<?>... dataSet) {
		super.configure(context, parameter, dataSet);
		context.setMemoryValue(0, super.getNumericValue(parameter, 0, 5));
	}
	@Override
	public Context createContext() 
	{
		return new Context();
	}
	static class Context extends AritySetFunction2.Context
	{
		Context(){
			this(g_uniqueInstance, 1);
		}
		protected int getForecastPeriod(){
			return (int) super.getMemoryValue(0);
		}
		@Override
		protected int[] mapAffectedRegionFxByType(int start, int end, byte type) 
		{
			final int[] localRegion = this.getLocalIndex();
			if(this.getSource() != null){
				localRegion[0] = 0;
				localRegion[1] = this.getForecastPeriod() - 1;
			}else{
				localRegion[1] = localRegion[0] = -1;
			}
			return localRegion;
		}
		@Override
		protected int[] mapAffectedRegionSrc2Fx()
		{
			final int[] localRegion = super.getLocalIndex();
			final DataSet<?> pivotDataSet = this.getPrimaryDataSet();
			DataSet<?> dataSet = (pivotDataSet == null ? this.getSource() : pivotDataSet);
			// The forecast begins one past the last entry of the primary data set, or of the
			// source when none is set. A length of 100 with period 5 maps to 100..104, and a
			// period below 1 collapses the region to -1, -1.
			localRegion[0] = dataSet.getLength();
			localRegion[1] = localRegion[0] + this.getForecastPeriod() - 1;
			if(localRegion[0] > localRegion[1]){
				localRegion[1] = localRegion[0] = -1;
			}
			return localRegion;
		}
		@Override
		protected int[] mapAffectedRegionSrcByType(int start, int end, byte type) {
			final int[] localRegion = this.getLocalIndex();
			DataSet<?> dataSet = this.getSource();
			if(dataSet != null){
				localRegion[0] = 0;
				// Any source change marks the range from 0 to the source capacity, matching the
				// FULL sync modes.
				localRegion[1] = dataSet.getCapacity();
			}else{
				localRegion[1] = localRegion[0] = -1;
			}
			return localRegion;
		}
		@Override
		protected final int mapFx2Src(int offset) 
		{
			// Only the first forecast maps back to the source, at its last slot capacity - 1;
			// mapSrc2Fx below is the inverse.
			if(offset == 0)
			{
				DataSet<?> dataSet = this.getSource();
				if(dataSet != null){
					return dataSet.getCapacity() - 1;
				}
			}
			return -1;
		}
		
		@Override
		protected final int mapLengthSrc2Fx(int offset) {
			return this.getForecastPeriod();
		}
		@Override
		protected final int mapSrc2Fx(int offset) 
		{
			DataSet<?> dataSet = this.getSource();
			// With no source, the capacity falls back to Integer.MAX_VALUE, so only offset
			// MAX_VALUE - 1 would map to 0.
			int capacity = dataSet != null ? dataSet.getCapacity() : Integer.MAX_VALUE;
			return offset == capacity - 1 ? 0 : -1;
		}
		protected Context(AbstractSetFunction function) {
			super(function);
		}
		protected Context(AbstractSetFunction function, int sourceCount) {
			super(function, sourceCount);
		}
	}
}
