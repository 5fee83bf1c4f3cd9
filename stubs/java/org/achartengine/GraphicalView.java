// Stand-in for AChartEngine's GraphicalView (org.achartengine: the app's build of it is not served
// by any registry reached here, Maven Central has no achartengine). A View that draws the app's
// chart (app.series.SeriesConfig and app.render.ChartRenderer) with XYChart. Besides the library's
// repaint, the members the app calls: toScreenY and toScreenX map a y or x value to the screen,
// setSeries hands over new series.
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
    public double toScreenY(float value) {
        return chart.toScreenY(value, 0);
    }

    /** Screen x of an x value, as of the last drawing. */
    public int toScreenX(float value) {
        return Math.round(chart.toScreenX(value, 0));
    }

    /** Takes new series, renderer and series types and repaints. */
    public void setSeries(SeriesConfig dataset, ChartRenderer renderer, String[] types) {
        chart.set(dataset, renderer, types);
        repaint();
    }

    /** Repaints. */
    public void repaint() {
        postInvalidate();
    }

    public void setAxisChangeListener(ChartListener listener) {
        this.listener = listener;
    }
}
