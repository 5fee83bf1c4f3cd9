// Part of the stand-in for AChartEngine (org.achartengine, not served by any registry reached
// here; see GraphicalView). Draws an x/y chart from the app's SeriesConfig and ChartRenderer on
// top of the app's ChartDrawer helpers: grid, reference lines and labels, and each series as a
// line, filled line, bars, sign-coloured bars, points or candlesticks.
package org.achartengine;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.valletro.struc.DataSet;

import java.util.Map;

import app.chart2.ChartDrawer;
import app.chart2.MarkerShape;
import app.render.ChartRenderer;
import app.render.LineRenderer;
import app.render.RenderDefaults;
import app.render.SeriesRenderer;
import app.series.DataSeries;
import app.series.LabelStyle;
import app.series.SeriesConfig;

/**
 * Unlike AChartEngine, whose XYChart is abstract and leaves the drawing of series to subclasses
 * such as LineChart, BarChart and ScatterChart, this class is not abstract and draws lines, filled
 * lines, bars, points and candlesticks itself, choosing among them by the series type in types or
 * by the series being a candlestick; it also reads the app's SeriesConfig and ChartRenderer in
 * place of the library's XYMultipleSeriesDataset and XYMultipleSeriesRenderer.
 */
class XYChart extends ChartDrawer {
    /** Values at or below this (Integer.MIN_VALUE and the functions' undefined marker) are gaps. */
    private static final double UNDEFINED = -2.147483648E09;

    private SeriesConfig dataset;
    private ChartRenderer renderer;
    /** Series types by series ("Line", "Bar", "Candlestick", ...); null draws every series as a line. */
    private String[] types;
    /** True: x is the data index (bar charts); false: x is the series' x value (time charts). */
    private final boolean byIndex;

    private float left, top, right, bottom;
    private final double[] xMin = new double[8], xMax = new double[8], yMin = new double[8], yMax = new double[8];

    XYChart(SeriesConfig dataset, ChartRenderer renderer, String[] types, boolean byIndex) {
        this.byIndex = byIndex;
        set(dataset, renderer, types);
    }

