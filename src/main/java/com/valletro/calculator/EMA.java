/*
 * Computes exponential moving averages over a data set. calculate picks a typed routine by the
 * set's data type code. Each routine seeds the average with the mean of the first prdAvg values,
 * then folds in every later value with the factor k = 2 / (prdAvg + 1), writing one value per step
 * into a result set obtained from ensureCapacityD or ensureCapacityF. calculateEDiffF runs two
 * such averages side by side and records their difference.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

class EMA extends FunctionUtilities {
    static final EMA SINGLETON = new EMA();

    static EMA getSingleton() {
        return SINGLETON;
    }

    final DataSet<?> calculate(DataSet<?> data, int prdAvg, DataSet<?> target) {
        if (data == null) {
            throw new NullPointerException("Missing 'data' dataset to calculate EMA.");
        }

        // The typed routines change offsets and limits, so they work on the object returned by
        // duplicate() instead of on data. Type code 3 goes to calculateD, 2 to calculateF and 1 to
        // calculateI; any other code gives the shared empty double set.
        DataSet<?> copy = data.duplicate();
        if (data.getDataType() == 3) {
            return this.calculateD(copy, prdAvg, target);
        } else if (data.getDataType() == 2) {
            return this.calculateF(copy, prdAvg, target);
        } else if (data.getDataType() == 1) {
            return this.calculateI(copy, prdAvg, target);
        } else {
            return DataSets.Factory.EMPTY_DOUBLE_SET;
        }
    }

    DataSet<?> calculateD(DataSet<?> data, int prdAvg, DataSet<?> target) {
        int len = data.getLength();
        // One result for the seed plus one for each element after the first window: 10 values with
        // prdAvg 3 give 8 results, while 2 values give 0 and the empty set is returned.
        int lenEMA = len - prdAvg + 1;
        if (lenEMA <= 0) {
            return DataSets.Factory.EMPTY_DOUBLE_SET;
        } else {
            DataSet<?> dataRet = ensureCapacityD(target, lenEMA);
            int indexLast = len - 1;
            // Offset 0 and limit prdAvg restrict the seed average to the first window, indexes 0
            // to prdAvg-1.
            data.setOffset(0);
            int offsetBegin = prdAvg - 1 + 1;
            data.setLimit(offsetBegin);
            double emaNum = AVG.SINGLETON.calculateF(data);
            // For prdAvg 3, k is 0.5, so each new value moves the average halfway toward the
            // datum.
            double k = 2.0D / (double) (1 + prdAvg);
            dataRet.setDatum2D(0, emaNum);
            int i = 1;

            // Starts right after the seed window: with 10 values and prdAvg 3 it visits indexes 3
            // to 9 and fills result positions 1 to 7 after the seed at 0.
            for (int offsetCurr = offsetBegin; offsetCurr <= indexLast; ++offsetCurr) {
                emaNum = this.calculateEAD(data.getDatum2F(offsetCurr), emaNum, k);
                dataRet.setDatum2D(i, emaNum);
                calculateRange(dataRet, emaNum);
                ++i;
            }

            dataRet.setLimit(lenEMA);
            dataRet.setKey(prdAvg + "EMA");
            return dataRet;
        }
    }

    /**
     * Steps the average toward the new datum by the fraction k: average 10, datum 14 and k 0.5
     * give 12.
     */
    final double calculateEAD(double numDatum, double numEMA, double k) {
        return numEMA + k * (numDatum - numEMA);
    }

    final float calculateEAF(float numDatum, float numEMA, float k) {
        return numEMA + k * (numDatum - numEMA);
    }

    final float calculateEAI(int numDatum, float numEMA, float k) {
        return numEMA + k * ((float) numDatum - numEMA);
    }

    DataSet<?> calculateEDiffF(DataSet<?> data, int prdAvg1, int prdAvg2, DataSet<?> target) {
        int len = data.getLength();
        // The longer period fixes where both averages can start, so both seeds are taken over
        // windows ending at index maxPrdAvg-1. With periods 12 and 26 these windows are indexes 14
        // to 25 and 0 to 25.
        int maxPrdAvg = Math.max(prdAvg1, prdAvg2);
        int lenEMA = len - maxPrdAvg + 1;
        if (lenEMA <= 0) {
            return DataSets.Factory.EMPTY_DOUBLE_SET;
        } else {
            DataSet<?> dataRet = ensureCapacityF(target, lenEMA);
            int offsetBegin = maxPrdAvg - 1;
            int indexLast = len - 1;
            int indexStart = data.getOffset();
            int indexEnd = data.getLimit();
            int offsetCurr = offsetBegin + 1;
            data.setLimit(offsetCurr);
            data.setOffset(offsetBegin - prdAvg1 + 1);
            float emaNum1 = (float) AVG.SINGLETON.calculateF(data);
            data.setOffset(offsetBegin - prdAvg2 + 1);
            float emaNum2 = (float) AVG.SINGLETON.calculateF(data);
            float k1 = 2.0F / (float) (1 + prdAvg1);
            float k2 = 2.0F / (float) (1 + prdAvg2);
            // The caller's offset and limit are restored before the loop reads the values after
            // the seed windows.
            data.setOffset(indexStart);
            data.setLimit(indexEnd);
            dataRet.setDatum2F(0, emaNum1 - emaNum2);
            int i = 1;

            while (offsetCurr <= indexLast) {
                float closeData = data.getDatum2F(offsetCurr);
                emaNum1 = this.calculateEAF(closeData, emaNum1, k1);
                emaNum2 = this.calculateEAF(closeData, emaNum2, k2);
                float diffEMA = emaNum1 - emaNum2;
                dataRet.setDatum2F(i, diffEMA);
                calculateRange(dataRet, diffEMA);
                ++i;
                ++offsetCurr;
            }

            dataRet.setLimit(lenEMA);
            // The key names both periods, e.g. 12-26EMADiff.
            dataRet.setKey(prdAvg1 + "-" + prdAvg2 + "EMADiff");
            return dataRet;
        }
    }

    DataSet<?> calculateF(DataSet<?> data, int prdAvg, DataSet<?> target) {
        int len = data.getLength();
        int lenEMA = len - prdAvg + 1;
        if (lenEMA <= 0) {
            return DataSets.Factory.EMPTY_DOUBLE_SET;
        } else {
            DataSet<?> dataRet = ensureCapacityF(target, lenEMA);
            int indexLast = len - 1;
            data.setOffset(0);
            int offsetBegin = prdAvg - 1 + 1;
            data.setLimit(offsetBegin);
            float emaNum = (float) AVG.SINGLETON.calculateF(data);
            float k = 2.0F / (float) (1 + prdAvg);
            dataRet.setDatum2F(0, emaNum);
            int i = 1;

            for (int offsetCurr = offsetBegin; offsetCurr <= indexLast; ++offsetCurr) {
                emaNum = this.calculateEAF(data.getDatum2F(offsetCurr), emaNum, k);
                dataRet.setDatum2F(i, emaNum);
                calculateRange(dataRet, emaNum);
                ++i;
            }

            dataRet.setLimit(lenEMA);
            dataRet.setKey(prdAvg + "EMA");
            return dataRet;
        }
    }

    DataSet<?> calculateI(DataSet<?> data, int prdAvg, DataSet<?> target) {
        int len = data.getLength();
        int lenEMA = len - prdAvg + 1;
        if (lenEMA <= 0) {
            return DataSets.Factory.EMPTY_DOUBLE_SET;
        } else {
            DataSet<?> dataRet = ensureCapacityF(target, lenEMA);
            int indexLast = len - 1;
            data.setOffset(0);
            int offsetBegin = prdAvg - 1 + 1;
            data.setLimit(offsetBegin);
            // The seed comes from the integer averaging routine, but later values are read as
            // floats.
            float emaNum = AVG.SINGLETON.calculateI(data);
            float k = 2.0F / (float) (1 + prdAvg);
            dataRet.setDatum2F(0, emaNum);
            int i = 1;

            for (int offsetCurr = offsetBegin; offsetCurr <= indexLast; ++offsetCurr) {
                emaNum = this.calculateEAF(data.getDatum2F(offsetCurr), emaNum, k);
                dataRet.setDatum2F(i, emaNum);
                calculateRange(dataRet, emaNum);
                ++i;
            }

            dataRet.setLimit(lenEMA);
            dataRet.setKey(prdAvg + "EMA");
            return dataRet;
        }
    }
}
