// Part of the stand-in for AChartEngine (see GraphicalView): the chart factory. Both charts place
// each datum at its index (a time chart has one record per minute or per bar); b draws each series
// as its type says (lines, bars, candlesticks, points), c draws lines.
package org.achartengine;

import android.content.Context;

import app.render.ChartRenderer;
import app.series.SeriesConfig;

public final class b_2 {

    private b_2() {
    }

    /** A chart of the given series types, one per series. */
    public static GraphicalView b(Context context, SeriesConfig dataset, ChartRenderer renderer, String[] types) {
        return new GraphicalView(context, new XYChart(dataset, renderer, types, true));
    }

    /** A line chart of the series. */
    public static GraphicalView c(Context context, SeriesConfig dataset, ChartRenderer renderer) {
        return new GraphicalView(context, new XYChart(dataset, renderer, null, true));
    }
}
