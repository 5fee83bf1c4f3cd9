/*
 * Binds a list of ForexItem quotes to list_item_forex rows, inflating a row only when no recycled
 * view is passed in. Each getView reads the quote's extras, formats bid, ask, last and change with
 * four decimals and the percent with two, and then searches the chart list by symbol to decide
 * whether the chart controls show. setForexList swaps that chart list and asks for a redraw. The
 * quote list passed to the constructor is stored as is, so changes the screen makes to it show
 * after the next notifyDataSetChanged.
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

import app.model.ForexItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Forex rows: pair and name, bid/ask, last and the change with its % change. A pair that is in
 * the chart list (setForexList: symbol and chart index of each pair with a chart) shows the
 * technical chart button; the button and its cover carry the chart index as their tag, with the
 * screen as click listener.
 */
public class ForexAdapter extends BaseAdapter {

    private final Context context;
    private final List<ForexItem> items;
    private final View.OnClickListener listener;
    /**
     * Starts empty, so getView can run before setForexList is called; until then every chart
     * button and cover is invisible.
     */
    private List<ForexItem> chartList = new ArrayList<ForexItem>();

    public ForexAdapter(Context context, List<ForexItem> items, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /** The pairs that have a chart. */
    public void setForexList(List<ForexItem> chartList) {
        // The list is stored as the same object, not copied, and the redraw makes every visible
        // row search it again.
        this.chartList = chartList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ForexItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an id does not stay with a pair when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view below is set on each call, so a recycled row never keeps text, visibility or
        // tags from the pair it showed before.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_forex, parent, false);
        ForexItem item = items.get(position);
        ((TextView) row.findViewById(R.id.text_view_symbol)).setText(item.getStringExtra("symbol"));
        ((TextView) row.findViewById(R.id.text_view_desp)).setText(item.getStringExtra("desp"));
        ((TextView) row.findViewById(R.id.text_view_bid_ask)).setText(AdrAdapter.price(item.getFloatExtra("bid", Float.NaN), 4)
                + " / " + AdrAdapter.price(item.getFloatExtra("ask", Float.NaN), 4));
        // NaN is the default for a missing extra; the checks below turn it into "-".
        float change = item.getFloatExtra("change", Float.NaN);
        float pct = item.getFloatExtra("pct_change", Float.NaN);
        TextView last = (TextView) row.findViewById(R.id.text_view_last);
        last.setText(AdrAdapter.price(item.getFloatExtra("last", Float.NaN), 4));
        TextView changeText = (TextView) row.findViewById(R.id.text_view_change);
        // A NaN change makes the whole text "-", even when a percent is present; a change with a
        // NaN percent gives the change followed by "(-)".
        changeText.setText(Float.isNaN(change) ? "-" : Util.formatNumberPlain(change, true, 4) + " ("
                + (Float.isNaN(pct) ? "-" : Util.formatNumberPlain(pct, true, 2) + "%") + ")");
        Util.applyChangeColor(context.getResources(), last, change);
        Util.applyChangeColor(context.getResources(), changeText, change);

        // Takes the first chart entry whose symbol matches; entries with a null symbol are
        // skipped, and a quote with a null symbol never matches.
        String chartIndex = null;
        for (ForexItem pair : chartList) {
            if (pair.getStringExtra("symbol") != null && pair.getStringExtra("symbol").equals(item.getStringExtra("symbol"))) {
                chartIndex = pair.getStringExtra("index");
                break;
            }
        }
        View chartButton = row.findViewById(R.id.button_tech_chart);
        View chartCover = row.findViewById(R.id.view_tech_chart_cover);
        // INVISIBLE rather than GONE keeps the space of the controls, so rows with and without a
        // chart keep the same layout.
        int visibility = chartIndex != null ? View.VISIBLE : View.INVISIBLE;
        chartButton.setVisibility(visibility);
        chartCover.setVisibility(visibility);
        // The tag is written even when it is null, so a recycled row cannot pass on the chart
        // index of another pair.
        chartButton.setTag(chartIndex);
        chartCover.setTag(chartIndex);
        chartButton.setOnClickListener(listener);
        chartCover.setOnClickListener(listener);
        return row;
    }
}
