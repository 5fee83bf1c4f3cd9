/*
 * Binds each Quote of the caller's list to one list_item_ah row, reusing convertView when one is
 * given. The list is held by reference, so the caller changes it in place and then notifies the
 * adapter; item ids are simply positions. Both tap targets of a row share one listener, which can
 * tell them apart by their tags: the H part carries the H code and the A share text carries its
 * symbol, both as Strings.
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

import app.model.Quote;

import java.util.List;

/**
 * A/H rows: the H share (name, code, last, % change) beside its A share (code, last, % change)
 * and the premium of A over H. The H share part carries its code and the A share code its symbol
 * (e.g. "601939.SH") as String tags, with the screen as click listener.
 */
public class QuoteAdapter extends BaseAdapter {

    private final Context context;
    private final List<Quote> quotes;
    private final View.OnClickListener listener;

    public QuoteAdapter(Context context, List<Quote> quotes, View.OnClickListener listener) {
        this.context = context;
        this.quotes = quotes;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return quotes.size();
    }

    @Override
    public Quote getItem(int position) {
        return quotes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_ah, parent, false);
        Quote quote = quotes.get(position);
        // Read once because it serves as both the H part's tag and the displayed code. It is 0
        // when the quote has no h_symbol, which gives a tag of "0".
        int hSymbol = quote.getIntExtra("h_symbol", 0);

        View hShare = row.findViewById(R.id.layout_h_share);
        // Concatenating with "" makes the tag a String, so code 939 becomes the tag "939". Both
        // click targets therefore carry String tags.
        hShare.setTag("" + hSymbol);
        hShare.setOnClickListener(listener);
        TextView aShare = (TextView) row.findViewById(R.id.text_view_a_share);
        aShare.setText(quote.getStringExtra("a_symbol"));
        aShare.setTag(quote.getStringExtra("a_symbol"));
        aShare.setOnClickListener(listener);

        ((TextView) row.findViewById(R.id.text_view_name)).setText(quote.getStringExtra("name"));
        ((TextView) row.findViewById(R.id.text_view_h_code)).setText(Util.formatNumberNoGrouping(hSymbol, 5, false));
        ((TextView) row.findViewById(R.id.text_view_h_last)).setText(AdrAdapter.price(quote.getFloatExtra("h_last", Float.NaN), 3));
        ((TextView) row.findViewById(R.id.text_view_a_last)).setText(AdrAdapter.price(quote.getFloatExtra("a_last", Float.NaN), 2));
        // A missing extra comes back as NaN, which setChange shows as "-" instead of a number.
        setChange((TextView) row.findViewById(R.id.text_view_h_pct_change), quote.getFloatExtra("h_pct_ch", Float.NaN));
        setChange((TextView) row.findViewById(R.id.text_view_a_pct_change), quote.getFloatExtra("a_pct_ch", Float.NaN));
        setChange((TextView) row.findViewById(R.id.text_view_premium), quote.getFloatExtra("premium", Float.NaN));
        return row;
    }

    /**
     * Writes "-" for NaN, or the value with two decimals plus "%". Util then colours the view by
     * pct on every bind, so a recycled row does not keep the colour from its last quote.
     */
    private void setChange(TextView view, float pct) {
        view.setText(Float.isNaN(pct) ? "-" : Util.formatNumberPlain(pct, true, 2) + "%");
        Util.applyChangeColor(context.getResources(), view, pct);
    }
}
