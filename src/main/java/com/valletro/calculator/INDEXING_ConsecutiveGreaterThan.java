/*
 * Lists the source positions where the value has risen by at least a threshold since the last
 * listed position, starting with position 0. configure stores the threshold taken from the
 * parameters in memory slot 0. calculate reads it back as an int, so configure must run first.
 * Insert, add and append events rerun the whole calculation, and updates do nothing.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
        symbol = "INDEXING_ConsecutiveGreaterThan",
        argumentType = {Number.class, DataSet.class},
        numberOfSources = 1,
        numberOfParameters = 1,
        onDataUpdate = FunctionDefinition.SyncMode.FULL,
        onDataInsert = FunctionDefinition.SyncMode.FULL,
        onDatumAdd = FunctionDefinition.SyncMode.FULL,
        onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class INDEXING_ConsecutiveGreaterThan
        extends SetFunction<SetFunction.FuncContext> {

    // Passed to createResultSet as the size argument for the result set.
    static int DEFAULT_INDEXING_SIZE = 1;

    static INDEXING_ConsecutiveGreaterThan SINGLETON = new INDEXING_ConsecutiveGreaterThan();

    @Override
    public void addData(SetFunction.FuncContext p,
            int pos, int beginPos, int count) {
        super.calculatePartiallyImpl(p, 0, -992365412,
                0, -992365412, true, false);
    }

    @Override
    public void append(SetFunction.FuncContext p,
            int index, double value) {
        super.calculatePartiallyImpl(p, 0, -992365412,
                0, -992365412, true, false);
    }

    @Override
    public DataSet<?> calculate(SetFunction.FuncContext p) {
        int v;
        int ri;
        int len;
        // The threshold comes from memory slot 0, set by configure, and is cast back to int.
        v = (int) p.getMemoryValue();
        DataSet<?> s = p.getSource();
        DataSet<?> result = p.getResult();
        len = s.getLength();
        DataSet<?> r = super.createResultSet(s, result, DEFAULT_INDEXING_SIZE,
                super.generateKey(p));
        int max;
        // An empty source returns before anything is written, so position 0 is listed only when
        // the source has data.
        if ((max = len - 1) < 0) {
            return r;
        }
        if (len <= 0) {
            return r;
        }
        // Type 3 reads doubles and 1 reads ints; every other type, 6 included, is read through
        // getDatum2F.
        switch (s.getDataType()) {
            case 3:
                double dComp;
                double dCur;
                dComp = s.getDatum2D(0);
                // In this branch index 0 goes to slot 0 and matches continue from slot 1.
                r.setDatum2I(0, 0);
                ri = 1;
                for (int j = 1; j <= max; j++) {
                    dCur = s.getDatum2D(j);
                    // The base is the last recorded value, so small steps add up: with v = 10, the
                    // values 0, 4, 8, 12 record index 0 and then index 3, since 12 − 0 = 12.
                    if (dCur - dComp >= v) {
                        if (ri == r.getCapacity()) {
                            // Growth is one slot at a time, so each match beyond the capacity
                            // enlarges the set again.
                            r.ensureCapacity(r.getCapacity() + 1);
                        }
                        r.setDatum2I(ri++, j);
                        dComp = dCur;
                    }
                }
                r.setLimit(ri);
                break;
            default:
                float fComp;
                float fCur;
                fComp = s.getDatum2F(0);
                r.setDatum2I(0, 0);
                for (int j = ri = 1; j <= max; j++) {
                    fCur = s.getDatum2F(j);
                    if (fCur - fComp >= v) {
                        if (ri == r.getCapacity()) {
                            r.ensureCapacity(r.getCapacity() + 1);
                        }
                        r.setDatum2I(ri++, j);
                        fComp = fCur;
                    }
                }
                r.setLimit(ri);
                break;
            case 1:
                int iComp;
                int iCur;
                iComp = s.getDatum2I(0);
                r.setDatum2I(0, 0);
                for (int j = ri = 1; j <= max; j++) {
                    iCur = s.getDatum2I(j);
                    // Counts rises of at least v from the last recorded value: with v = 10, 19
                    // to 29 qualifies but 20 to 29 does not. A v of 0 records every non-decrease.
                    if (iCur - iComp >= v) {
                        if (ri == r.getCapacity()) {
                            r.ensureCapacity(r.getCapacity() + 1);
                        }
                        r.setDatum2I(ri++, j);
                        iComp = iCur;
                    }
                }
                r.setLimit(ri);
                break;
        }

        return r;
    }

    @Override
    public void configure(SetFunction.FuncContext p,
            Object parameters, DataSet<?>... sources) {
        super.configure(p, parameters, sources);
        int n2;
        // The threshold comes from getFirstNumericValue, passing 1, and is held in a single memory
        // slot.
        n2 = super.getFirstNumericValue(parameters, 1);
        p.initMemoryValue(1);
        p.setMemoryValue(0, n2);
    }

    @Override
    public void insertData(SetFunction.FuncContext p,
            int pos, int off, int count) {
        super.calculatePartiallyImpl(p, 0, -992365412,
                0, -992365412, true, false);
    }

    @Override
    public void update(SetFunction.FuncContext p,
            int index, double value) {

    }

    @Override
    public void updateData(SetFunction.FuncContext p,
            int updatePos, int startPos, int count) {

    }

}
