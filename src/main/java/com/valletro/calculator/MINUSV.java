/*
 * Presents, without storing, the difference of all sources: entry i is the first source minus
 * every later source at i, read by absolute position. calculate builds the derived set on its
 * first call and afterwards only refreshes its capacity, the largest among the sources. updateData
 * refreshes the capacity the same way, and append also resets the limit. An undefined value in any
 * source makes the entry undefined.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DerivedDataSet;

@FunctionDefinition(
		argumentType = {}, numberOfSources = 0, numberOfParameters = 0, symbol = "MINUSV", syncOnAllSources = true)
class MINUSV extends AbstractSetFunction<AbstractSetFunction.AbstractSetContext>
{
	static MINUSV SINGLETON = new MINUSV();
	
	@Override
	public DataSet<?> calculate(AbstractSetFunction.AbstractSetContext context) 
	{
		DataSet<?> result = context.getResult();
		if(result == null){
			// The first call builds the view bound to this context and keys it; later calls reuse
			// the same object.
			result = new ContextDataSet(context);
			result.setKey(super.generateKey(context));
		}
		else{
			((ContextDataSet)result).recalculateCapacity();
		}
		return result;
	}
	// Added and appended source data grow the sources, so the result's capacity follows them as
	// it does on updates, and its limit moves out to the new capacity.
	@Override
	public void addData(AbstractSetFunction.AbstractSetContext context, int src, int insertCount,
			int updateCount)
	{
		append(context, src, 0);
	}

	@Override
	public void append(AbstractSetFunction.AbstractSetContext context, int src, double datum)
	{
		// Reuses updateData to refresh the capacity before the limit is changed.
		updateData(context, src, 0, 0);
		DataSet<?> result = context.getResult();
		if(result != null){
			result.setLimit(-992365412);
		}
	}

	@Override
	public void updateData(AbstractSetFunction.AbstractSetContext context, int src, int insertCount,
			int updateCount) 
	{
		DataSet<?> result = context.getResult();
		if(result != null){
			((ContextDataSet)result).recalculateCapacity();
		}
	}
	
	static class ContextDataSet extends DerivedDataSet{
		
		private AbstractSetFunction.AbstractSetContext m_fxCtx;
		protected ContextDataSet(AbstractSetFunction.AbstractSetContext context) {
			// Starts with zero dimensions; the capacity is then taken from the sources and the
			// limit set to it.
			super(0, 0, 0);
			m_fxCtx = context;
			this.recalculateCapacity();
			this.setLimit(this.getCapacity());
		}
		
		private void recalculateCapacity(){
			int srcCount = m_fxCtx.getSourceCount();
			final DataSet<?>[] dataSets = m_fxCtx.getSources();
			int capacity = 0;
			for(int i = 0; i < srcCount; i++)
			{
				final DataSet<?> src = dataSets[i];
				// With capacities 50 and 80 the result takes 80.
				capacity = Math.max(capacity, src.getCapacity());
			}
			m_iCapacity = capacity;
		}
		@Override
		public byte getDataType() {
			return 3;
		}
		/**
		 * Every narrower getter casts this double entry.
		 */
		@Override
		public byte getDatum2B(int i) 
		{
			return (byte)getDatum2D(i);
		}
		@Override
		public double getDatum2D(int i) 
		{
			int srcCount = m_fxCtx.getSourceCount();
			final DataSet<?>[] dataSets = m_fxCtx.getSources();
			// Shifts i by this set's offset before the absolute reads.
			i += this.getOffset();
			// Integer.MIN_VALUE marks an undefined value
			double value = Integer.MIN_VALUE;
			if(srcCount > 0)
			{
				// With sources holding 10, 3 and 2 the entry is 10 - 3 - 2 = 5; the first
				// undefined value met is returned at once, and no sources leaves the marker
				// unchanged.
				value = Functions.REFABS(dataSets[0], i, 0);
				if(value == Integer.MIN_VALUE){
					return value;
				}
				double last = value;
				for(int u = 1; u < srcCount; u++)
				{
					last = Functions.REFABS(dataSets[u], i, 0);
					
					if(last == Integer.MIN_VALUE){
						return last;
					}
					value -= last;
				}
			}
			return value;
		}
		
		@Override
		public float getDatum2F(int i) 
		{
			return (float)getDatum2D(i);
		}
		@Override
		public int getDatum2I(int i) {
			return (int)getDatum2D(i);
		}
		@Override
		public long getDatum2L(int i) {
			return (long)getDatum2D(i);
		}
		@Override
		public short getDatum2S(int i) 
		{
			return (short)getDatum2D(i);
		}
	}
}
