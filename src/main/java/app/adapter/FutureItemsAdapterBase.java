/*
 * Binds DefaultMarketIntent contracts to list_item_future rows; the context and list are protected
 * so subclasses can use them. Each bind reads the price extras with NaN as the default and formats
 * them with the contract's decimal count, while the percent always gets two decimals. The change
 * value colours both the last and change texts through Util.applyChangeColor, and the premium is
 * coloured by its own value. Row ids are positions.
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

import app.model.DefaultMarketIntent;

import java.util.List;

/**
 * Futures contract rows: name and contract month, last, change with % change, day high/low and
 * the premium over the index, in the contract's decimals ("value_dp").
 */
public class FutureItemsAdapterBase extends BaseAdapter {

    protected final Context context;
    protected final List<DefaultMarketIntent> futures;

    public FutureItemsAdapterBase(Context context, List<DefaultMarketIntent> futures) {
        this.context = context;
        this.futures = futures;
    }

    @Override
    public int getCount() {
        return futures.size();
    }

    @Override
    public DefaultMarketIntent getItem(int position) {
        return futures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_future, parent, false);
        DefaultMarketIntent future = futures.get(position);
        // A missing value_dp gives 0, and a negative one is raised to 0. For example, -1 gives
        // whole numbers and 2 gives two decimals.
        int digits = Math.max(0, future.getIntExtra("value_dp", 0));
        ((TextView) row.findViewById(R.id.text_view_desp)).setText(future.getStringExtra("desp"));
        ((TextView) row.findViewById(R.id.text_view_month)).setText(future.getStringExtra("contract_month"));
        // NaN marks a missing change; the change text below then becomes a single "-".
        float change = future.getFloatExtra("change", Float.NaN);
        TextView last = (TextView) row.findViewById(R.id.text_view_last);
        last.setText(AdrAdapter.price(future.getFloatExtra("last", Float.NaN), digits));
        TextView changeText = (TextView) row.findViewById(R.id.text_view_change);
        float pct = future.getFloatExtra("pct_change", Float.NaN);
        // If the change is missing, the whole text is "-", whatever the percent is; if only the
        // percent is missing, the change is followed by "(-)".
        changeText.setText(Float.isNaN(change) ? "-" : Util.formatNumberPlain(change, true, digits) + " ("
                + (Float.isNaN(pct) ? "-" : Util.formatNumberPlain(pct, true, 2) + "%") + ")");
        Util.applyChangeColor(context.getResources(), last, change);
        Util.applyChangeColor(context.getResources(), changeText, change);
        ((TextView) row.findViewById(R.id.text_view_day_hi)).setText(AdrAdapter.price(future.getFloatExtra("high", Float.NaN), digits));
        ((TextView) row.findViewById(R.id.text_view_day_lo)).setText(AdrAdapter.price(future.getFloatExtra("low", Float.NaN), digits));
        TextView premium = (TextView) row.findViewById(R.id.text_view_premium);
        float premiumValue = future.getFloatExtra("premium", Float.NaN);
        // A missing premium shows "-", but its NaN value is still passed on for colouring.
        premium.setText(Float.isNaN(premiumValue) ? "-" : Util.formatNumberPlain(premiumValue, true, digits));
        Util.applyChangeColor(context.getResources(), premium, premiumValue);
        return row;
    }
}
