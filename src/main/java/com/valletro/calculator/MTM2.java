/*
 * Computes momentum as the difference between each source value and the one arity-1 places
 * earlier, writing one result per full window into the result set. Type code 1 (int) and the
 * default float path store floats, while code 3 stores doubles.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
		symbol = "MTM2",
		numberOfSources = 1,
		numberOfParameters = 1,
		argumentType = {Number.class, DataSet.class})
class MTM2 extends AritySetFunction<AritySetFunction.Context> {
	
	static final MTM2 SINGLETON = new MTM2();

	@Override
	public DataSet<?> calculate(Context aFunctionContext) {

		DataSet<?> source = aFunctionContext.getSource();
		DataSet<?> target = aFunctionContext.getResult();
		int arity = aFunctionContext.getArity();
		int sourceLength = source.getLength();
		int endIdx = sourceLength - 1;
		int startIdx = arity - 1;
		// Example: 10 values and arity 3 give 8 results, the first being source[2] - source[0]; if
		// arity exceeds the length, the empty result set is returned.
		int targetLength = sourceLength - arity + 1;
		DataSet<?> data = super.createResultSet(source, target, targetLength, super.generateKey(aFunctionContext));
		if (startIdx > endIdx) {
			return data;
		}
		int dataIdx = 0;
		// The source's type code picks the loop; all three read the same two positions per step.
		byte sourceDataType = source.getDataType();
		if (sourceDataType != 1) {
			if (sourceDataType != 3) {
				while (startIdx <= endIdx) {
					float dValue = calculateDatumF(source.getDatum2F(startIdx), source.getDatum2F(startIdx - arity + 1));
					data.setDatum2F(dataIdx, dValue);
					FunctionUtilities.calculateRange(data, dValue);
					startIdx++;
					dataIdx++;
				}
			}
			else {
				while (startIdx <= endIdx) {
					double dDatumD = calculateDatumD(source.getDatum2D(startIdx), source.getDatum2D(startIdx - arity + 1));
					data.setDatum2D(dataIdx, dDatumD);
					FunctionUtilities.calculateRange(data, dDatumD);
					startIdx++;
					dataIdx++;
				}
			}
		}
		else  {
			while (startIdx <= endIdx) {
				float dValue = calculateDatumI(source.getDatum2I(startIdx), source.getDatum2I(startIdx - arity + 1));
				data.setDatum2F(dataIdx, dValue);
				FunctionUtilities.calculateRange(data, dValue);
				startIdx++;
				dataIdx++;
			}
		}
		return data;
	}
	
	double calculateDatumD(double fCurrent, double fLAG) {
		return fCurrent - fLAG;
	}

	float calculateDatumF(float fCurrent, float fLAG) {
		return fCurrent - fLAG;
	}
	
	// The subtraction is done in int and only the difference is widened to float.
	float calculateDatumI(int iCurrent, int iLAG) {
		return iCurrent - iLAG;
	}

	@Override
	public String getSymbol() {
		return "MTM2";
	}	
}
