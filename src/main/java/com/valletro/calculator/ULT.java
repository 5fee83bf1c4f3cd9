/*
 * Computes a three-window weighted oscillator from high, low and close sets. For each index the
 * context yields, calculator.TL, BP and TR values are stored in per-context set variables. BP and
 * TR sums over the longest, middle and shortest windows then give three ratios, which are averaged
 * with weights 1, 2 and 4 and scaled by 100. configure reads the three window lengths (defaults
 * 28, 14 and 7), sorts them into memory slots through Context, and sets the arity to the longest
 * plus one.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
		symbol		= "ULT" ,
		numberOfSources		= 3 ,
		numberOfParameters	= 3 ,
		argumentType		= { 
				DataSet.class, 
				DataSet.class,
				DataSet.class,
				Number.class,
				Number.class,
				Number.class,
		} ,
		onDataInsert		= FunctionDefinition.SyncMode.FULL ,
		onDataUpdate		= FunctionDefinition.SyncMode.FULL
)
class ULT extends AritySetFunction2<ULT.Context> {

	// Shared instance that each ULT.Context names as its owner.
	static ULT g_uniqueInstance = new ULT();

	@Override
	protected DataSet<?> calculateDefault(Context context, FormulaCalculator calculator, int iIndex, byte bType, int iOffsetStart, int iLastModifiedIndex) {
		DataSet<?> dsHigh = (DataSet<?>) context.getSource(0);
		DataSet<?> dsLow = (DataSet<?>) context.getSource(1);
		DataSet<?> dsClose = (DataSet<?>) context.getSource(2);
		DataSet<?> dsResult = super.createResultSet(context);

		int iArity3 = context.getLongestArity();
		int iArity2 = context.getMiddleArity();
		int iArity1 = context.getShortestArity();

		int dsId;
		DataSet<?> dsTL = context.defineSetVariable("TL", 500000);
		DataSet<?> dsBP = context.defineSetVariable("BP", 500000);
		DataSet<?> dsTR = context.defineSetVariable("TR", 500000);

		double dBP;
		double dTR;
		double dUlt1;
		double dUlt2;
		double dUlt;

		// Any undefined step skips the index without writing, so result slots are packed: iOffset
		// advances only when a value is stored.
		int iOffset = 0 ;
		context.begin(iOffsetStart, iLastModifiedIndex);
		while ((dsId = context.next()) != -1) {
			dUlt = calculator.TL(dsLow, dsClose, dsId);
			if (isUndefined(dUlt)) {
				continue;
			}

			calculator.SET(dsTL, dsId, dUlt);
			dUlt = calculator.BP(dsClose, dsTL, dsId);
			if (isUndefined(dUlt)) {
				continue;
			}

			calculator.SET(dsBP, dsId, dUlt);
			dUlt = calculator.TR(dsHigh, dsLow, dsClose, dsId);
			if (isUndefined(dUlt)) {
				continue;
			}

			calculator.SET(dsTR, dsId, dUlt);
			dBP = calculator.SUM(dsBP, dsId, iArity3);
			// TR sums are floored at 0.0001 so a zero or negative total cannot cause a division by
			// zero or flip the sign of the ratio.
			dTR = Math.max(calculator.SUM(dsTR, dsId, iArity3), 0.0001f);
			if (isUndefined(dBP) || isUndefined(dTR)) {
				continue;
			}

			dUlt1 = dBP / dTR;

			dBP = calculator.SUM(dsBP, dsId, iArity2);
			dTR = Math.max(calculator.SUM(dsTR, dsId, iArity2), 0.0001f);
			if (isUndefined(dBP) || isUndefined(dTR)) {
				continue;
			}

			dUlt2 = dBP / dTR;

			dBP = calculator.SUM(dsBP, dsId, iArity1);
			dTR = Math.max(calculator.SUM(dsTR, dsId, iArity1), 0.0001f);
			if (isUndefined(dBP) || isUndefined(dTR)) {
				continue;
			}

			// Shortest-window ratio weighs 4, middle 2, longest 1, over a total of 7; ratios 0.6,
			// 0.5 and 0.4 give (2.4 + 1.0 + 0.4) / 7 * 100 ≈ 54.29.
			dUlt = ((dBP / dTR) * 4 + dUlt2 * 2 + dUlt1) / 7 * 100;

			calculator.SET(dsResult, iOffset++, dUlt);
		}
		context.end();
		return dsResult;
	}

	@Override
	public ULT.Context createContext() { return new Context(); }

	@Override
	public Function<ULT.Context, DataSet<?>> getUniqueInstance() { return g_uniqueInstance; }

	@Override
	public void configure(Context context, Object arg, DataSet<?> ...aszSourceSerie) {
		super.configure(context, arg, aszSourceSerie);
		context.configure(
			super.getNumericValue(arg, 0, 28),
			super.getNumericValue(arg, 1, 14),
			super.getNumericValue(arg, 2, 7)
		);

		// Arity is one more than the longest window; with the defaults it is 29.
		context.setArity(context.getLongestArity() + 1);
	}

	static class Context extends AritySetFunction2.Context {
		Context() {
			// Three memory slots hold the sorted window lengths read by the arity getters.
			super(g_uniqueInstance, 3);
		}

		/**
		 * Any argument order fills the same slots; configure(7, 28, 14) takes the outer else
		 * branch, finds 28 > 14 so longest is 28, then 7 <= 14 gives middle 14 and shortest 7.
		 */
		void configure(int a1, int a2, int a3) {
			int iLongest = 0;
			int iMiddle = 0;
			int iShortest = 0;

			// sort the three periods into longest, middle and shortest
			if (a1 > a2) {
				if (a1 <= a3) {
					iLongest = a3;
					iMiddle = a1;
					iShortest = a2;
				} else {
					iLongest = a1;
					if (a2 <= a3) {
						iMiddle = a3;
						iShortest = a2;
					} else {
						iMiddle = a2;
						iShortest = a3;
					}
				}
			} else {
				if (a2 <= a3) {
					iLongest = a3;
					iMiddle = a2;
					iShortest = a1;
				} else {
					iLongest = a2;
					if (a1 <= a3) {
						iMiddle = a3;
						iShortest = a1;
					} else {
						iMiddle = a1;
						iShortest = a3;
					}
				}
			}

			super.setMemoryValue(0, iLongest);
			super.setMemoryValue(1, iMiddle);
			super.setMemoryValue(2, iShortest);
		}

		DataSet<?> getClosePriceSet() {
			return (DataSet<?>) super.getSource(2);
		}

		DataSet<?> getHighPriceSet() {
			return (DataSet<?>) super.getSource(0);
		}

		int getLongestArity() {
			return (int) super.getMemoryValue(0);
		}

		DataSet<?> getLowPriceSet() {
			return (DataSet<?>) super.getSource(1);
		}

		int getMiddleArity() {
			return (int) super.getMemoryValue(1);
		}

		int getShortestArity() {
			return (int) super.getMemoryValue(2);
		}
	}
}
