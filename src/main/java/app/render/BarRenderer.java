/*
 * Holds settings that a chart drawer reads: an ordered list of series renderers and plain fields
 * for the background, labels and legend. A renderer's index in the list is its position in the
 * order it was added. The list methods lock on the renderer; the scalar settings are plain fields
 * with no locking.
 */
package app.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart-wide drawing settings (background, labels, legend) and the series renderers, one per
 * series in order.
 */
public class BarRenderer {
    private final List<SeriesRenderer> seriesRenderers = new ArrayList<>();
    private int backgroundColor = 0xFF000000;
    private boolean applyBackgroundColor;
    private float labelsTextSize = 10;
    private boolean showLabels = true;
    private boolean showLegend = true;
    private float legendTextSize = 12;
    private int legendHeight;

    public synchronized void addSeriesRenderer(SeriesRenderer r) {
        seriesRenderers.add(r);
    }

    public synchronized void removeAllSeriesRenderers() {
        seriesRenderers.clear();
    }

    public synchronized SeriesRenderer getSeriesRendererAt(int index) {
        // Throws IndexOutOfBoundsException when index is outside 0..count-1.
        return seriesRenderers.get(index);
    }

    public synchronized int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    /** Setting a colour also makes the background drawn. */
    public void setBackgroundColor(int c) {
        backgroundColor = c;
        // Because this sets the flag, a call to setApplyBackgroundColor(false) must come after any
        // setBackgroundColor call for the background to stay undrawn.
        applyBackgroundColor = true;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setApplyBackgroundColor(boolean a) {
        applyBackgroundColor = a;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setLabelsTextSize(float s) {
        labelsTextSize = s;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setShowLabels(boolean s) {
        showLabels = s;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLegend(boolean s) {
        showLegend = s;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public int getLegendHeight() {
        return legendHeight;
    }
}