    void set(SeriesConfig dataset, ChartRenderer renderer, String[] types) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    static boolean isDefined(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v) && v > UNDEFINED;
    }

    private int scaleOf(DataSeries s) {
        return Math.min(Math.max(0, s.getScaleNumber()), renderer.getScalesCount() - 1);
    }

    private double xOf(DataSeries s, int i) {
        DataSet<?> x = s.getXData();
        return byIndex || x == null || i >= x.getLength() ? i : x.getDatum(i);
    }

    /** Ranges of every scale: the renderer's, or the extent of the data drawn against it. */
    private void computeRanges() {
        int scales = renderer.getScalesCount();
        for (int k = 0; k < scales; k++) {
            double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
            for (int i = 0; i < dataset.getSeriesCount(); i++) {
                DataSeries s = dataset.getSeries(i);
                DataSet<?> y = s.getYData();
                if (y == null || scaleOf(s) != k) {
                    continue;
                }
                for (int j = 0; j < y.getLength(); j++) {
                    double v = y.getDatum(j);
                    if (!isDefined(v)) {
                        continue;
                    }
                    double x = xOf(s, j);
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    double lo = s.isCandlestick() ? s.getLowData().getDatum(j) : v;
                    double hi = s.isCandlestick() ? s.getHighData().getDatum(j) : v;
                    y0 = Math.min(y0, lo);
                    y1 = Math.max(y1, hi);
                    if (isBars(typeOf(i))) {
                        y0 = Math.min(y0, 0);
                    }
                }
            }
            xMin[k] = renderer.isXRangeSet(k) ? renderer.getXAxisMin(k) : (x0 == Double.MAX_VALUE ? 0 : x0);
            xMax[k] = renderer.isXRangeSet(k) ? renderer.getXAxisMax(k) : (x1 == -Double.MAX_VALUE ? 1 : x1);
            yMin[k] = renderer.isYRangeSet(k) ? renderer.getYAxisMin(k) : (y0 == Double.MAX_VALUE ? 0 : y0);
            yMax[k] = renderer.isYRangeSet(k) ? renderer.getYAxisMax(k) : (y1 == -Double.MAX_VALUE ? 1 : y1);
            if (xMax[k] <= xMin[k]) {
                xMax[k] = xMin[k] + 1;
            }
            if (yMax[k] <= yMin[k]) {
                double pad = Math.abs(yMax[k]) * 0.05 + 1e-9;
                yMin[k] -= pad;
                yMax[k] += pad;
            }
        }
    }

    /**
     * AChartEngine's XYChart maps a point with toScreenPoint, which takes an x and y pair and
     * returns one; this class maps x and y separately with toScreenX and toScreenY, using the
     * ranges and plot edges left by the last drawPlot.
     */
    float toScreenX(double x, int scale) {
        return (float) (left + (x - xMin[scale]) / (xMax[scale] - xMin[scale]) * (right - left));
    }

    float toScreenY(double y, int scale) {
        return (float) (bottom - (y - yMin[scale]) / (yMax[scale] - yMin[scale]) * (bottom - top));
    }

    private String typeOf(int i) {
        return types != null && i < types.length ? types[i] : "Line";
    }

    private static boolean isBars(String type) {
        return type.equals("Bar") || type.equals("BarLine") || type.equals("MainBar");
    }

    @Override
    public void drawPlot(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] m = renderer.getMargins();
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setTextSize(renderer.getTextSize());
        left = x + m[1];
        top = y + m[0];
        right = x + width - m[3];
        bottom = y + height - m[2] - (renderer.isShowXLabels() ? renderer.getTextSize() * 1.5f : 0);
        if (right <= left || bottom <= top) {
            return;
        }
        computeRanges();
        drawBackground(renderer, canvas, x, y, width, height, paint, false, 0);
        drawGrid(canvas, paint);
        drawReferenceLines(canvas, paint, false);
        for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
            DataSeries s = dataset.getSeries(i);
            SeriesRenderer sr = renderer.getSeriesRendererAt(i);
            if (s.getYData() != null && sr instanceof LineRenderer) {
                drawSeries(canvas, paint, i, s, (LineRenderer) sr);
            }
        }
        drawReferenceLines(canvas, paint, true);
        drawLatestPoint(canvas, paint);
        drawXLabels(canvas, paint);
        if (renderer.isShowAxes()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(renderer.getAxesColor());
            paint.setStrokeWidth(renderer.getAxisLineWidth());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }
    }

    private void drawGrid(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(renderer.getGridColor());
        paint.setStrokeWidth(renderer.getGridLineWidth());
        int rows = renderer.getYLabels();
        if (renderer.isShowGridY() && rows > 0) {
            for (int r = 0; r <= rows; r++) {
                float gy = top + (bottom - top) * r / rows;
                canvas.drawLine(left, gy, right, gy, paint);
                if (renderer.isShowYLabels() && renderer.isShowLabels()) {
                    double v = yMax[0] - (yMax[0] - yMin[0]) * r / rows;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(renderer.getYLabelsColor(0));
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(format(v), left - 2, gy, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(renderer.getGridColor());
                }
            }
        }
        for (Map.Entry<Double, LabelStyle> e : renderer.getXGridLabels().entrySet()) {
            LabelStyle st = e.getValue();
            if (st.isShowLine() && st.isVisible()) {
                paint.setColor(st.getLineColor());
                paint.setStrokeWidth(st.getLineWidth());
                float gx = toScreenX(e.getKey(), 0);
                canvas.drawLine(gx, top, gx, bottom, paint);
            }
        }
    }

    private static String format(double v) {
        return Math.abs(v) >= 100 ? String.format("%.0f", v) : String.format("%.2f", v);
    }

    private void drawReferenceLines(Canvas canvas, Paint paint, boolean onTop) {
        for (ChartRenderer.ReferenceLine line : renderer.getReferenceLines()) {
            LabelStyle st = line.style;
            if (st.isDrawOnTop() != onTop || !st.isVisible() || !isDefined(line.value)) {
                continue;
            }
            float ly = toScreenY(line.value, line.scale);
            if (ly < top - 1 || ly > bottom + 1) {
                continue;
            }
            if (st.isShowLine()) {
                paint.setAntiAlias(renderer.isAntialiasing());
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(st.getLineColor());
                paint.setStrokeWidth(st.getLineWidth());
                paint.setPathEffect(st.getLineStroke() == RenderDefaults.DASHED ? new DashPathEffect(new float[] {8, 6}, 0) : null);
                canvas.drawLine(left, ly, right, ly, paint);
                paint.setPathEffect(null);
            }
            float tx = st.isAlignInside() ? left + 2 : (st.isAlignRight() ? right : left) + st.getXOffset();
            drawLabel(canvas, paint, st, tx, ly + st.getYOffset());
        }
        if (onTop) {
            drawValueLabel(canvas, paint, renderer.getHighLabelStyle(), renderer.getHighValue());
            drawValueLabel(canvas, paint, renderer.getLowLabelStyle(), renderer.getLowValue());
        }
    }

    private void drawValueLabel(Canvas canvas, Paint paint, LabelStyle st, double value) {
        if (st != null && isDefined(value)) {
            drawLabel(canvas, paint, st.setText(format(value)), right + st.getXOffset(), toScreenY(value, 0) + st.getYOffset());
        }
    }

    /** The icon or background at the label's point, then its text. */
    private void drawLabel(Canvas canvas, Paint paint, LabelStyle st, float lx, float ly) {
        Drawable icon = st.getIcon() != null ? st.getIcon() : st.getBackground();
        if (icon != null) {
            int w = Math.max(1, icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) st.getTextSize() * 3);
            int h = Math.max(1, icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) st.getTextSize());
            int ix = (int) (lx + st.getIconXOffset());
            int iy = (int) (ly + st.getIconYOffset() + st.getBackgroundOffset());
            icon.setBounds(ix, iy, ix + w, iy + h);
            icon.draw(canvas);
        }
        if (st.isShowText() && !st.getText().isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(st.getTextColor());
            paint.setFakeBoldText(st.isBold());
            paint.setTextSize(st.getTextSize());
            paint.setTextAlign(lx >= right ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(st.getText(), lx, ly, paint);
            paint.setFakeBoldText(false);
            paint.setTextSize(renderer.getTextSize());
        }
    }

    private void drawSeries(Canvas canvas, Paint paint, int index, DataSeries s, LineRenderer r) {
        int scale = scaleOf(s);
        String type = typeOf(index);
        DataSet<?> yData = s.getYData();
        int n = yData.getLength();
        int color = s.getColor(r.getColor());
        paint.setAntiAlias(renderer.isAntialiasing() && r.isAntiAlias());
        paint.setPathEffect(r.getStroke() == RenderDefaults.DASHED ? new DashPathEffect(new float[] {8, 6}, 0) : null);
        paint.setStrokeWidth(Math.max(1, r.getLineWidth()));
        if (s.isCandlestick()) {
            drawCandles(canvas, paint, s, r, scale, n);
        } else if (isBars(type)) {
            drawBars(canvas, paint, s, r, scale, n, type.equals("BarLine"));
        } else if (type.equals("Scatter")) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            for (int j = 0; j < n; j++) {
                double v = yData.getDatum(j);
                if (isDefined(v)) {
                    drawPoint(canvas, paint, r, toScreenX(xOf(s, j), scale), toScreenY(v, scale));
                }
            }
        } else {
            drawLine(canvas, paint, s, r, scale, n, color);
        }
        for (double level : new double[] {r.getMinLineValue(), r.getMaxLineValue()}) {
            if (isDefined(level)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(level == r.getMinLineValue() ? r.getMinLineColor() : r.getMaxLineColor());
                float ly = toScreenY(level, scale);
                canvas.drawLine(left, ly, right, ly, paint);
            }
        }
        paint.setPathEffect(null);
    }

    /** Runs of defined values as polylines; a gap (undefined value or the gap index) breaks the line. */
    private void drawLine(Canvas canvas, Paint paint, DataSeries s, LineRenderer r, int scale, int n, int color) {
        DataSet<?> yData = s.getYData();
        float[] run = new float[2 * n];
        int len = 0;
        for (int j = 0; j <= n; j++) {
            double v = j < n ? yData.getDatum(j) : Double.NaN;
            boolean gap = j == n || !isDefined(v) || j == s.getGapIndex();
            if (gap && len > 0) {
                drawRun(canvas, paint, r, color, java.util.Arrays.copyOf(run, len), scale);
                len = 0;
            }
            if (j < n && isDefined(v)) {
                run[len++] = toScreenX(xOf(s, j), scale);
                run[len++] = toScreenY(v, scale);
            }
        }
    }

    private void drawRun(Canvas canvas, Paint paint, LineRenderer r, int color, float[] xy, int scale) {
        if (r.isFillBelowLine() && xy.length >= 4) {
            Path fill = new Path();
            fill.moveTo(xy[0], bottom);
            for (int k = 0; k < xy.length; k += 2) {
                fill.lineTo(xy[k], xy[k + 1]);
            }
            fill.lineTo(xy[xy.length - 2], bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            if (r.isGradientEnabled()) {
                paint.setShader(new LinearGradient(0, top, 0, bottom, r.getGradientStartColor(), r.getGradientStopColor(), Shader.TileMode.CLAMP));
            } else {
                paint.setColor(r.getFillBelowColor());
            }
            canvas.drawPath(fill, paint);
            paint.setShader(null);
        }
        paint.setColor(color);
        if (r.isShowLine()) {
            paint.setStyle(Paint.Style.STROKE);
            if (xy.length >= 4) {
                drawLines(canvas, xy, paint, false);
            }
        }
        if (r.isShowPoints() || xy.length == 2) {
            paint.setStyle(Paint.Style.FILL);
            for (int k = 0; k < xy.length; k += 2) {
                drawPoint(canvas, paint, r, xy[k], xy[k + 1]);
            }
        }
    }

    private void drawPoint(Canvas canvas, Paint paint, LineRenderer r, float px, float py) {
        float size = Math.max(1.5f, renderer.getPointSize() / 2);
        if (r.getPointStyle() == MarkerShape.CIRCLE) {
            paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(px, py, size, paint);
        } else {
            canvas.drawRect(px - size / 2, py - size / 2, px + size / 2, py + size / 2, paint);
        }
    }

    private float slotWidth(int scale) {
        float slot = (right - left) / (float) Math.max(1, xMax[scale] - xMin[scale]);
        float w = renderer.getBarWidth() > 0 ? renderer.getBarWidth() : slot;
        return Math.max(1, w * (float) (1 - Math.min(90, renderer.getBarSpacing()) / 100 * 0.5));
    }

    /**
     * Bars from the base (0, or the bottom of the scale) to each value. A bar with two sources
     * (open and close) takes the positive colour when the close is at or above the open; a
     * sign-coloured bar (BarLine) by the sign of its value.
     */
    private void drawBars(Canvas canvas, Paint paint, DataSeries s, LineRenderer r, int scale, int n, boolean fromZero) {
        DataSet<?> yData = s.getYData();
        float half = slotWidth(scale) / 2;
        float base = toScreenY(Math.max(yMin[scale], Math.min(0, yMax[scale])), scale);
        paint.setStyle(Paint.Style.FILL);
        for (int j = 0; j < n; j++) {
            double v = yData.getDatum(j);
            if (!isDefined(v)) {
                continue;
            }
            double sign = v;
            if (s.isDualSeries() && j < s.getPrimary().getLength() && j < s.getSecondary().getLength()) {
                sign = s.getSecondary().getDatum(j) - s.getPrimary().getDatum(j);
            }
            paint.setColor(s.isDualSeries() || fromZero ? r.getColorFor(sign) : s.getColor(r.getColor()));
            float cx = toScreenX(xOf(s, j), scale);
            float vy = toScreenY(v, scale);
            canvas.drawRect(cx - half, Math.min(vy, base), cx + half, Math.max(vy, base), paint);
        }
    }

    /** Candles: a wick from low to high and a body from open to close, rising or falling colour. */
    private void drawCandles(Canvas canvas, Paint paint, DataSeries s, LineRenderer r, int scale, int n) {
        float half = slotWidth(scale) / 2;
        for (int j = 0; j < n; j++) {
            double c = s.getYData().getDatum(j);
            double o = s.getOpenData().getDatum(j);
            double h = s.getHighData().getDatum(j);
            double l = s.getLowData().getDatum(j);
            if (!isDefined(c) || !isDefined(o)) {
                continue;
            }
            paint.setColor(c >= o ? renderer.getUpColor() : renderer.getDownColor());
            float cx = toScreenX(xOf(s, j), scale);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(cx, toScreenY(h, scale), cx, toScreenY(l, scale), paint);
            paint.setStyle(r.isFillBody() ? Paint.Style.FILL : Paint.Style.STROKE);
            float oy = toScreenY(o, scale);
            float cy = toScreenY(c, scale);
            canvas.drawRect(cx - half, Math.min(oy, cy), cx + half, Math.max(oy, cy) + 1, paint);
        }
    }

    /** The series that carries the latest-value marker: the first visible one, else the first. */
    private int markedSeries() {
        int n = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int i = 0; i < n; i++) {
            if (dataset.getSeries(i).isVisible()) {
                return i;
            }
        }
        return 0;
    }

    private void drawLatestPoint(Canvas canvas, Paint paint) {
        float li = renderer.getLatestIndex();
        float lv = renderer.getLatestValue();
        if (isDefined(li) && isDefined(lv)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getSeriesRendererCount() > 0
                    ? renderer.getSeriesRendererAt(markedSeries()).getColor() : renderer.getAxesColor());
            canvas.drawCircle(toScreenX(li, 0), toScreenY(lv, 0), Math.max(3, renderer.getPointSize() / 2), paint);
        }
    }

    private void drawXLabels(Canvas canvas, Paint paint) {
        if (!renderer.isShowXLabels()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, LabelStyle> e : renderer.getXTextLabels().entrySet()) {
            LabelStyle st = e.getValue();
            if (!st.isVisible() || st.getText().isEmpty()) {
                continue;
            }
            paint.setColor(st.getTextColor());
            float lx = toScreenX(e.getKey(), 0) + st.getXOffset();
            canvas.drawText(st.getText(), lx, bottom + renderer.getTextSize() * 1.2f, paint);
        }
    }

    @Override
    public void drawItem(Canvas canvas, SeriesRenderer item, float x, float y, int count, Paint paint) {
        paint.setColor(item.getColor());
        canvas.drawRect(x, y - 5, x + getItemWidth(count), y + 5, paint);
    }

    @Override
    public int getItemWidth(int index) {
        return 10;
    }
}
