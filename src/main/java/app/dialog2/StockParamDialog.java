/*
 * A dialog for editing up to five indicator parameters, each shown as a text row. setParams sets
 * the title, shows one row per value and records how many values there are. getParams reads back
 * the text of that many rows. The reset methods refill the rows from ChartUrls without changing
 * which rows are visible. Every button and field tap goes to the caller's listener, which tells
 * them apart by view id.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valletro.cms.R;

import app.theme.ChartUrls;

public class StockParamDialog extends Dialog {

    /**
     * The number of values given to setParams; getParams returns an array of this length, which is
     * empty before setParams runs.
     */
    private int paramCount = 0;
    private String[] params;

    public StockParamDialog(Context context, View.OnClickListener clickListener) {
        super(context, R.style.Theme_CustomDialog);
        setContentView(R.layout.dialog_stock_para_input);
        findViewById(R.id.button_param_cancel).setOnClickListener(clickListener);
        findViewById(R.id.button_param_ok).setOnClickListener(clickListener);
        findViewById(R.id.button_param_reset).setOnClickListener(clickListener);
        findViewById(R.id.text_view_param1).setOnClickListener(clickListener);
        findViewById(R.id.text_view_param2).setOnClickListener(clickListener);
        findViewById(R.id.text_view_param3).setOnClickListener(clickListener);
        findViewById(R.id.text_view_param4).setOnClickListener(clickListener);
        findViewById(R.id.text_view_param5).setOnClickListener(clickListener);
    }

    /**
     * Fills text for as many rows as the array has, up to five, and leaves visibility and
     * paramCount unchanged; a shorter array leaves the later rows with their old text.
     */
    private void showParams(String[] params) {
        if(params.length >= 1) {
            ((TextView)findViewById(R.id.text_view_param1)).setText(params[0]);
        }
        if(params.length >= 2) {
            ((TextView)findViewById(R.id.text_view_param2)).setText(params[1]);
        }
        if(params.length >= 3) {
            ((TextView)findViewById(R.id.text_view_param3)).setText(params[2]);
        }
        if(params.length >= 4) {
            ((TextView)findViewById(R.id.text_view_param4)).setText(params[3]);
        }
        if(params.length >= 5) {
            ((TextView)findViewById(R.id.text_view_param5)).setText(params[4]);
        }
    }

    public String[] getParams() {
        // Slots past the fifth, which exist when setParams received more than five values, stay
        // null.
        String[] params = new String[paramCount];
        if(paramCount >= 1) {
            params[0] = ((TextView)findViewById(R.id.text_view_param1)).getText().toString();
        }
        if(paramCount >= 2) {
            params[1] = ((TextView)findViewById(R.id.text_view_param2)).getText().toString();
        }
        if(paramCount >= 3) {
            params[2] = ((TextView)findViewById(R.id.text_view_param3)).getText().toString();
        }
        if(paramCount >= 4) {
            params[3] = ((TextView)findViewById(R.id.text_view_param4)).getText().toString();
        }
        if(paramCount >= 5) {
            params[4] = ((TextView)findViewById(R.id.text_view_param5)).getText().toString();
        }
        return params;
    }

    public void setParams(String indicator, String[] params) {
        ((TextView)findViewById(R.id.text_view_title)).setText(indicator);
        // All rows are hidden first, so a list shorter than the previous one hides the extra rows.
        findViewById(R.id.linear_layout_param1).setVisibility(View.GONE);
        findViewById(R.id.linear_layout_param2).setVisibility(View.GONE);
        findViewById(R.id.linear_layout_param3).setVisibility(View.GONE);
        findViewById(R.id.linear_layout_param4).setVisibility(View.GONE);
        findViewById(R.id.linear_layout_param5).setVisibility(View.GONE);
        paramCount = params.length;
        this.params = new String[paramCount];
        // The caller's array is kept, not copied.
        this.params = params;
        // Values past the fifth are counted in paramCount but not displayed.
        if(params.length >= 1) {
            findViewById(R.id.linear_layout_param1).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_view_param1)).setText(this.params[0]);
        }
        if(params.length >= 2) {
            findViewById(R.id.linear_layout_param2).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_view_param2)).setText(this.params[1]);
        }
        if(params.length >= 3) {
            findViewById(R.id.linear_layout_param3).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_view_param3)).setText(this.params[2]);
        }
        if(params.length >= 4) {
            findViewById(R.id.linear_layout_param4).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_view_param4)).setText(this.params[3]);
        }
        if(params.length >= 5) {
            findViewById(R.id.linear_layout_param5).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_view_param5)).setText(this.params[4]);
        }
    }

    /**
     * Main and sub chart resets use different ChartUrls splits for the same indicator id.
     */
    public void resetMainChartParams(int indicatorId) {
        showParams(ChartUrls.splitIndicatorDefaults(indicatorId));
    }

    public void resetSubChartParams(int indicatorId) {
        showParams(ChartUrls.splitIndicatorPeriods(indicatorId));
    }

}
