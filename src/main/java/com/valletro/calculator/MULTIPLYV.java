/*
 * Exposes a result data set whose values are not stored but computed on each read as the product
 * of every source in the function context at that position. Its capacity tracks the largest source
 * capacity, so each data-change hook first lets the superclass act and then recomputes it.
 * calculate builds the data set on first use and afterwards only refreshes its capacity.
 */
package com.valletro.calculator;

import com.valletro.struc.BufferDataSet;
import com.valletro.struc.DataSet;

@FunctionDefinition(
		symbol = "MULTIPLYV",
		numberOfSources = 0,
		numberOfParameters = 0,
		argumentType = {},
		syncOnAllSources = true)
class MULTIPLYV extends AbstractSetFunction<AbstractSetFunction.AbstractSetContext> {
	
	private static MULTIPLYV g_uniqueInstance;

	// Lazily creates the single instance on first call.
	public static MULTIPLYV getInstance() {
		
		if (g_uniqueInstance == null) {
			g_uniqueInstance  = new MULTIPLYV();
		}
		return g_uniqueInstance;
	}

	@SuppressWarnings("unchecked")
	private void recalculateCapacity(AbstractSetContext aFunctionContext) {
		
		DataSet<?> data = aFunctionContext.getResult();
		// A missing result, before calculate has first created one, is left alone.
		if (data != null) {
			((ContextDataSet) data).recalculateCapacity();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public DataSet<?> calculate(AbstractSetContext aFunctionContext) {
		
		DataSet<?> data = aFunctionContext.getResult();
		if (data == null) {
			data = new ContextDataSet(aFunctionContext);
			data.setKey(super.generateKey(aFunctionContext));
		}
		else {
			((ContextDataSet) data).recalculateCapacity();
		}
		return data;
	}

	@Override
	public void addData(AbstractSetContext aFunctionContext, int targetIdx, int iLength, int aiSourceIdx) {
		
		super.addData(aFunctionContext, targetIdx, iLength, aiSourceIdx);
		recalculateCapacity(aFunctionContext);
	}
	
	@Override
	public void append(AbstractSetContext aFunctionContext, int aiSourceIdx, double dDatum) {

		super.append(aFunctionContext, aiSourceIdx, dDatum);
		recalculateCapacity(aFunctionContext);
	}
	
	@Override
	public void insertData(AbstractSetContext aFunctionContext, int anStartIdx, int aiAddedWidth, int aiTriggerIdx) {
		
		super.insertData(aFunctionContext, anStartIdx, aiAddedWidth, aiTriggerIdx);
		recalculateCapacity(aFunctionContext);
	}
	
	@Override
	public void offsetChange(AbstractSetContext aFunctionContext, int aiOffset) {
		
		super.offsetChange(aFunctionContext, aiOffset);
		recalculateCapacity(aFunctionContext);
	}
	@Override
	public void updateData(AbstractSetContext aFunctionContext, int anSourceIdx, int iTargetIndex, int anValue) {
		
		super.updateData(aFunctionContext, anSourceIdx, iTargetIndex, anValue);
		recalculateCapacity(aFunctionContext);
	}
	
	/**
	 * Data set whose values are the product of all the context's sources at each index.
	 */
	static class ContextDataSet extends BufferDataSet<Object> {
		
		private AbstractSetContext m_fxCtx;

		protected ContextDataSet(AbstractSetContext aFunctionContext) {
			// Capacity is computed from the sources first so the limit can be set to cover all of
			// it.
			super(0, 0, 0);
			m_fxCtx = aFunctionContext;
			recalculateCapacity();
			super.setLimit(this.getCapacity());
		}

		private void recalculateCapacity() {
			
			int sourceCount = m_fxCtx.getSourceCount();
			DataSet<?>[] sources = m_fxCtx.getSources();
			int newCapacity = 0;
			for (int index = 0; index < sourceCount; index++) {
					int capacity = sources[index].getCapacity();
					newCapacity = Math.max(newCapacity, capacity);
			}
			// Example: source capacities 10, 25 and 7 give capacity 25; with no sources it is 0.
			m_iCapacity = newCapacity;
		}
		
		@Override
		public byte getDatum2B(int index) {
			// This and the other narrower getters cast the double product to their type.
			return (byte) getDatum2D(index);
		}
		
		@Override
		public byte getDataType() {
			return 3;
		}

		@Override
		public double getDatum2D(int index) {
			int sourceCount = m_fxCtx.getSourceCount();
			DataSet<?>[] sources = m_fxCtx.getSources();
			// Reads are relative to this set's offset, and every source is read at the same
			// absolute position.
			int i = index + super.getOffset();
			// Starts at 1 so that with no sources the product is 1; e.g. factors 2, 3 and 4 give
			// 24.
			double datum = 1;
			for (int idx = 0; idx < sourceCount; idx++) {
				double d = Functions.REFABS(sources[idx], i, 0);
				// an undefined factor makes the product undefined
				if (d == FormulaCalculator.UNDEFINED) {
					return d;
				}
				datum *= d;
			}
			return datum;
			
		}

		@Override
		public float getDatum2F(int index) {
			return (float) getDatum2D(index);
		}

		@Override
		public int getDatum2I(int index) {
			return (int) getDatum2D(index);
		}

		@Override
		public long getDatum2L(int index) {
			return (long) getDatum2D(index);
		}
		
		@Override
		public short getDatum2S(int index) {
			return (short) getDatum2D(index);
		}
	}
}
