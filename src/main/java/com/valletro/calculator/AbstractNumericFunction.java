/*
 * Recomputes the whole value on every change. Each data, datum, insert, limit and offset event,
 * and also the end of an add or of an offset change, simply calls execute. The fire methods notify
 * the result's listeners with fixed arguments and ignore the event's indices and value.
 * setAndGetResult stores computed numbers either by wrapping them in a new set of the requested
 * element type or by writing them into the existing result from index 0.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

import java.util.Arrays;

public abstract class AbstractNumericFunction extends AbstractFunction<AbstractFunction.AbstractContext<DataSet<?>>,DataSet<?>> {

    @Override
    public void addData(AbstractContext<DataSet<?>> oContext, int iStart, int iStartIndex, int iEndIndex) {
        this.execute(oContext);
    }

    @Override
    public void append(AbstractContext<DataSet<?>> oContext, int iStart, double dValue) {
        this.execute(oContext);
    }

    @Override
    public void endAddData(AbstractContext<DataSet<?>> oContext, int iStart, int iEndIndex) {
        this.execute(oContext);
    }

    @Override
    public void endOffsetChange(AbstractContext<DataSet<?>> oContext, int iStart) {
        this.execute(oContext);
    }

    @Override
    public void fireAddData(com.valletro.calculator.AbstractFunction.AbstractContext<DataSet<?>> oContext, int iStart, int iStartIndex, int iEndIndex) {
        DataSet oRes = oContext.getResult();
        oRes.fireDataAdded(oRes, 0, 1, 1);
    }

    @Override
    public void fireAppend(com.valletro.calculator.AbstractFunction.AbstractContext<DataSet<?>> oContext, int iStart, double dValue) {
        DataSet oRes = oContext.getResult();
        oRes.fireDataAdded(oRes, 0, 1, 1);
    }

    @Override
    public void fireInsertData(com.valletro.calculator.AbstractFunction.AbstractContext<DataSet<?>> oContext, int iStart, int iStartIndex, int iEndIndex) {
        DataSet oRes = oContext.getResult();
        oRes.fireDataInserted(oRes, 0, 1, 1);
    }

    @Override
    public void fireLimitChange(com.valletro.calculator.AbstractFunction.AbstractContext<DataSet<?>> oContext, int iStart) {
        oContext.getResult().fireLimitChanged(1, 1);
    }

    @Override
    public void fireOffsetChange(com.valletro.calculator.AbstractFunction.AbstractContext<DataSet<?>> oContext, int iStart) {
        oContext.getResult().fireLimitChanged(0, 0);
    }

    @Override
    public void fireUpdate(com.valletro.calculator.AbstractFunction.AbstractContext<DataSet<?>> oContext, int iStart, double dValue) {
        DataSet oRes = oContext.getResult();
        oRes.fireDataUpdated(oRes, 0, 1, 1);
    }

    @Override
    public void fireUpdateData(com.valletro.calculator.AbstractFunction.AbstractContext<DataSet<?>> oContext, int iStart, int iStartIndex, int iEndIndex) {
        DataSet oRes = oContext.getResult();
        oRes.fireDataUpdated(oRes, 0, 1, 1);
    }

    @Override
    public AbstractNumericFunction getUniqueInstance() {
        // No shared instance is offered; callers receive null.
        return null;
    }

    @Override
    public void insertData(AbstractContext<DataSet<?>> oContext, int iStart, int iStartIndex, int iEndIndex) {
        this.execute(oContext);
    }

    @Override
    public void limitChange(AbstractContext<DataSet<?>> oContext, int iStart) {
        this.execute(oContext);
    }

    @Override
    public void offsetChange(AbstractContext<DataSet<?>> oContext, int iStart) {
        this.execute(oContext);
    }

    protected DataSet<?> setAndGetResult(AbstractContext<DataSet<?>> oContext, double dValue, byte dType) {
        // A single value is wrapped in a one-element array, so it lands at index 0.
        return this.setAndGetResult(oContext, new double[] {dValue}, dType);
    }

    @Override
    public void update(AbstractContext<DataSet<?>> oContext, int iStart, double dValue) {
        this.execute(oContext);
    }

    @Override
    public void updateData(AbstractContext<DataSet<?>> oContext, int iStart, int iStartIndex, int iEndIndex) {
        this.execute(oContext);
    }

    protected DataSet<?> setAndGetResult(AbstractContext<DataSet<?>> oContext, double[] adDatum, byte dMask) {
        // A null result means nothing has been stored yet. A new set is built, with mask 1 giving
        // ints, 2 floats and any other mask doubles, and then keyed by generateKey.
        DataSet oRes = oContext.getResult();
        int iSize = adDatum.length;
        if (oRes == null) {
            switch (dMask) {
                case 1: {
                    int[] aiDatum = new int[iSize];
                    for (int i = 0; i < iSize; i++) {
                        // The cast truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
                        aiDatum[i] = (int) adDatum[i];
                    }
                    oRes = DataSets.IntSeriesFactory.wrapInts(aiDatum);
                }
                    break;
                case 2: {
                    float[] afDatum = new float[iSize];
                    for (int i = 0; i < iSize; i++) {
                        afDatum[i] = (float) adDatum[i];
                    }
                    oRes = DataSets.FloatSeriesFactory.wrapFloats(afDatum);
                }
                    break;
                default: {
                    // Arrays.copyOf gives the result its own array, so later changes to adDatum do
                    // not reach it.
                    oRes = DataSets.Factory.wrapDoubles(Arrays.copyOf(adDatum, adDatum.length));
                }
            }
            oRes.setKey(generateKey(oContext));
        } else {
            // With an existing result, each element is written through the setter matching the
            // mask: 0 byte, 1 int, 2 float, 4 short, 6 long, anything else double. Only masks 1
            // and 2 have a typed creation path, so mask 6, for example, creates a double set but
            // writes longs into an existing one.
            switch (dMask) {
                case 0: {
                    for (int i = 0; i < iSize; i++) {
                        // Narrowing to byte goes through int, so 300.0 becomes 300 and then 44,
                        // its low eight bits.
                        oRes.setDatum2B(i, (byte) adDatum[i]);
                    }
                }
                    break;
                case 1: {
                    for (int i = 0; i < iSize; i++) {
                        oRes.setDatum2I(i, (int) adDatum[i]);
                    }
                }
                    break;
                case 2: {
                    for (int i = 0; i < iSize; i++) {
                        oRes.setDatum2F(i, (float) adDatum[i]);
                    }
                }
                    break;
                case 4: {
                    for (int i = 0; i < iSize; i++) {
                        oRes.setDatum2S(i, (short) adDatum[i]);
                    }
                }
                    break;
                case 6: {
                    for (int i = 0; i < iSize; i++) {
                        oRes.setDatum2L(i, (long) adDatum[i]);
                    }
                }
                    break;
                default: {
                    for (int i = 0; i < iSize; i++) {
                        oRes.setDatum2D(i, adDatum[i]);
                    }
                }
            }
        }
        return oRes;
    }
}
