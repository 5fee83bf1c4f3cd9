// Stand-in for MPAndroidChart (com.github.mikephil.charting; not served by Maven Central, the only
// registry reached here): the pie chart pieces the account and portfolio pages call.
// A View drawing the data set's slices clockwise from the top, each its share of the sum, with
// value labels from the data's formatter (as percentages when percent values are on) inside the
// slice or on a leader line outside; a tap on a slice tells the listener which entry it holds.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The legend's enabled flag is never read and no legend is drawn here, unlike the library,
     * which draws an enabled legend beside the chart.
     */
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final RectF oval = new RectF();
    private PieData data;
    /**
     * Kept but never drawn, unlike the library, which draws a chart's description text in a
     * corner.
     */
    private Description description;
    private OnChartValueSelectedListener listener;
    /**
     * Only stored: onDraw never reads it, so a selected slice is drawn like the others, unlike the
     * library, which pushes a highlighted slice outward.
     */
    private Highlight[] highlighted;
    private boolean usePercentValues;
    private boolean drawHole = true;
    /**
     * Never read: dragging does not turn the pie in this stub, unlike the library, where turning
     * by touch is on by default.
     */
    private boolean rotationEnabled = true;
    private boolean touchEnabled = true;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** The slices drawn lifted out; null for none. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    /** Room kept free around the pie, in dp, for the labels drawn outside it. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public Legend getLegend() {
        return legend;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /** The pie's circle in view coordinates; false when there is no room or nothing to draw. */
    private boolean layoutCircle() {
        viewPortHandler.setContent(dp(offsetLeft), dp(offsetTop), getWidth() - dp(offsetRight), getHeight() - dp(offsetBottom));
        RectF c = viewPortHandler.getContentRect();
        float r = Math.min(c.width(), c.height()) / 2;
        oval.set(c.centerX() - r, c.centerY() - r, c.centerX() + r, c.centerY() + r);
        return r > 0 && data != null && data.getYValueSum() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!layoutCircle()) {
            return;
        }
        PieDataSet set = data.getDataSet();
        float sum = data.getYValueSum();
        float r = oval.width() / 2;
        float angle = 270;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.max(0, e.getY()) / sum * 360;
            if (sweep > 0) {
                // The set's slice space is taken here as degrees of arc cut from the slice, capped
                // at half its sweep, whereas the library reads it in dp.
                float gap = Math.min(set.getSliceSpace(), sweep / 2);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle + gap / 2, sweep - gap, true, paint);
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, e, i, angle + sweep / 2, r, usePercentValues ? e.getY() / sum * 100 : e.getY());
                }
            }
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(oval.centerX(), oval.centerY(), r / 2, paint);
        }
    }

    private void drawValue(Canvas canvas, PieDataSet set, PieEntry e, int index, float midAngle, float r, float value) {
        String text = data.getValueFormatter().getFormattedValue(value, e, 0, viewPortHandler);
        if (text == null || text.length() == 0) {
            return;
        }
        double rad = Math.toRadians(midAngle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float cx = oval.centerX();
        float cy = oval.centerY();
        paint.setTextSize(dp(data.getValueTextSize()));
        paint.setColor(data.getValueTextColor());
        if (set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE) {
            float x1 = cx + r * cos, y1 = cy + r * sin;
            float rr = r * (1 + set.getValueLinePart1Length() * 0.3f);
            float x2 = cx + rr * cos, y2 = cy + rr * sin;
            float x3 = x2 + Math.signum(cos) * r * set.getValueLinePart2Length() * 0.3f;
            paint.setStrokeWidth(dp(1));
            canvas.drawLine(x1, y1, x2, y2, paint);
            canvas.drawLine(x2, y2, x3, y2, paint);
            paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(text, x3 + Math.signum(cos) * dp(2), y2, paint);
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, cx + r * 0.6f * cos, cy + r * 0.6f * sin, paint);
        }
    }

    /** The index of the slice at the point, or -1 outside the pie. */
    public int getIndexForPoint(float x, float y) {
        if (!layoutCircle()) {
            return -1;
        }
        float dx = x - oval.centerX();
        float dy = y - oval.centerY();
        if (dx * dx + dy * dy > oval.width() * oval.width() / 4) {
            return -1;
        }
        float angle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360);
        PieDataSet set = data.getDataSet();
        float sum = data.getYValueSum();
        float start = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            start += Math.max(0, set.getEntryForIndex(i).getY()) / sum * 360;
            if (angle < start) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            int index = getIndexForPoint(event.getX(), event.getY());
            if (index < 0) {
                highlightValues(null);
                listener.onNothingSelected();
            } else {
                Highlight h = new Highlight(index, 0);
                highlightValues(new Highlight[] {h});
                listener.onValueSelected(data.getDataSet().getEntryForIndex(index), h);
            }
        }
        return true;
    }
}
