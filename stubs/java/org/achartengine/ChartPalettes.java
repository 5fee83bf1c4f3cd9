// Part of the stand-in for AChartEngine (see GraphicalView): the colour palettes the app's charts
// pick by theme (index 0, the only theme asked for); no class of the library is known to match it,
// so it is named for what it holds. Arrays hold colour resource ids.
package org.achartengine;

import com.valletro.cms.R;

public final class ChartPalettes {
    /** Chart background. */
    public static final int[] BACKGROUND = {R.color.chart_palette_background};
    /** The price (close) line. */
    public static final int[] CLOSE_LINE = {R.color.chart_palette_close};
    /** SAR points. */
    public static final int[] SAR_POINTS = {R.color.chart_palette_line_2};
    /** Single-line indicators: MTM, ROC, OBV. */
    public static final int[] SINGLE_LINE = {R.color.chart_palette_line_1};
    /** PVT. */
    public static final int[] PVT_LINE = {R.color.chart_palette_line_3};
    /** RSI. */
    public static final int[] RSI_LINE = {R.color.chart_palette_line_2};
    /** W%R. */
    public static final int[] WILLIAMS_R_LINE = {R.color.chart_palette_line_4};

    private ChartPalettes() {
    }

    /** Rising and falling colours. */
    public static int[] riseAndFall(int theme) {
        return new int[] {R.color.chart_palette_up, R.color.chart_palette_down};
    }

    /** Overlay lines of the main chart. */
    public static int[] overlayLines(int theme) {
        return new int[] {R.color.chart_palette_line_1, R.color.chart_palette_line_2, R.color.chart_palette_line_3,
                R.color.chart_palette_line_4, R.color.chart_palette_line_5, R.color.chart_palette_line_6};
    }

    /** MACD: histogram, MACD line, signal line, and the rising and falling colours. */
    public static int[] macd(int theme) {
        return new int[] {R.color.chart_palette_line_3, R.color.chart_palette_line_1, R.color.chart_palette_line_2,
                R.color.chart_palette_up, R.color.chart_palette_down};
    }

    /** DMI: +DI, -DI, ADX. */
    public static int[] dmi(int theme) {
        return new int[] {R.color.chart_palette_line_1, R.color.chart_palette_line_2, R.color.chart_palette_line_3};
    }

    /** Stochastics: %K and %D. */
    public static int[] stochastics(int theme) {
        return new int[] {R.color.chart_palette_line_1, R.color.chart_palette_line_2};
    }

    /** Turnover: bars, their average, and the rising and falling bar colours. */
    public static int[] turnover(int theme) {
        return new int[] {R.color.chart_palette_line_3, R.color.chart_palette_line_1, R.color.chart_palette_up,
                R.color.chart_palette_down};
    }

    /** Volume: bars, their average, and the rising and falling bar colours. */
    public static int[] volume(int theme) {
        return new int[] {R.color.chart_palette_line_3, R.color.chart_palette_line_1, R.color.chart_palette_up,
                R.color.chart_palette_down};
    }
}
