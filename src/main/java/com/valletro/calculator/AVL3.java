package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

/**
 * The average-price line over a timestamp series: AVL restarts its sums at given indices, and
 * here those are the indices where the date of the timestamps (packed yymmddhhmm, or hhmm within
 * one day) changes. Sources: turnover, the fallback (previous close), timestamps, volume.
 */
public class AVL3 extends AVL {

    /** The sums run from each day's first bar: the parameter (the chart's 10000) is no window that would hold the line back. */
    @Override
    protected void configureArity(AritySetFunction.Context context, Object arity, DataSet<?>... sources) {
        context.setArity(1);
    }

    @Override
    public DataSet<?> calculate(AritySetFunction.Context context) {
        DataSet<?> stamps = context.getSource(2);
        int len = stamps.getLength();
        int[] starts = new int[len];
        int n = 0;
        int day = Integer.MIN_VALUE;
        for (int i = 0; i < len; i++) {
            int d = stamps.getDatum2I(i) / 10000;
            if (d != day) {
                starts[n++] = i;
                day = d;
            }
        }
        context.setSource(2, DataSets.IntSeriesFactory.wrapInts(java.util.Arrays.copyOf(starts, Math.max(n, 1))));
        try {
            return super.calculate(context);
        } finally {
            context.setSource(2, stamps);
        }
    }
}
