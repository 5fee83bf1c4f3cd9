/*
 * Applies a per-value operation to one source set, skipping the first arity minus one values and
 * writing results from index 0 of a new result set. calculate picks a loop by the source data type
 * and routes each undefined input to calculateUndefined and every other input to the matching
 * abstract calculateDatum method. It widens the result range after each write. configureArity
 * derives the arity from the input's displacement when the input is itself a DataSetFunction.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

public abstract class UnaryOpSetFunction<Fx extends AritySetFunction.Context>
		extends AritySetFunction<Fx> {

	@Override
	public DataSet<?> calculate(Fx context) {
		int iOffsetSrc, iOffsetResult;
		
		DataSet dsInput = context.getSource(0);
		context.getResult();
		int iSrcLimit = dsInput.getLength();
		int iArity = context.getArity();
		// Example: source length 10 with arity 3 starts reading at index 2 and creates a result of
		// length 8, filled at indices 0 to 7.
		iOffsetSrc = iArity - 1;
		iOffsetResult = 0;
		
		int iLimit = iSrcLimit - 1;
		
		DataSet<?> ds = super.createResultSet(dsInput, context.getResult(),
				iSrcLimit - iArity + 1, generateKey(context));
		// A source shorter than the arity returns the created result with nothing written.
		if (iOffsetSrc > iLimit) {
			return ds;
		}
		
		// Type 3 is read as doubles, type 1 as ints whose results are stored as floats, and any
		// other type as floats.
		switch (dsInput.getDataType()) {
		case 3:
			double d;
			double dTmp;
			while (iOffsetSrc <= iLimit) {
				d = dsInput.getDatum2D(iOffsetSrc);
				dTmp = d == FormulaCalculator.UNDEFINED
						? calculateUndefined(context, d)
						: calculateDatumD(context, d);
				ds.setDatum2D(iOffsetResult++, dTmp);
				FunctionUtilities.calculateRange(ds, dTmp);
				++iOffsetSrc;
			}
			break;
		default:
			float f;
			float fTmp;
			while (iOffsetSrc <= iLimit) {
				f = dsInput.getDatum2F(iOffsetSrc);
				fTmp = f == -2.1474836E09F
						? calculateUndefined(context, f)
						: calculateDatumF(context, f);
				ds.setDatum2F(iOffsetResult++, fTmp);
				FunctionUtilities.calculateRange(ds, fTmp);
				++iOffsetSrc;
			}
			break;
		case 1:
			int i;
			float fRet;
			while (iOffsetSrc <= iLimit) {
				i = dsInput.getDatum2I(iOffsetSrc);
				fRet = i == Integer.MIN_VALUE
						? calculateUndefined(context, i)
						: calculateDatumI(context, i);
				ds.setDatum2F(iOffsetResult++, fRet);
				FunctionUtilities.calculateRange(ds, fRet);
				++iOffsetSrc;
			}
			break;
		}
		return ds;
	}

	@Override
	public String getSymbol() { return null; }

	protected abstract double calculateDatumD(Fx context, double d);

	protected abstract float calculateDatumF(Fx context, float f);

	protected abstract float calculateDatumI(Fx context, int i);

	protected double calculateUndefined(Fx context, double d) {
		return FormulaCalculator.UNDEFINED;
	}

	protected float calculateUndefined(Fx context, float f) {
		return -2.1474836E09F;
	}

	protected float calculateUndefined(Fx context, int i) {
		return -2.1474836E09F;
	}

	@Override
	protected void configureArity(Fx context, Object arg, DataSet<?>... aszSourceSerie) {
		int iArity = 0;

		DataSet dsIn = aszSourceSerie[0];
		if (dsIn instanceof DataSetFunction) {
			iArity = ((DataSetFunction) dsIn).getFuncContext().getDisplacement();
		}
		// The arity is the displacement plus one, or 1 for a plain input; displacement 2 gives
		// arity 3.
		++iArity;
		context.setArity(iArity);
	}
}
