/*
 * Computes a parabolic stop-and-reverse series from a high-price source and a low-price source.
 * calculateDefault restores its running state (acceleration factor, extreme prices and their
 * indexes, trend, SAR) from named set variables read through REF at offset 1 from the first index
 * to process. It then steps through the indexes given by p.next, tracking extremes, switching
 * between rising and falling phases and writing each SAR into the result set. Values are produced
 * only when mode is 2. The factor parameters are percentages: configure divides them by 100 into
 * memory slots 2 and 3, with defaults 2 and 20 becoming 0.02 and 0.2.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition (
        symbol = "SAR",
        numberOfParameters = 2,
        numberOfSources = 2,
        numberOfMemoryValue = 4 + 5,
        argumentType={DataSet.class, DataSet.class, Number.class, Number.class},
        onDataAdd = FunctionDefinition.SyncMode.PARTIAL,
        onDatumAdd = FunctionDefinition.SyncMode.PARTIAL,
        onDatumUpdate = FunctionDefinition.SyncMode.PARTIAL,
        onDataUpdate = FunctionDefinition.SyncMode.FULL,
        onDataInsert = FunctionDefinition.SyncMode.FULL
)
class SAR
        extends AritySetFunction2<SAR.Context> {

    // Shared instance returned by getUniqueInstance and handed to each Context.
    static SAR g_uniqueInstance = new SAR();

    @Override
    public Function<SAR.Context, DataSet<?>> getUniqueInstance() {
        return g_uniqueInstance;
    }


    @Override
    protected DataSet<?> calculateDefault(Context p, FormulaCalculator calc, int nResultValue, byte mode, int nAddedIndexPVORER, int nAddedCount) {

        DataSet<?> dsource1 = p.getHighPriceSet(),
                dsource2 = p.getLowPriceSet();
        final DataSet<?> dsum = super.createResultSet(p);

        double dAccelerationFactor = p.getAccelFactor(),
                dMaxAccelerationFactor = p.getMaxFactor(),
                dAf,
                dHighPx,
                dLowPx;

        int iTrend = 2,                 // 1: initial, 2: search start, 3: rising, 4: falling
                i1stHighLoc = 0,
                i1stLowLoc = 0;

        int i;

        final DataSet dsAccelerationFactor = p.defineSetVariable("AF"),
                dsHighestIndex = p.defineSetVariable("HIGHIDX"),
                dsLowestIndex = p.defineSetVariable("LOWIDX"),
                dsHighestPrice = p.defineSetVariable("HIGHP"),
                dsLowestPrice = p.defineSetVariable("LOWP"),
                dsTrends = p.defineSetVariable("STATE"),
                dsSar = p.defineSetVariable("SAR");

        // State from an earlier pass is read so a partial recalculation can continue from it
        // rather than from the start.
        dAf = calc.REF(dsAccelerationFactor, nAddedIndexPVORER, 1);

        dHighPx = calc.REF(dsHighestPrice, nAddedIndexPVORER, 1);
        dLowPx = calc.REF(dsLowestPrice, nAddedIndexPVORER, 1);

        iTrend = (int) calc.REF(dsTrends, nAddedIndexPVORER, 1);

        double dSar = calc.REF(dsSar, nAddedIndexPVORER, 1);

        i1stHighLoc = (int) calc.REF(dsHighestIndex, nAddedIndexPVORER, 1);
        i1stLowLoc = (int) calc.REF(dsLowestIndex, nAddedIndexPVORER, 1);

        boolean reboundHigh = false, reboundLow = false;

        // With no stored trend the walk starts fresh: trend 1, both extreme indexes 0 and the base
        // acceleration factor.
        if (isUndefined(iTrend)) {

            iTrend = 1;
            i1stLowLoc = i1stHighLoc = 0;
            dAf = dAccelerationFactor;

        }

		/* Calculate the SAR */
        p.begin(nAddedIndexPVORER, nAddedCount);

        // Calls begin and end still run in any other mode, but no values are written to the result
        // set.
        if (mode == 2) {

            int outIndex = 0;
            float highPrice, lowPrice;


            while ((i = p.next()) != -1) {

                // The first index only seeds the extreme prices and marks both extreme indexes. No
                // SAR is output for it.
                if (iTrend == 1) {

                    dHighPx = dsource1.getDatum2F(i);
                    dLowPx = dsource2.getDatum2F(i);

                    calc.SET(dsHighestIndex, i, (double) i);
                    calc.SET(dsLowestIndex, i, (double) i);

		  			/* Initializes the 1st day of the trend */
                    i1stHighLoc = i1stLowLoc = i;
                    iTrend = 2;
                    continue;
                }

                highPrice = dsource1.getDatum2F(i);
                // Equal highs still move the extreme index, but only a strictly higher high sets
                // reboundHigh, which lets AF grow later.
                if (highPrice >= dHighPx)
                {
                    if (highPrice > dHighPx) {
                        reboundHigh = true;
                    }
                    calc.SET(dsHighestIndex, i, i);
                    i1stHighLoc = i;
                    dHighPx = highPrice;
                }

                lowPrice = dsource2.getDatum2F(i);
                if (lowPrice <= dLowPx)
                {
                    if (lowPrice < dLowPx) {
                        reboundLow = true;
                    }
                    calc.SET(dsLowestIndex, i, i);
                    i1stLowLoc = i;
                    dLowPx = lowPrice;
                }

		  		/* Determine the trend at current time. */

                if (iTrend == 2)
                {
                    // While no direction is settled, the output is the extreme high raised by AF,
                    // and the state sets are not written for this index. Example: high 50 with AF
                    // 0.02 gives 51.
                    if (i1stHighLoc >= i && i1stLowLoc >= i || i1stHighLoc == i1stLowLoc) {

                        calc.SET(dsum, outIndex++, (float) (dHighPx * (1 + dAf)));

                        continue;
                    }

                    // If the lowest price came no later than the highest and the high is not at
                    // this index, the phase becomes falling with SAR at the high. Otherwise it
                    // becomes rising with SAR at the low.
                    if (i1stLowLoc <= i1stHighLoc && i1stHighLoc != i)
                    {
                        // Established lowest price came before the highest: switch to falling phase

                        dAf = dAccelerationFactor;
                        dSar = dHighPx;


                        iTrend = 4;

                        dLowPx = dsource2.getDatum2F(i);
                    } else {
                        // Otherwise switch to rising phase, searching for the highest price
                        dAf = dAccelerationFactor;
                        dSar = dLowPx;

                        iTrend = 3;

                        dHighPx = dsource1.getDatum2F(i);
                    }
                }

		  		/* Update the SAR value of the trend. */

                if (iTrend == 3) {

	  			  /* Rising phase: SAR(i) = SAR(i-1) + AF * (H - SAR(i-1)) */

                    dSar = dSar + dAf * (dHighPx - dSar);

                    // AF grows by the step factor on a new high, up to MAX AF.

                    if (dAf >= dMaxAccelerationFactor) {
                        dAf = dMaxAccelerationFactor;
                    } else {
                        // Example: AF 0.18 with step 0.02 and a new high becomes 0.2, and the max
                        // of 0.2 then holds. Without a new high AF stays the same.
                        dAf = Math.min(dAf + (reboundHigh ? dAccelerationFactor : 0), dMaxAccelerationFactor);
                    }
	  
	  			  /* If the low price falls to the SAR, the rising phase turns into a falling phase;
	  			   * SAR takes the established highest price. */

                    double dCurPx = dsource2.getDatum2F(i);

                    // The reversal test in a rising phase uses this index's low price against the
                    // new SAR.
                    if (dCurPx <= dSar) {
                        // Resets the Acceleration factor to inital value.
                        dAf = dAccelerationFactor;

                        // And SAR reverses into containing established HIGHEST Price.
                        dSar = dHighPx;
                        dLowPx = dCurPx;

                        iTrend = 4;
                    }

                    // The output index outIndex counts from 0 on each call and is separate from the
                    // source index i.
                    calc.SET(dsum, outIndex++, (float) dSar);
                }
		  		/* Falling phase: SAR(i) = SAR(i-1) + AF * (L - SAR(i-1)) */
                else if (iTrend == 4) {

                    // Example: SAR 110, AF 0.04, extreme low 100 gives 110 - 0.4 = 109.6.
                    dSar = dSar + dAf * (dLowPx - dSar);

                    // AF grows by the step factor on a new low, up to MAX AF.

                    if (dAf >= dMaxAccelerationFactor) {
                        dAf = dMaxAccelerationFactor;
                    } else {
                        dAf = Math.min(dAf + (reboundLow ? dAccelerationFactor : 0), dMaxAccelerationFactor);
                    }
                    // The reversal test in a falling phase uses this index's high price.
                    double dCurPx = dsource1.getDatum2F(i);


		  			/* If the high price rises to the SAR, the falling phase turns into a rising phase;
		  			 * SAR takes the established lowest price. */

                    if (dCurPx >= dSar)
                    {

                        dAf = dAccelerationFactor;
                        dSar = dLowPx;
                        dHighPx = dCurPx;

                        iTrend = 3;
                    }

                    calc.SET(dsum, outIndex++, (float) dSar);
                }


                // Every state value is stored per source index so a later pass can resume from it
                // through REF.
                calc.SET(dsAccelerationFactor, i, dAf);

                calc.SET(dsTrends, i, iTrend);
                calc.SET(dsSar, i, dSar);

                calc.SET(dsHighestPrice, i, dHighPx);
                calc.SET(dsLowestPrice, i, dLowPx);

                calc.SET(dsHighestIndex, i, i1stHighLoc);
                calc.SET(dsLowestIndex, i, i1stLowLoc);

                // The new-extreme flags apply to one index only.
                reboundHigh = false;
                reboundLow = false;

            }

        }

        p.end();

        return dsum;

    }

    @Override
    protected void configureArity(SAR.Context cxt, Object settings, DataSet<?>... sources) {
        // Exactly two sources are used, high and low, whatever the settings.
        cxt.setArity(2);
    }

    @Override
    public void configure(Context cxt, Object settings, DataSet<?>... source) {
        super.configure(cxt, settings, source);
        // The trend starts at 1, and the parameters are percentages that configure divides by 100.
        cxt.configure(1,
                super.getNumericValue(settings, 0, 2),
                super.getNumericValue(settings, 1, 20));
    }

    @Override
    public Context createContext() {
        return new Context();
    }


    static class Context
            extends AritySetFunction2.Context {

        static final byte    SAR_INIITAL                      = 1,
                SAR_SEARCH_START = 2,
                SAR_SEARCH_LOW                     = 3,
                SAR_SEARCH_HIGH                     = 4;

        Context() {
            super(g_uniqueInstance, 4 + 10);
        }

        /**
         * Already divided by 100, e.g. 0.02.
         */
        double getAccelFactor() {
            return super.getMemoryValue(2);
        }

        DataSet<?> getHighPriceSet() {
            return super.getSource(0);
        }

        DataSet<?> getLowPriceSet() {
            return super.getSource(1);
        }

        double getMaxFactor() {
            return super.getMemoryValue(3);
        }

        @Override
        protected void reset() {
            // The factors are multiplied by 100 because configure divides them again, so reset
            // keeps them unchanged and only puts the trend slots back to 1.
            configure(SAR.Context.SAR_INIITAL,
                    getAccelFactor() * 100,
                    getMaxFactor() * 100);
        }

        void configure(int trend, double accelfactor, double maxfactor) {
            // The trend value is written to both slots 0 and 1.
            super.setMemoryValue(0, trend);
            super.setMemoryValue(1, trend);
            super.setMemoryValue(2, accelfactor  / 100);
            super.setMemoryValue(3, maxfactor  / 100);
        }
    }

}
