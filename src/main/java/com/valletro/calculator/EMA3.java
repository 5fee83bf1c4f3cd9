/*
 * Registers another one-source, one-parameter EMA function. Its default calculation walks the
 * positions supplied by the context cursor and asks the formula calculator for each running
 * average. The previous average is passed back into every call, so values chain in cursor order.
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
        onDataInsert = FunctionDefinition.SyncMode.FULL,
        onDataUpdate = FunctionDefinition.SyncMode.FULL
)
class EMA3 extends AritySetFunction2<AritySetFunction2.Context> {
    static EMA3 g_uniqueInstance = new EMA3();

    @Override
    public Function<AritySetFunction2.Context, DataSet<?>> getUniqueInstance() {
        return g_uniqueInstance;
    }

    @Override
    protected void configureArity(AritySetFunction2.Context cx, Object parameter, DataSet<?>... sources) {
        super.configureArity(cx, parameter, sources);
    }

    @Override
    protected DataSet<?> calculateDefault(AritySetFunction2.Context cx, FormulaCalculator cl, int prd, byte min, int begin, int end) {
        DataSet<?> data = cx.getSource(0);
        DataSet<?> res = super.createResultSet(cx);
        int i = 0;
        cx.begin(begin, end);

        // undefined marker until the first EMA value is available
        double ema = FormulaCalculator.UNDEFINED;
        // The loop ends when next() returns -1. Undefined averages are skipped, so i counts only
        // stored values and the result has no gaps.
        for (int offset = cx.next(); offset != -1; offset = cx.next()) {
            ema = cl.EMA(data, offset, prd, ema);
            if (isUndefined(ema)) continue;
            cl.SET(res, i++, ema);
        }

        cx.end();

        return res;
    }
}
