/*
 * Binds each QuoteEntry's extras into a commodity row. Bid, ask and last are formatted by
 * AdrAdapter.price with two decimals, so any missing value (NaN) shows as "-". The change value
 * alone decides the colour of both the last price and the change text.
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

import app.model.QuoteEntry;

import java.util.List;

/**
 * Commodity rows: name and unit, bid/ask, last and the change with its % change.
 */
public class CommoditiesAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference, so the screen's updates appear after notifyDataSetChanged.
     */
    private final List<QuoteEntry> items;

    public CommoditiesAdapter(Context context, List<QuoteEntry> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public QuoteEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_commodity, parent, false);
        QuoteEntry item = items.get(position);
        ((TextView) row.findViewById(R.id.text_view_desp)).setText(item.getStringExtra("description"));
        ((TextView) row.findViewById(R.id.text_view_unit)).setText(item.getStringExtra("unit"));
        ((TextView) row.findViewById(R.id.text_view_bid_ask)).setText(AdrAdapter.price(item.getFloatExtra("bid", Float.NaN), 2)
                + " / " + AdrAdapter.price(item.getFloatExtra("ask", Float.NaN), 2));
        // Read first because it drives both the change text and the colour of two views.
        float change = item.getFloatExtra("change", Float.NaN);
        TextView last = (TextView) row.findViewById(R.id.text_view_last);
        last.setText(AdrAdapter.price(item.getFloatExtra("last", Float.NaN), 2));
        TextView changeText = (TextView) row.findViewById(R.id.text_view_change);
        float pct = item.getFloatExtra("pct_change", Float.NaN);
        // A missing change shows "-" whatever the percentage; a change of 1.5 with a missing
        // percentage shows the formatted change followed by "(-)".
        changeText.setText(Float.isNaN(change) ? "-" : Util.formatNumberPlain(change, true, 2) + " ("
                + (Float.isNaN(pct) ? "-" : Util.formatNumberPlain(pct, true, 2) + "%") + ")");
        // The last price is coloured by the change, not by its own value.
        Util.applyChangeColor(context.getResources(), last, change);
        Util.applyChangeColor(context.getResources(), changeText, change);
        return row;
    }
}
