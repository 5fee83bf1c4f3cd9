/*
 * Base for functions that combine several sources position by position: subclasses supply
 * calculateDatumD/F/I, which receive one value per source, and calculate walks positions from
 * arity-1 to the end of source 0. Source 0's type code picks the double, float or int loop for all
 * sources. configureArity derives the arity from the largest displacement among sources that are
 * themselves function results.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

public abstract class NaryOpSetFunction<Fx extends AritySetFunction.Context> extends AritySetFunction<Fx> {
	
	@Override
	public DataSet<?> calculate(Fx aFunctionContext) {
		
		DataSet<?> source = aFunctionContext.getSource(0);
		DataSet<?> target = aFunctionContext.getResult();
		int size = source.getLength();
		int arity = aFunctionContext.getArity();
		int startIdx = arity - 1;
		int endIdx = size - 1;
		int targetLength = size - arity + 1;
		DataSet<?> data = super.createResultSet(source, aFunctionContext.getResult(), targetLength, this.generateKey(aFunctionContext));
		if (startIdx > endIdx) {
			return data;
		}
		int dataIdx = 0;
		byte sourceDataType = source.getDataType();
		int sourceCount = aFunctionContext.getSourceCount();
		if (sourceDataType != 1) {
			if (sourceDataType != 3) {
				// One temp array is reused for every position.
				float[] fTemps = new float[sourceCount];
				while (startIdx <= endIdx) {
					int idx = 0;
					for ( ; idx < sourceCount; idx++) {
						float dDatumD = aFunctionContext.getSource(idx).getDatum2F(startIdx);
						// At the first undefined source the position stops: calculateUndefined
						// gets the temp array, whose earlier slots hold this position's values and
						// later slots still hold the previous position's, and its result is
						// written without updating the range.
						if (dDatumD == -2.1474836E09F) {
							float dValue = calculateUndefined(fTemps);
							data.setDatum2F(dataIdx++, dValue);
							break;
						}
						fTemps[idx] = dDatumD;
					}
					// all sources defined at this index
					if (idx >= sourceCount) {
						float dValue = calculateDatumF(fTemps);
						data.setDatum2F(dataIdx++, dValue);
						FunctionUtilities.calculateRange(data, dValue);
					}
					startIdx++;
				}
			}
			else {
				double[] dTemps = new double[sourceCount];
				while (startIdx <= endIdx) {
					int idx = 0;
					for ( ; idx < sourceCount; idx++) {
						double dDatumD = aFunctionContext.getSource(idx).getDatum2D(startIdx);
						if (dDatumD == FormulaCalculator.UNDEFINED) {
							double dValue = calculateUndefined(dTemps);
							data.setDatum2D(dataIdx++, dValue);
							break;
						}
						dTemps[idx] = dDatumD;
					}
					if (idx >= sourceCount) {
						double dValue = calculateDatumD(dTemps);
						data.setDatum2D(dataIdx++, dValue);
						FunctionUtilities.calculateRange(data, dValue);
					}
					startIdx++;
				}
			}
		}
		else  {
			int[] iTemps = new int[sourceCount];
			while (startIdx <= endIdx) {
				int idx = 0;
				for ( ; idx < sourceCount; idx++) {
					// Int values are read into a float so they can be compared with the float
					// undefined marker, then cast back.
					float dDatumD = aFunctionContext.getSource(idx).getDatum2I(startIdx);
					if (dDatumD == -2.1474836E09F) {
						float dValue = calculateUndefined(iTemps);
						data.setDatum2F(dataIdx++, dValue);
						break;
					}
					iTemps[idx] = (int)dDatumD;
				}
				if (idx >= sourceCount) {
					float dValue = calculateDatumI(iTemps);
					data.setDatum2F(dataIdx++, dValue);
					FunctionUtilities.calculateRange(data, dValue);
				}
				startIdx++;
			}
		}
		return data;
	}
	
	/**
	 * The default undefined results ignore the temps; subclasses can override them to derive a
	 * value from those temps.
	 */
	protected double calculateUndefined(double[] adTemps) {
		return FormulaCalculator.UNDEFINED;
	}
	
	protected float calculateUndefined(float[] afTemps) {
		return -2.1474836E09F;
	}
	
	protected float calculateUndefined(int[] aiTemps) {
		return -2.1474836E09F;
	}
	
	protected abstract double calculateDatumD(double[] data);

	protected abstract float calculateDatumF(float[] data);

	protected abstract float calculateDatumI(int[] data);

	@Override
	protected void configureArity(Fx aFunctionContext, Object anArgument, DataSet<?>... anaDataSets) {
		
		int fxDisp = 0;
		for (DataSet<?> childDataSet : anaDataSets ) {
			if (childDataSet instanceof DataSetFunction) {
				int disp = ((DataSetFunction) childDataSet).getFuncContext().getDisplacement();
				fxDisp = Math.max(fxDisp, disp);
			}
		}
		// Example: child displacements 0 and 2 give arity 3; with no function-result children the
		// arity is 1.
		int size = Math.max(1, fxDisp + 1);
		aFunctionContext.setArity(size);
	}

	@Override
	public String getSymbol() {
		return null;
	}
}
