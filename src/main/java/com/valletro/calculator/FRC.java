/*
 * Builds a smoothed series from two sources. For each index the context iterator yields, it takes
 * the first source's readings at reference offsets 0 and 1, multiplies their difference by the
 * second source and by 1000, and stores the product in the EXT scratch set. EMA then smooths it,
 * and each defined EMA value is appended to the result set.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
        symbol = "FRC",
        argumentType = {DataSet.class, DataSet.class, Number.class},
        numberOfSources = 2,
        numberOfParameters = 1,
        onDataUpdate = FunctionDefinition.SyncMode.FULL,
        onDataInsert = FunctionDefinition.SyncMode.FULL)
class FRC extends AritySetFunction2<AritySetFunction2.Context> {

    @Override
    protected DataSet<?> calculateDefault(
            Context ctx,
            FormulaCalculator f, int period, byte dataType, int offset, int limit) {

        // get all arguments
        DataSet<?> source0 = ctx.getSource(0);
        DataSet<?> source1 = ctx.getSource(1);
        int n = period;

        // create all result sets
        DataSet<?> q = createResultSet(ctx);
        DataSet<?> ext = ctx.defineSetVariable("EXT");

        double c, cb, m, ret;
        int i, t, count;
        count = 0;
        t = n - 1;
        ctx.begin(offset, limit);
        while ((i = ctx.next()) != -1) {
            c = f.REF(source0, i, 0);
            cb = f.REF(source0, i, 1);
            m = f.REF(source1, i, 0);
            if (!isUndefined(cb)) {
                // Example: c = 10.5, cb = 10.0 and m = 2 give 0.5 × 2 × 1000 = 1000.
                ret = (c - cb) * m * 1000.0;
                if (!isUndefined(ret)) {
                    f.SET(ext, i, ret);
                    // EMA reads EXT at i, so the SET above must come first; it receives period
                    // minus one, for example 9 for a period of 10.
                    ret = f.EMA(ext, i, t, f.REF(q, count, 1));
                    if (!isUndefined(ret)) {
                        // Results are packed by count, not by i, so skipped indices leave no gaps
                        // and q positions need not match source positions.
                        f.SET(q, count, ret);
                        count++;
                    }
                }
            }
        }
        ctx.end();
        return q;
    }

    @Override
    protected void configureArity(Context ctx, Object parameters, DataSet<?>... sources) {
        super.configureArity(ctx, parameters, sources);
        ctx.setArity(ctx.getArity() + 1);
    }
}
