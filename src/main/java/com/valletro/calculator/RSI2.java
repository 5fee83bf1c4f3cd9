package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
     symbol = "RSI2",
     numberOfParameters = 1,
     numberOfSources = 1,
     argumentType={Number.class, DataSet.class},
      onDataInsert = FunctionDefinition.SyncMode.FULL
)
class RSI2
        extends DerivedSetFunction<RSI2.Context> {

    // Shared instance, also returned by getSingleton.
    static final RSI2 SINGLETON = new RSI2();

    static RSI2 getSingleton() {
        return SINGLETON;
    }

    // RSI = 100 * up / (up + down). Example: up 2 and down 1 give 66.67. If both are zero the
    // result is NaN.
    final double calculateRSID(double fUpwardEma, double fDownwardEma) {
        return (100 * fUpwardEma / (fUpwardEma + fDownwardEma));
    }

    final float calculateRSIF(float fUpwardEma, float fDownwardEma) {

        return (100 * fUpwardEma / (fUpwardEma + fDownwardEma));
    }

    // Integer arithmetic runs before the conversion to float. Example: 2 and 1 give 200 / 3 = 66,
    // not 66.67.
    final float calculateRSII(int fUpwardEma, int fDownwardEma) {
        return (100 * fUpwardEma / (fUpwardEma + fDownwardEma));
    }

    @Override
    public String getSymbol() {
        return "RSI2";
    }


    // Memory slots 0 and 1 hold the seed averages saved by a start hook, so the end hooks put the
    // seed back once the incremental pass is done.
    void restoreInitialFromMem(Context context) {
        context.setDatumHint(Context.INITIAL_UPWARD_EMA, context.getMemoryValue(0));
        context.setDatumHint(Context.INIITAL_DOWNWARD_EMA, context.getMemoryValue(1));
    }

    // Keeps the final averages of the last full pass as the previous-last pair before an append
    // replaces them.
    void saveLastToPrevious(Context context) {
        context.setDatumHint(Context.PREVIOUS_LAST_UPWARD_EMA, context.getDatumHint(Context.LAST_UPWARD_EMA));
        context.setDatumHint(Context.PREVIOUS_LAST_DOWNWARD_EMA, context.getDatumHint(Context.LAST_DOWNWARD_EMA));
    }

    // The current seed goes into memory first and the last averages become the seed, so the next
    // pass continues from the end of the previous one. The end hooks later undo this through
    // restoreInitialFromMem.
    void swapLastToInitialAndSave(Context context) {
        context.setMemoryValue(0, context.getDatumHint(Context.INITIAL_UPWARD_EMA));
        context.setMemoryValue(1, context.getDatumHint(Context.INIITAL_DOWNWARD_EMA));
        context.setDatumHint(Context.INITIAL_UPWARD_EMA, context.getDatumHint( Context.LAST_UPWARD_EMA));
        context.setDatumHint( Context.INIITAL_DOWNWARD_EMA, context.getDatumHint(Context.LAST_DOWNWARD_EMA));
    }

    // Like swapLastToInitialAndSave, but it seeds from the averages one position before the last,
    // so an update recomputes the final value from the state that preceded it.
    void swapPreviousLastToInitialAndSave(Context context) {
        context.setMemoryValue(0, context.getDatumHint(Context.INITIAL_UPWARD_EMA));
        context.setMemoryValue(1, context.getDatumHint(Context.INIITAL_DOWNWARD_EMA));
        context.setDatumHint( Context.INITIAL_UPWARD_EMA, context.getDatumHint(Context.PREVIOUS_LAST_UPWARD_EMA));
        context.setDatumHint(Context.INIITAL_DOWNWARD_EMA, context.getDatumHint(Context.PREVIOUS_LAST_DOWNWARD_EMA));
    }

    @Override
    protected double calculateInitialDatum(Context context) {

        int lArity                  = context.getArity();
        DataSet<?> pdmSource        = context.getSource();
        int lInputLength            = pdmSource.getLength();
        double fGainSum    = 0;
        double fLossSum    = 0;

        double fdX;
        double fX;
        double fGainAvg;
        double fLossAvg;
        double fRsi;
        // The loop stops at the arity or at the input length, whichever comes first, but the
        // averages below are still divided by arity - 1.
        for (int i = 1; i < lArity && i < lInputLength; i++) {
            fdX = pdmSource.getDatum(i - 1);
            fX = pdmSource.getDatum(i);
            if (fX > fdX) {
                fGainSum += fX - fdX;
            } else if (fX < fdX) {
                fLossSum += fdX - fX;
            }
        }
        // A zero sum is replaced by 0.01 so neither average starts at zero. Example: arity 4 with
        // prices 10, 12, 11, 13 gives gains 4 and loss 1, so the averages are 4/3 and 1/3 and the
        // RSI is 80.
        fGainAvg = (fGainSum == 0 ? 0.01 : fGainSum) / (double) (lArity - 1);
        fLossAvg = (fLossSum == 0 ? 0.01 : fLossSum) / (double) (lArity - 1);

        fRsi = calculateRSID(fGainAvg, fLossAvg);

        context.setDatumHint(context.INITIAL_UPWARD_EMA, fGainAvg);
        context.setDatumHint(context.INIITAL_DOWNWARD_EMA, fLossAvg);

        return fRsi;

    }

    @Override
    protected DataSet<?> calculateSuccessiveD(Context context) {

        DataSet<?> pdmSource = context.getSource();
        DataSet pdmDestination = context.getResult();

        int lInputLength = pdmSource.getLength();
        int lOutCount = 0;

        double x, f0;
        // The first step starts at index arity - 1 and compares it with index arity - 2, while
        // results are written from output index 0.
        int lArity = context.getArity() - 1; // period minus one
        int l = lArity;
        int toCount = lInputLength - 1;

        double fUpwardEma = context.getDatumHint(Context.INITIAL_UPWARD_EMA);
        double fDownwardEma = context.getDatumHint(Context.INIITAL_DOWNWARD_EMA);

        double fKx;
        // Example: arity 15 (period 14) gives a factor of 1/14. It is computed in float and
        // widened to double.
        fKx = (float) 1 / (float) lArity;

		/* Source datum preceding the first computed one */
        f0 = pdmSource.getDatum2D(lArity - 1);

        while (l <= toCount) {

            x = pdmSource.getDatum2D(l);
            double rsid = 0, gainEma = 0, lossEma = 0;
            if (x > f0) {
                gainEma = x - f0;
                lossEma = 0;
            } else if (x < f0) {
                gainEma = 0;
                lossEma = f0 - x;
            } else {
                gainEma = 0;
                lossEma = 0;
            }


            // EMA.calculateEAD blends each new change into its running average with weight fKx.
            fUpwardEma                =
                    EMA.SINGLETON.calculateEAD(gainEma, fUpwardEma, fKx);
            fDownwardEma = EMA.SINGLETON.calculateEAD(lossEma, fDownwardEma, fKx);

            rsid = calculateRSID(fUpwardEma, fDownwardEma);

            pdmDestination.setDatum2D(lOutCount++, rsid);

            FunctionUtilities.calculateRange(pdmDestination, rsid);

            // Averages at the second-to-last and last positions are kept for the start hooks. With
            // a single iteration only the last pair is set.
            if (l == toCount - 1) {
                /* Saves the previous; last - 1 last emas for updating*/
                context.setDatumHint(Context.PREVIOUS_LAST_UPWARD_EMA, fUpwardEma);
                context.setDatumHint(Context.PREVIOUS_LAST_DOWNWARD_EMA, fDownwardEma);
            } else if (l == toCount) {

                /* Saves the last ema for updating*/
                context.setDatumHint(Context.LAST_UPWARD_EMA, fUpwardEma);
                context.setDatumHint(Context.LAST_DOWNWARD_EMA, fDownwardEma);
            }

            // The current price becomes the reference for the next change.
            f0 = x;
            l++;
        }

        return pdmDestination;

    }

    @Override
    protected DataSet<?> calculateSuccessiveF(Context context)
    {

        DataSet<?> pdmSource = context.getSource();
        DataSet pdmDestination = context.getResult();

        int lInputLength = pdmSource.getLength();
        int l;
        int lArity = context.getArity();

        float x, f0;
        int toCount = lInputLength - 1;

        try {

            // Same walk as calculateSuccessiveD, in float. The output index l - length starts at 0
            // on the first step.
            int length = lArity - 1;


            float rsi, upwardEma, downwardEma, fKx;
            l = length;

            upwardEma = (float) context.getDatumHint(Context.INITIAL_UPWARD_EMA);
            downwardEma = (float) context.getDatumHint(Context.INIITAL_DOWNWARD_EMA);
            fKx = (float) 1 / (float) length;


            System.out.println("RSI:" +  lArity + " loop for iniital: " + l + " " + (l-1));

            f0 = pdmSource.getDatum2F(l - 1);


            while (l <= toCount){

                x = pdmSource.getDatum2F(l);
                float upwardChange = 0, downardChange = 0;


                if (x > f0) {
                    upwardChange = x - f0;
                } else if (x < f0) {
                    downardChange = f0 - x;
                }

                upwardEma =
                        EMA.SINGLETON.calculateEAF(upwardChange, upwardEma,
                                fKx);
                downwardEma = EMA.SINGLETON.calculateEAF(downardChange, downwardEma, fKx);

                rsi = calculateRSIF(upwardEma, downwardEma);
                // For l = length the output index is 0, matching lOutCount in the other variants.
                pdmDestination.setDatum2F(l - length, rsi);
                FunctionUtilities.calculateRange(pdmDestination, rsi);

                if (l == toCount - 1) {
                    /* Saves the previous; last - 1 last emas for updating*/
                    context.setDatumHint(Context.PREVIOUS_LAST_UPWARD_EMA, upwardEma);
                    context.setDatumHint(Context.PREVIOUS_LAST_DOWNWARD_EMA, downwardEma);
                } else if (l == toCount) {
                    /* Saves the last ema for updating*/
                    context.setDatumHint(Context.LAST_UPWARD_EMA, upwardEma);
                    context.setDatumHint(Context.LAST_DOWNWARD_EMA, downwardEma);
                }

                f0 = x;

                l++;

            }

        }
        catch (IndexOutOfBoundsException e) {

            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return pdmDestination;

    }

    @Override
    protected DataSet<?> calculateSuccessiveI(Context context) {

        DataSet<?> pdmSource = context.getSource();
        DataSet pdmDestination = context.getResult();

        int lInputLength = pdmSource.getLength();
        int lOutCount = 0;

        float x, f0;
        int l = context.getArity() - 1;
        int toCount = lInputLength - 1;

        float upwardEma = (float) context.getDatumHint(Context.INITIAL_UPWARD_EMA);
        float downwardEma = (float) context.getDatumHint(Context.INIITAL_DOWNWARD_EMA);
        // Here l is arity - 1, so the factor matches the other variants.
        float fKx = 1.0F / l;

        f0 = pdmSource.getDatum2F(l - 1);

        while (l <= toCount) {

            // Source values are read as ints and widened to float for the comparisons and
            // averages.
            x = pdmSource.getDatum2I(l);
            float upwardChange = 0, downardChange = 0;

            if (x > f0) {
                upwardChange = x - f0;
            } else if (x < f0) {
                downardChange = f0 - x;
            }

            upwardEma = EMA.SINGLETON.calculateEAF(upwardChange, upwardEma, fKx);
            downwardEma = EMA.SINGLETON.calculateEAF(downardChange, downwardEma, fKx);

            float rsi = calculateRSIF(upwardEma, downwardEma);
            pdmDestination.setDatum2F(lOutCount++, rsi);
            FunctionUtilities.calculateRange(pdmDestination, rsi);

            if (l == toCount - 1) {
                /* Saves the previous; last - 1 last emas for updating*/
                context.setDatumHint(Context.PREVIOUS_LAST_UPWARD_EMA, upwardEma);
                context.setDatumHint(Context.PREVIOUS_LAST_DOWNWARD_EMA, downwardEma);
            } else if (l == toCount) {
                /* Saves the last ema for updating*/
                context.setDatumHint(Context.LAST_UPWARD_EMA, upwardEma);
                context.setDatumHint(Context.LAST_DOWNWARD_EMA, downwardEma);
            }

            f0 = x;
            l++;
        }

        return pdmDestination;

    }

    @Override
    protected void configureArity(Context context, Object settings, DataSet<?>... sources) {

        super.configureArity(context, settings, sources);
        // One extra point is needed because n price changes need n + 1 prices.
        context.setArity(context.getArity() + 1);
    }


    @Override
    public Context createContext() {
        return new Context();
    }


    @Override
    public void endAddData(Context context, int from, int to) {

        // Each end hook puts back the seed that its matching start hook moved into memory.
        restoreInitialFromMem(context);
    }

    @Override
    public void endAppend(Context context, int c, double d) {
        restoreInitialFromMem(context);
    }

    @Override
    public void endUpdate(Context context, int c, double d) {
        restoreInitialFromMem(context);
    }

    @Override
    public void startAddData(Context context, int from, int to) {


        // Adding data continues from the averages at the last position.
        swapLastToInitialAndSave(context);
    }

    @Override
    public void startAppend(Context context, int c, double d) {


        // The current last averages are kept as previous-last before they seed the append.
        saveLastToPrevious(context);
        swapLastToInitialAndSave(context);
    }

    @Override
    public void startUpdate(Context context, int c, double d) {

        // An update replaces the last datum, so the seed comes from the averages one step earlier.
        swapPreviousLastToInitialAndSave(context);
    }

    static class Context
            extends AritySetFunction.Context {

        /**
         * Indexes into the six-slot hint array: previous-last pair, last pair and seed pair.
         */
        final static int PREVIOUS_LAST_UPWARD_EMA = 0;
        final static int PREVIOUS_LAST_DOWNWARD_EMA = 1;
        final static int LAST_UPWARD_EMA = 2;
        final static int LAST_DOWNWARD_EMA = 3;

        final static int INITIAL_UPWARD_EMA = 4;
        final static int INIITAL_DOWNWARD_EMA = 5;

        private double m_adDatumHint[] = new double[6];

        Context() {


            super(0, 2);

        }

        double getDatumHint(int index) {

            return m_adDatumHint[index];
        }

        void setDatumHint(int index, double value) {
            m_adDatumHint[index] = value;
        }


    }
}
