// Part of the stand-in for AChartEngine (see GraphicalView): the chart factory. Both charts place
// each datum at its index (a time chart has one record per minute or per bar); the combined chart
// draws each series as its type says (lines, bars, candlesticks, points), the line chart lines.
package org.achartengine;

import android.content.Context;

import app.render.ChartRenderer;
import app.series.SeriesConfig;

public final class ChartFactory {

    private ChartFactory() {
    }

    /** A chart of the given series types, one per series. */
    public static GraphicalView getCombinedXYChartView(Context context, SeriesConfig dataset, ChartRenderer renderer, String[] types) {
        return new GraphicalView(context, new XYChart(dataset, renderer, types, true));
    }

    /** A line chart of the series. */
    public static GraphicalView getLineChartView(Context context, SeriesConfig dataset, ChartRenderer renderer) {
        return new GraphicalView(context, new XYChart(dataset, renderer, null, true));
    }
}
