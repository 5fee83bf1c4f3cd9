// Part of the stand-in for AChartEngine (see GraphicalView): the colour palettes the app's charts
// pick by theme (index 0, the only theme asked for). Arrays hold colour resource ids.
package org.achartengine;

import com.valletro.cms.R;

public final class c_2 {
    /** Chart background. */
    public static final int[] u = {R.color.chart_palette_background};
    /** The price (close) line. */
    public static final int[] c = {R.color.chart_palette_close};
    /** SAR points. */
    public static final int[] t = {R.color.chart_palette_line_2};
    /** Single-line indicators: MTM, ROC, OBV. */
    public static final int[] q = {R.color.chart_palette_line_1};
    /** PVT. */
    public static final int[] f = {R.color.chart_palette_line_3};
    /** RSI. */
    public static final int[] h = {R.color.chart_palette_line_2};
    /** W%R. */
    public static final int[] p = {R.color.chart_palette_line_4};

    private c_2() {
    }

    /** Rising and falling colours. */
    public static int[] a(int theme) {
        return new int[] {R.color.chart_palette_up, R.color.chart_palette_down};
    }

    /** Overlay lines of the main chart. */
    public static int[] d(int theme) {
        return new int[] {R.color.chart_palette_line_1, R.color.chart_palette_line_2, R.color.chart_palette_line_3,
                R.color.chart_palette_line_4, R.color.chart_palette_line_5, R.color.chart_palette_line_6};
    }

    /** MACD: histogram, MACD line, signal line, and the rising and falling colours. */
    public static int[] e(int theme) {
        return new int[] {R.color.chart_palette_line_3, R.color.chart_palette_line_1, R.color.chart_palette_line_2,
                R.color.chart_palette_up, R.color.chart_palette_down};
    }

    /** DMI: +DI, -DI, ADX. */
    public static int[] b(int theme) {
        return new int[] {R.color.chart_palette_line_1, R.color.chart_palette_line_2, R.color.chart_palette_line_3};
    }

    /** Stochastics: %K and %D. */
    public static int[] c(int theme) {
        return new int[] {R.color.chart_palette_line_1, R.color.chart_palette_line_2};
    }

    /** Turnover: bars, their average, and the rising and falling bar colours. */
    public static int[] f(int theme) {
        return new int[] {R.color.chart_palette_line_3, R.color.chart_palette_line_1, R.color.chart_palette_up,
                R.color.chart_palette_down};
    }

    /** Volume: bars, their average, and the rising and falling bar colours. */
    public static int[] g(int theme) {
        return new int[] {R.color.chart_palette_line_3, R.color.chart_palette_line_1, R.color.chart_palette_up,
                R.color.chart_palette_down};
    }
}
