/*
 * Binds BMP futures DefaultMarketIntents to list_item_bmp_future rows. The texts come already
 * formatted in the "format_*" extras, and the raw change and premium floats are read only for
 * colouring. The intraday chart is drawn lazily. If the chart controller already has data for the
 * contract's code, a PriceLineIndicator is built and added to the row's chart container. If not,
 * getView asks the controller to load that code, and the container stays empty until a later bind
 * finds the data. Clicks on the real-time and info buttons and touches on the chart go to the
 * screen's listeners.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.chart.ChartController;
import app.chart2.PriceLineIndicator;
import app.model.DefaultMarketIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * BMP futures rows: contract and month, last with change, day range, open and previous close,
 * volume, open interest and premium, and the contract's intraday line (from the chart controller,
 * asked for the chart code when it has no data yet). A delayed row ("data_type" not "R") shows
 * the real-time button, which carries the row position; the chart area carries the technical
 * chart id; both under their own view id as tag key. Contracts traded after hours show the info
 * button. Clicks and chart touches go to the screen.
 */
public class FutureListAdapter extends BaseAdapter {

    private final Context context;
    private final List<DefaultMarketIntent> items;
    private final View.OnClickListener clickListener;
    private final View.OnTouchListener touchListener;
    /**
     * Not final: setChartController can replace it after construction. While it is null, no chart
     * is drawn and no load is requested.
     */
    private ChartController chartController;

    public FutureListAdapter(Context context, List<DefaultMarketIntent> items, View.OnClickListener clickListener,
            View.OnTouchListener touchListener, ChartController chartController) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.chartController = chartController;
    }

    public void setChartController(ChartController chartController) {
        this.chartController = chartController;
    }

    public void clear() {
        // Empties the list passed to the constructor, which is the same object the screen handed
        // in; rows change only once the caller triggers a redraw.
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DefaultMarketIntent getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_bmp_future, parent, false);
        DefaultMarketIntent future = items.get(position);
        ((TextView) row.findViewById(R.id.text_view_desp)).setText(future.getStringExtra("symbol"));
        ((TextView) row.findViewById(R.id.text_view_month)).setText(future.getStringExtra("contract_month"));
        float change = future.getFloatExtra("change", Float.NaN);
        TextView last = (TextView) row.findViewById(R.id.text_view_last);
        // The formatted strings are shown as given; a missing extra comes back as null.
        last.setText(future.getStringExtra("format_last"));
        TextView changeText = (TextView) row.findViewById(R.id.text_view_change);
        changeText.setText(future.getStringExtra("format_change") + " (" + future.getStringExtra("format_pct_change") + "%)");
        Util.applyChangeColor(context.getResources(), last, change);
        Util.applyChangeColor(context.getResources(), changeText, change);
        ((TextView) row.findViewById(R.id.text_view_day_hi)).setText(future.getStringExtra("format_day_high"));
        ((TextView) row.findViewById(R.id.text_view_day_lo)).setText(future.getStringExtra("format_day_low"));
        ((TextView) row.findViewById(R.id.text_view_op)).setText(future.getStringExtra("format_open"));
        ((TextView) row.findViewById(R.id.text_view_pre_cl)).setText(future.getStringExtra("format_prev_close"));
        ((TextView) row.findViewById(R.id.text_view_vol)).setText(future.getStringExtra("format_volume"));
        ((TextView) row.findViewById(R.id.text_view_goi)).setText(future.getStringExtra("format_op_inter"));
        TextView premium = (TextView) row.findViewById(R.id.text_view_premium);
        premium.setText(future.getStringExtra("format_premium"));
        Util.applyChangeColor(context.getResources(), premium, future.getFloatExtra("premium", Float.NaN));

        View realTime = row.findViewById(R.id.button_future_real_time);
        // Only a data_type of exactly "R" hides the button; null or any other value shows it.
        realTime.setVisibility("R".equals(future.getStringExtra("data_type")) ? View.GONE : View.VISIBLE);
        // The position is stored under the button's own id as the tag key and rewritten on each
        // bind, so a recycled row reports its current position.
        realTime.setTag(R.id.button_future_real_time, position);
        realTime.setOnClickListener(clickListener);
        boolean afterHours = future.getBooleanExtra("has_ahft", false);
        // The info button and its cover share visibility and listener, and both show only for
        // contracts with has_ahft set.
        for (int id : new int[] { R.id.button_info, R.id.button_info_cover }) {
            View info = row.findViewById(id);
            info.setVisibility(afterHours ? View.VISIBLE : View.GONE);
            info.setOnClickListener(clickListener);
        }

        ViewGroup chart = (ViewGroup) row.findViewById(R.id.layout_chart);
        // The technical chart id is stored under the chart container's own id for the touch
        // listener. It is written on every bind, so a recycled row carries the id of the contract
        // it shows now.
        chart.setTag(R.id.layout_chart, future.getStringExtra("tech_chart_id"));
        chart.setOnTouchListener(touchListener);
        // Old charts are removed before the checks, so a recycled row never shows another
        // contract's line, and rows that fail the checks stay empty.
        chart.removeAllViews();
        String chartId = future.getStringExtra("chart_id");
        // All three conditions must hold, and show_chart has to be exactly 1; a missing extra
        // counts as 0.
        if (chartController != null && chartId != null && future.getIntExtra("show_chart", 0) == 1) {
            // The controller is keyed by the chart id plus ".HK"; for example, a chart_id of 123
            // is looked up as "123.HK".
            String code = chartId + ".HK";
            if (chartController.hasChartDataByCode(code)) {
                // The same chart info is read again for configure below, and the after-hours flag
                // is passed into the constructor.
                PriceLineIndicator line = new PriceLineIndicator(context, chartController.getChartInfoByCode(code), afterHours);
                line.refreshLabels(context, future.getStringArrayExtra("timeline_labels"));
                // -1 means value_dp is missing; the indicator's decimals change only when the
                // contract gives an explicit value.
                if (future.getIntExtra("value_dp", -1) != -1) {
                    line.setDecimalPlaces(future.getIntExtra("value_dp", -1));
                }
                // configure runs after the labels and decimals are set, and initChart produces the
                // view that is added to the container.
                line.configure(context, true, chartController.getChartInfoByCode(code));
                chart.addView(line.initChart(context));
            } else {
                // Requests just this one code. The row is drawn with the chart only if something
                // binds it again once the data is in.
                List<String> codes = new ArrayList<String>(1);
                codes.add(code);
                chartController.loadCodes(codes);
            }
        }
        return row;
    }
}
