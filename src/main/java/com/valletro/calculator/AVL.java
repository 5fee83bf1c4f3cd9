/*
 * Computes a running ratio of summed values to summed weights, one output per input element.
 * calculate reads values from source 0, a fallback from the first element of source 1, restart
 * indices from source 2 and weights from source 3, and widens the result's range after every
 * write. Type 1 reads ints and writes floats, and type 3 uses doubles. Any other type reads and
 * writes floats, restarts both sums at each index listed by source 2, and also replaces a zero
 * ratio with the fallback.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * The four DataSet argument types line up by position with the four sources calculate reads; all
 * four change events are declared with SyncMode.FULL.
 */
@FunctionDefinition(symbol = "AVL",
//@formatter:off
        argumentType = {DataSet.class, DataSet.class, DataSet.class, DataSet.class},
//@formatter:on
numberOfSources = 4, numberOfParameters = 1, onDataAdd = FunctionDefinition.SyncMode.FULL, onDataInsert = FunctionDefinition.SyncMode.FULL, onDatumAdd = FunctionDefinition.SyncMode.FULL,
        onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class AVL extends AritySetFunction<AritySetFunction.Context> {

    // Shared instance; calculate keeps all its working values in locals, so nothing is held
    // between calls.
    static AVL SINGLETON = new AVL();

    @Override
    public DataSet<?> calculate(AritySetFunction.Context context) {
        // [1] Setup data source and result
        DataSet<?> oSrc = context.getSource();
        DataSet<?> oDefSrc = context.getSource(1);
        DataSet<?> oStartSrc = context.getSource(2);
        DataSet<?> oVolSrc = context.getSource(3);
        DataSet<?> oRes = context.getResult();
        // Fallback value used when the average is undefined
        double dAtt0 = oDefSrc.getLength() > 0 ? oDefSrc.getDatum(0) : 0;
        int iLen = oSrc.getLength();
        // [1] Setup output
        DataSet<?> oOut = super.createResultSet(oSrc, oRes, iLen, "AVL");
        // iInLB is the last input index; an empty value source makes it -1 and returns the result
        // with nothing written.
        int iInLB = iLen - 1;
        if (iInLB < 0) {
            return oOut;
        }
        int iInIdx = 0;
        int iOutIdx = 0;

        byte dType = oSrc.getDataType();
        switch (dType) {
            case 1: {
                float argSum = 0;
                float argVolSum = 0;
                while (iInIdx <= iInLB) {
                    argSum += oSrc.getDatum2I(iInIdx);
                    argVolSum += oVolSrc.getDatum2I(iInIdx);
                    // Sums are cumulative, so the ratio at i covers elements 0..i; e.g. values 2,
                    // 4 with weights 1, 3 give 2/1 = 2, then 6/4 = 1.5. A zero weight sum makes
                    // the ratio NaN or infinite, and the fallback is written instead.
                    float tmp = argSum / argVolSum;
                    if (Float.isNaN(tmp) || Float.isInfinite(tmp)) {
                        tmp = (float) dAtt0;
                    }
                    oOut.setDatum2F(iOutIdx++, tmp);
                    FunctionUtilities.calculateRange(oOut, tmp);
                    iInIdx++;
                }
            }
            break;
            case 3: {
                double argSum = 0;
                double argVolSum = 0;
                while (iInIdx <= iInLB) {
                    argSum += oSrc.getDatum2D(iInIdx);
                    argVolSum += oVolSrc.getDatum2D(iInIdx);
                    // Same running ratio in double precision; unlike the default branch, a ratio
                    // of exactly 0 is kept.
                    double tmp = argSum / argVolSum;
                    if (Double.isNaN(tmp) || Double.isInfinite(tmp)) {
                        tmp = dAtt0;
                    }
                    oOut.setDatum2D(iOutIdx++, tmp);
                    FunctionUtilities.calculateRange(oOut, tmp);
                    iInIdx++;
                }
            }
            break;
            default: {
                // Sums restart at each index given by the start source
                int iStart = oSrc.getOffset();
                // The seed is the start-source entry found by floorIndex for the value source's
                // offset, capped at the start source's limit. A seed of 0 moves on to the next
                // entry when there is one.
                int iMark = oStartSrc.floorIndex(iStart);
                int iSeedIdx = Math.min(iMark, oStartSrc.getLimit());
                int iSeedDx = oStartSrc.getDatum2I(iSeedIdx);
                if (iSeedDx == 0 && oStartSrc.getLength() > 1) {
                    iSeedDx = oStartSrc.getDatum2I(++iSeedIdx);
                }

                boolean bSeedChg = oStartSrc.getLength() > 1;
                double argSum = 0;
                double argVolSum = 0;
                // Example with offset 0, the seed index at 0 and start entries 0, 3, 6: the
                // leading 0 is skipped, so iSeedDx is 3. Sums reset at inputs 3 and 6, and at 6
                // the seed index reaches the length, so bSeedChg turns false and inputs 6 onward
                // form one run.
                while (iInIdx <= iInLB) {
                    // Sums reset on reaching each restart index, so that element begins the new
                    // run. With at most one start entry, or once the start source's length is
                    // passed, sums never reset again.
                    if (iStart + iInIdx >= iSeedDx && bSeedChg) {
                        iSeedIdx++;
                        if (iSeedIdx < oStartSrc.getLength()) {
                            iSeedDx = oStartSrc.getDatum2I(iSeedIdx);
                        } else {
                            bSeedChg = false;
                        }
                        argSum = 0;
                        argVolSum = 0;
                    }
                    argSum += oSrc.getDatum2F(iInIdx);
                    argVolSum += oVolSrc.getDatum2F(iInIdx);
                    double tmp = argSum / argVolSum;
                    // A ratio of exactly 0, such as a zero value sum over nonzero weights, also
                    // takes the fallback here.
                    if (Double.isNaN(tmp) || Double.isInfinite(tmp) || tmp == 0) {
                        tmp = dAtt0;
                    }
                    oOut.setDatum2F(iOutIdx++, (float) tmp);
                    FunctionUtilities.calculateRange(oOut, tmp);
                    iInIdx++;
                }
            }
            break;
        }

        return oOut;
    }
}
