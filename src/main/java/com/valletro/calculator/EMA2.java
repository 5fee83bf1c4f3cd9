/*
 * Registers an EMA set function with one source and one numeric parameter, whose result comes from
 * a seed plus a running update. calculateInitialDatum supplies the seed as the average of the
 * source. Each of the three calculateSuccessive routines walks the source from index arity-1,
 * reads values in its own numeric type and stores every running average as a double in the
 * context's result set.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
        symbol = "EMA",
        numberOfSources = 1,
        numberOfParameters = 1,
        argumentType = {
                Number.class,
                DataSet.class
        },
        onDataInsert = FunctionDefinition.SyncMode.FULL
)
public class EMA2 extends DerivedSetFunction<AritySetFunction.Context> {
    static final EMA2 SINGLETON = new EMA2();

    final double calculateEAD(double numDatum, double numEMA, double k) {
        return numEMA + k * (numDatum - numEMA);
    }

    final float calculateEAF(float numDatum, float numEMA, float k) {
        return numEMA + k * (numDatum - numEMA);
    }

    final float calculateEAI(int numDatum, float numEMA, float k) {
        return numEMA + k * ((float)numDatum - numEMA);
    }

    @Override
    protected double calculateInitialDatum(AritySetFunction.Context cl) {
        return AVG.SINGLETON.calculate(cl.getSource());
    }

    @Override
    protected DataSet<?> calculateSuccessiveD(AritySetFunction.Context cl) {
        DataSet<?> data = cl.getSource();
        DataSet<?> dataRet = cl.getResult();
        int len = data.getLength();
        // The arity is the period: with period 4 the walk starts at source index 3 and k is 0.4.
        int prd =  cl.getArity();
        int indexBegin = prd - 1;
        int indexLast = len - 1;
        double emaNum = cl.getInitialDatum();
        double k = 2.0 / (double) (1 + prd);
        int i = 0;
        // The first step folds the value at index arity-1 into the seed, and result position 0
        // corresponds to that source index, so 10 values with period 4 fill positions 0 to 6.
        for (int offsetCurr = indexBegin; offsetCurr <= indexLast; ++offsetCurr)
        {
            emaNum = calculateEAD(data.getDatum2D(offsetCurr), emaNum, k);
            dataRet.setDatum2D(i, emaNum);
            FunctionUtilities.calculateRange(dataRet, emaNum);
            ++i;
        }

        return dataRet;
    }

    @Override
    protected DataSet<?> calculateSuccessiveF(AritySetFunction.Context cl) {
        DataSet<?> data = cl.getSource();
        DataSet<?> dataRet = cl.getResult();
        int len = data.getLength();
        int prd =  cl.getArity();
        int indexBegin = prd - 1;
        int indexLast = len - 1;
        float emaNum = (float) cl.getInitialDatum();
        float k = 2.0F / (float) (1 + prd);
        int i = 0;
        for (int offsetCurr = indexBegin; offsetCurr <= indexLast; ++offsetCurr)
        {
            emaNum = calculateEAF(data.getDatum2F(offsetCurr), emaNum, k);
            dataRet.setDatum2D(i, emaNum);
            FunctionUtilities.calculateRange(dataRet, (double) emaNum);
            ++i;
        }

        return dataRet;
    }

    @Override
    protected DataSet<?> calculateSuccessiveI(AritySetFunction.Context cl) {
        DataSet<?> data = cl.getSource();
        DataSet<?> dataRet = cl.getResult();
        int len = data.getLength();
        int prd =  cl.getArity();
        int indexBegin =prd- 1;
        int indexLast = len - 1;
        float emaNum = (float) cl.getInitialDatum();
        float k = 2.0F / (float) (1 + prd);
        int i = 0;
        for (int offsetCurr = indexBegin; offsetCurr <= indexLast; ++offsetCurr)
        {
            // calculateEAI widens each integer value to float before the step.
            emaNum = calculateEAI(data.getDatum2I(offsetCurr), emaNum, k);
            dataRet.setDatum2D(i, emaNum);
            FunctionUtilities.calculateRange(dataRet, (double) emaNum);
            ++i;
        }

        return dataRet;
    }

    @Deprecated
    @Override
    public String getSymbol()
    {
        // Returns the same symbol that the FunctionDefinition annotation declares.
        return "EMA";
    }
}
