/*
 * Binds each MarketStatusIntent of the caller's list, held by reference, to a list_item_short_sell
 * row, reusing convertView when given. Item ids are positions. Missing float extras default to NaN
 * and show as "-". The code defaults to 0, and has_news defaults to 0, which hides the news mark.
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

import app.model.MarketStatusIntent;

import java.util.List;

/**
 * Short-selling rows: code and name, short-selling turnover, total turnover and the short-selling
 * share of it; a stock with news today ("has_news" above 0) shows the news mark.
 */
public class QuoteListAdapter extends BaseAdapter {

    private final Context context;
    private final List<MarketStatusIntent> quotes;

    public QuoteListAdapter(Context context, List<MarketStatusIntent> quotes) {
        this.context = context;
        this.quotes = quotes;
    }

    @Override
    public int getCount() {
        return quotes.size();
    }

    @Override
    public MarketStatusIntent getItem(int position) {
        return quotes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_short_sell, parent, false);
        MarketStatusIntent quote = quotes.get(position);
        ((TextView) row.findViewById(R.id.text_view_code)).setText(Util.formatNumberNoGrouping(quote.getIntExtra("code", 0), 5, false));
        ((TextView) row.findViewById(R.id.text_view_desp)).setText(quote.getStringExtra("desp"));
        ((TextView) row.findViewById(R.id.text_view_short_sell_value)).setText(amount(quote.getFloatExtra("short_sell", Float.NaN)));
        ((TextView) row.findViewById(R.id.text_view_total_turn)).setText(amount(quote.getFloatExtra("total_turn", Float.NaN)));
        // Kept in a local because NaN must be tested before formatting: NaN shows "-", and any
        // other value is given two decimals plus "%".
        float pct = quote.getFloatExtra("short_sell_pct", Float.NaN);
        ((TextView) row.findViewById(R.id.text_view_short_sell_pct)).setText(Float.isNaN(pct) ? "-" : Util.formatNumberFixed(pct, 2) + "%");
        // Set on every bind, so a recycled row that showed the mark loses it. GONE rather than
        // INVISIBLE also frees the mark's space.
        row.findViewById(R.id.text_view_news_indicator).setVisibility(quote.getIntExtra("has_news", 0) > 0 ? View.VISIBLE : View.GONE);
        return row;
    }

    /**
     * Shared by both turnover columns. NaN, meaning the extra is missing, shows as "-", and any
     * other value goes through Util.formatVolumeShort.
     */
    private static String amount(float value) {
        return Float.isNaN(value) ? "-" : Util.formatVolumeShort(value);
    }
}
