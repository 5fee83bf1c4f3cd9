/*
 * The constructor reads the stored chart settings from an Intent, choosing keys by page type and
 * market, and pushes each value through the public setters. Chart types and their parameter lists
 * are kept in two arrays that share slots: 0 for the main chart, 1 to 3 for the sub charts. Each
 * type or parameter setter updates its slot and then calls showChart, which rebuilds that chart
 * button's label. Views are looked up by id on every call, and a view that is missing or of the
 * wrong kind is skipped.
 */
package app.popup;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Checkable;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.theme.ChartUrls;

import com.valletro.cms.R;

/**
 * The chart settings panel of the stock chart (layout stock_chart_pop_up_setting): it shows the
 * period, the chart type (candle / OHLC / line check marks), the volume toggle, the main chart
 * indicator and the three sub chart indicators with their parameters. The screen sets each value
 * from its chart settings and hears the panel's controls through setOnClickListeners.
 * Parameter slots: 2 the main chart, 3 to 5 sub charts 1 to 3.
 */
public class ChartSettingPopup extends PopupWindow {

    /**
     * setOnClickListeners gives every one of these the same listener, so that listener has to tell
     * the controls apart by view id.
     */
    private static final int[] CONTROL_IDS = {
            R.id.button_period, R.id.button_period_type, R.id.button_main_chart,
            R.id.button_sub_chart_1, R.id.button_sub_chart_2, R.id.button_sub_chart_3,
            R.id.checked_text_view_candle, R.id.checked_text_view_ohlc, R.id.checked_text_view_line,
            R.id.toggle_button_volume, R.id.button_ok, R.id.button_cancel, R.id.view_empty_space,
            R.id.button_setting1, R.id.button_setting2, R.id.button_setting3, R.id.button_setting4,
            R.id.text_view_param1, R.id.text_view_param2, R.id.text_view_param3,
            R.id.text_view_param4, R.id.text_view_param5};
    /**
     * Indexed by chart slot, 0 main and 1 to 3 sub, so showChart can find the button for the slot
     * it redraws.
     */
    private static final int[] CHART_BUTTON_IDS = {
            R.id.button_main_chart, R.id.button_sub_chart_1, R.id.button_sub_chart_2, R.id.button_sub_chart_3};

    private final Context context;
    private final int pageType;
    /**
     * Used by isVolumeDisplayed only when the toggle view is absent or not Checkable.
     */
    private boolean volumeDisplayed;
    private final int[] chartTypes = new int[4];
    /**
     * chartParams[i] holds the parameter list for the chart type in chartTypes[i], or null when
     * there is none.
     */
    private final String[][] chartParams = new String[4][];

    public ChartSettingPopup(Context context, View content, int width, int height, Intent chartSettings,
                             int pageType, boolean hkStock) {
        super(content, width, height, true);
        this.context = context;
        this.pageType = pageType;
        setOutsideTouchable(true);
        // filled from the page's settings (forex_ keys on page type 3, futures_ on 63), as the
        // screen refills it before each later showing
        String prefix = pageType == 3 ? "forex_" : pageType == 63 ? "futures_" : "";
        // hkStock picks between the standard and the A-share period key; the code defaults to 0
        // when the key is absent.
        setPeriodType(chartSettings.getIntExtra(prefix + (hkStock ? "chart_period_type" : "chart_period_type_a_share"), 0));
        setChartType(chartSettings.getIntExtra(prefix + "chart_type", 2));
        setVolumeDisplayed(chartSettings.getBooleanExtra(prefix + "is_display_volume", false));
        setMainChartType(chartSettings.getIntExtra(prefix + "main_chart_type", 1));
        // Must come after setMainChartType, because it passes chartTypes[0] to pick the parameter
        // row.
        setMainChartParams(chartTypes[0], (String[][]) chartSettings.getSerializableExtra(prefix + "main_chart_para"));
        setSubChartTypes(chartSettings.getIntExtra(prefix + "sub_chart1_type", 2),
                chartSettings.getIntExtra(prefix + "sub_chart2_type", 1), chartSettings.getIntExtra(prefix + "sub_chart3_type", 10));
        // chart 1 becomes slot 3 and reads key sub_chart1_para. It relies on chartTypes already
        // being filled by setSubChartTypes above.
        for (int chart = 1; chart <= 3; chart++) {
            setSubChartParams(chart + 2, chartTypes[chart],
                    (String[][]) chartSettings.getSerializableExtra(prefix + "sub_chart" + chart + "_para"));
        }
    }

