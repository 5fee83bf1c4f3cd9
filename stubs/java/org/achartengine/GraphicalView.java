// Stand-in for AChartEngine's GraphicalView (org.achartengine: the app's build of it is not served
// by any registry reached here, Maven Central has no achartengine). A View that draws the app's
// chart (app.series.SeriesConfig and app.render.ChartRenderer) with XYChart. The short member
// names are the ones the app calls: d and e map a y or x value to the screen, f hands over new
// series, c and g repaint.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.chart.base.ChartListener;
import app.render.ChartRenderer;
import app.series.SeriesConfig;

public class GraphicalView extends View {
    private final XYChart chart;
    private final Paint paint = new Paint();
    private ChartListener listener;

    GraphicalView(Context context, XYChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.drawPlot(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    /** Screen y of a value of the first scale, as of the last drawing. */
    public double d(float value) {
        return chart.toScreenY(value, 0);
    }

    /** Screen x of an x value, as of the last drawing. */
    public int e(float value) {
        return Math.round(chart.toScreenX(value, 0));
    }

    /** Takes new series, renderer and series types and repaints. */
    public void f(SeriesConfig dataset, ChartRenderer renderer, String[] types) {
        chart.set(dataset, renderer, types);
        g();
    }

    /** Repaints. */
    public void g() {
        postInvalidate();
    }

    /** Repaints (used after the data changed under the chart). */
    public void c() {
        g();
    }

    public void setAxisChangeListener(ChartListener listener) {
        this.listener = listener;
    }
}
