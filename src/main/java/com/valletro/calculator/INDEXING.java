/*
 * Produces an int data-set listing the source positions where a SearchSpec condition matches,
 * comparing each datum with the datum at the last recorded position. configure stores the
 * condition in the context under "cond". calculate reads it back, builds or reuses the result set,
 * and walks the source once with a loop chosen by the source's data type. Insert, add and append
 * events rerun the whole calculation through calculatePartiallyImpl. The add, append, insert and
 * update fire methods announce a change over the whole result, not the reported range, and
 * single-datum and range updates recompute nothing.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

import search.SearchSpec;

@FunctionDefinition(
        symbol = "INDEXING",
        argumentType = {Number.class, DataSet.class},
        setCreationMode = FunctionDefinition.SetMode.CUSTOM,
        numberOfSources = 1,
        numberOfParameters = 1,
        onDataUpdate = FunctionDefinition.SyncMode.FULL,
        onDataInsert = FunctionDefinition.SyncMode.FULL,
        onDatumAdd = FunctionDefinition.SyncMode.FULL,
        onDatumUpdate = FunctionDefinition.SyncMode.FULL)
class INDEXING
        extends TransformableSetFunction<TransformableSetFunction.Context> {

    static INDEXING SINGLETON = new INDEXING();

    // The key is the source key's text, if any, then '-' and the definition symbol. A source keyed
    // "A" gives "A-" followed by the symbol; a null key gives just '-' and the symbol.
    final Object generateKey(DataSet<?> ds) {
        final StringBuilder key = new StringBuilder(50);
        if (ds.getKey() != null) {
            key.append(ds.getKey().toString());
        }
        return key.append('-').append(getDefinition().symbol());
    }

    @Override
    @Deprecated
    public String getSymbol() {
        return null;
    }

    @Override
    public void addData(TransformableSetFunction.Context p,
            int pos, int off, int count) {
        super.calculatePartiallyImpl(p, 0, -992365412,
                0, -992365412, true, false);
    }

    @Override
    public void append(TransformableSetFunction.Context p,
            int index,
            double value) {
        super.calculatePartiallyImpl(p, 0, -992365412,
                0, -992365412, true, false);
    }

    @Override
    public DataSet<?> calculate(TransformableSetFunction.Context p) {
        // Collects the context's key, source, reused result and the condition stored by configure,
        // and hands them to the set-level overload, so configure must run before this.
        String key = generateKey(p).toString();
        DataSet<?> s = p.getSource();
        DataSet<?> result = p.getResult();
        SearchSpec.Condition cond = (SearchSpec.Condition) p.getParameter("cond");
        return INDEXING.this.calculate(s, result, key, cond);
    }

    @Override
    public void configure(TransformableSetFunction.Context p,
            Object parameters,
            DataSet<?>... sources) {
        super.configure(p, parameters, sources);
        // The condition is stored under "cond", the same name calculate reads back;
        // SearchSpec.Condition.DEFAULT is passed along with index 0.
        p.setParameter("cond", (SearchSpec.Condition) super
                .getCondition(parameters, 0, SearchSpec.Condition.DEFAULT));
    }

    @Override
    public void fireAddData(TransformableSetFunction.Context p,
            int index,
            int off,
            int count) {
        Object data = p.getResult();
        DataSet<?> ds = (DataSet<?>) data;
        // The incoming index, offset and count are ignored: listeners are told the whole result
        // changed, from 0 up to its capacity.
        ds.fireDataAdded(ds, 0, -992365412,
                ds.getCapacity());
    }

    @Override
    public void fireAppend(TransformableSetFunction.Context p,
            int index, double value) {
        Object data = p.getResult();
        DataSet<?> ds = (DataSet<?>) data;
        ds.fireDataAdded(ds, 0, -992365412,
                ds.getCapacity());
    }

    @Override
    public void fireInsertData(TransformableSetFunction.Context p,
            int index,
            int off,
            int count) {
        Object data = p.getResult();
        DataSet<?> ds = (DataSet<?>) data;
        ds.fireDataInserted(ds, 0, -992365412,
                ds.getCapacity());
    }

    @Override
    public void fireLimitChange(TransformableSetFunction.Context p,
            int limit) {
        Object data = p.getResult();
        DataSet<?> ds = (DataSet<?>) data;
        // The new limit is passed as both arguments.
        ds.fireLimitChanged(limit,
                limit);
    }

    @Override
    public void fireOffsetChange(TransformableSetFunction.Context p,
            int offset) {
        Object data = p.getResult();
        DataSet<?> ds = (DataSet<?>) data;
        ds.fireOffsetChanged(offset);
    }

    @Override
    public void fireUpdate(TransformableSetFunction.Context p,
            int index, double value) {
        Object data = p.getResult();
        DataSet<?> ds = (DataSet<?>) data;
        ds.fireDataUpdated(ds, 0, -992365412,
                ds.getCapacity());
    }

    @Override
    public void fireUpdateData(TransformableSetFunction.Context p,
            int index,
            int updatePos,
            int count) {
        Object data = p.getResult();
        DataSet<?> ds = (DataSet<?>) data;
        ds.fireDataUpdated(ds, 0, -992365412,
                ds.getCapacity());
    }

    @Override
    public void insertData(TransformableSetFunction.Context p,
            int pos, int off, int count) {
        super.calculatePartiallyImpl(p, 0, -992365412,
                0, -992365412, true, false);
    }

    // Empty: a single-datum update neither recomputes nor notifies.
    @Override
    public void update(TransformableSetFunction.Context p,
            int index, double value) {
    }

    @Override
    public void updateData(TransformableSetFunction.Context p,
            int index,
            int updatePos,
            int updateCount) {
    }

    DataSet<?> calculate(DataSet<?> s, DataSet<?> result,
            String key, SearchSpec.Condition cond) {
        DataSet<?> r;
        final int len;
        int ri;
        len = s.getLength();
        // A missing result is created for this key, passing 5; a reused one has its offset and
        // limit reset before it is overwritten.
        if (result == null) {
            r = super.createResultSet(s, result, 5, key);
        } else {
            r = result;
            r.setOffsetAndLimit(0, -992365412);
        }
        int max;
        // An empty source returns the result set as prepared above, without running any loop or
        // calling mark().
        if ((max = len - 1) < 0) {
            return r;
        }
        if (len <= 0) {
            return r;
        }
        // Type 6 reads longs, 3 doubles and 1 ints, and every other type falls to the float loop.
        // The default label sitting above case 1 does not change this, since a switch picks its
        // label by value.
        switch (s.getDataType()) {
            case 6:
                long lComp;
                long lCur;
                lComp = s.getDatum2L(0);
                ri = 0;
                // Indices start at slot 0. Element 0 is tested first against itself.
                for (int j = 0; j <= max; j++) {
                    lCur = s.getDatum2L(j);
                    if (cond.matches(s, j, lComp, lCur)) {
                        if (ri == r.getCapacity()) {
                            // When every slot is used the set grows by three: with capacity 5
                            // full, ri = 5 triggers growth to 8 before slot 5 is written.
                            r.ensureCapacity(r
                                    .getCapacity() + 3);
                        }
                        r.setDatum2I(ri++, j);
                        // The comparison value moves only on a match, so each datum is judged
                        // against the last recorded one, not its neighbour.
                        lComp = lCur;
                    }
                }
                // The limit is the number of slots used. For example, matches at 0, 2 and 5 give
                // limit 3.
                r.setLimit(ri);
                break;
            case 3:
                double dCur;
                double dComp;
                dCur = s.getDatum2D(0);
                // Example, assuming cond matches when the current value exceeds the comparison
                // value: for 5, 3, 8, 7, 9 the comparison starts at 5. Index 2 (8) is recorded,
                // then index 4 (9 > 8), giving limit 2.
                dComp = dCur;
                // ri is reset along with j, so slots fill from 0 as in the long branch.
                for (int j = ri = 0; j <= max; j++) {
                    dCur = s.getDatum2D(j);
                    if (cond.matches(s, j, dComp, dCur)) {
                        if (ri == r.getCapacity()) {
                            r.ensureCapacity(r.getCapacity()
                                    + 3);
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
                fCur = s.getDatum2F(0);
                fComp = fCur;
                for (int j = ri = 0; j <= max; j++) {
                    fCur = s.getDatum2F(j);
                    if (cond.matches(s, j, fComp, fCur)) {
                        if (ri == r.getCapacity()) {
                            r.ensureCapacity(r.getCapacity()
                                    + 3);
                        }
                        r.setDatum2I(ri++, j);
                        fComp = fCur;
                    }
                }
                r.setLimit(ri);
                break;
            case 1:
                int iCur;
                int iComp;
                iCur = s.getDatum2I(0);
                iComp = iCur;
                for (int j = ri = 0; j <= max; j++) {
                    iCur = s.getDatum2I(j);
                    if (cond.matches(s, j, iComp, iCur)) {
                        if (ri == r.getCapacity()) {
                            r.ensureCapacity(r.getCapacity()
                                    + 3);
                        }
                        r.setDatum2I(ri++, j);
                        iComp = iCur;
                    }
                }
                r.setLimit(ri);
                break;
        }
        // Runs only after a loop has set the limit.
        r.mark();
        return r;
    }

    final DataSet<?> calculate(DataSet<?> s,
            DataSet<?> result, SearchSpec.Condition cond) {
        // Derives the key from the source set itself through generateKey(DataSet), not from a
        // context.
        return calculate(s, result, generateKey(s).toString(), cond);
    }

}