    public void setOnClickListeners(View.OnClickListener listener) {
        for (int id : CONTROL_IDS) {
            View view = getContentView().findViewById(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    /** 1 candle, 2 OHLC, 5 line. */
    public void setChartType(int type) {
        // A code other than 1, 2 or 5 leaves all three marks unchecked.
        check(R.id.checked_text_view_candle, type == 1);
        check(R.id.checked_text_view_ohlc, type == 2);
        check(R.id.checked_text_view_line, type == 5);
    }

    public void setVolumeDisplayed(boolean displayed) {
        volumeDisplayed = displayed;
        check(R.id.toggle_button_volume, displayed);
    }

    public boolean isVolumeDisplayed() {
        View toggle = getContentView().findViewById(R.id.toggle_button_volume);
        // The toggle's live state wins over the field, so a user's tap counts before any setter
        // call.
        return toggle instanceof Checkable ? ((Checkable) toggle).isChecked() : volumeDisplayed;
    }

    /** A standard or A-share period code; both tables share their rows and positions. */
    public void setPeriodType(int periodType) {
        int row = 0;
        int position = 0;
        // Both tables are scanned and the last match wins, so a code found in both keeps its
        // A-share position. A code found in neither leaves row 0, position 0, and the first period
        // of the first row is shown.
        for (int[][] groups : new int[][][]{ChartUrls.chartPeriodGroups, ChartUrls.aShareChartPeriodGroups}) {
            for (int i = 0; i < groups.length; i++) {
                for (int j = 0; j < groups[i].length; j++) {
                    if (groups[i][j] == periodType) {
                        row = i;
                        position = j;
                    }
                }
            }
        }
        String[] names = context.getResources().getStringArray(ChartUrls.periodListResIds[row]);
        // Falls back to an empty label when the name list is shorter than the position.
        setText(R.id.button_period, position < names.length ? names[position] : "");
        String[] rowNames = context.getResources().getStringArray(R.array.period_type_list);
        setText(R.id.button_period_type, row < rowNames.length ? rowNames[row] : "");
    }

    public void setMainChartType(int type) {
        chartTypes[0] = type;
        showChart(0);
    }

    public void setSubChartTypes(int sub1, int sub2, int sub3) {
        chartTypes[1] = sub1;
        chartTypes[2] = sub2;
        chartTypes[3] = sub3;
        for (int i = 1; i < 4; i++) {
            showChart(i);
        }
    }

    /** params is indexed like ChartUrls.mainChartTypes. */
    public void setMainChartParams(int type, String[][] params) {
        int index = ChartUrls.indexOfMainChartType(type);
        // Null when there is no stored table or it has too few rows; the button then shows the
        // bare chart name.
        chartParams[0] = params != null && index < params.length ? params[index] : null;
        showChart(0);
    }

    /** slot 3 to 5 for sub charts 1 to 3; params is the stored table, a row a type (ChartUrls.indexOfPeriodType). */
    public void setSubChartParams(int slot, int type, String[][] params) {
        // Slot 3 becomes chart 1 and slot 5 becomes chart 3. Any other slot is ignored.
        int chart = slot - 2;
        if (chart < 1 || chart > 3) {
            return;
        }
        int index = ChartUrls.indexOfPeriodType(type);
        chartParams[chart] = params != null && index < params.length ? params[index] : null;
        showChart(chart);
    }

    private void showChart(int chart) {
        String[] names;
        int index;
        if (chart == 0) {
            names = context.getResources().getStringArray(R.array.main_chart_type);
            index = ChartUrls.indexOfMainChartType(chartTypes[0]);
        } else {
            // Forex pages (page type 3) use their own list of sub chart names.
            names = context.getResources().getStringArray(pageType == 3
                    ? R.array.sub_chart_type_forex : R.array.sub_chart_type);
            index = ChartUrls.indexOfSubChartType(chartTypes[chart]);
        }
        // Example: a chart whose name is X with params {"12","26","9"} gets the label "X
        // (12,26,9)". With null or empty params, only "X" is shown.
        StringBuilder text = new StringBuilder(index < names.length ? names[index] : "");
        String[] params = chartParams[chart];
        if (params != null && params.length > 0) {
            text.append(" (");
            for (int i = 0; i < params.length; i++) {
                text.append(i > 0 ? "," : "").append(params[i]);
            }
            text.append(')');
        }
        setText(CHART_BUTTON_IDS[chart], text);
    }

    /**
     * Silently does nothing when the id is missing or the view cannot be checked.
     */
    private void check(int id, boolean checked) {
        View view = getContentView().findViewById(id);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        }
    }

    private void setText(int id, CharSequence text) {
        View view = getContentView().findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
