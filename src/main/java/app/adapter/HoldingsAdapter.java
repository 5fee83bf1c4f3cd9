/*
 * Binds Holding items into a row layout, by default list_item_portfolio_holding; the second
 * constructor lets a screen pass a layout that holds only some of the fields. Every lookup goes
 * through setText or colour, which skip any id the layout lacks, so one binding serves any subset
 * of the views. A missing numeric extra reads as 0 and is shown as a zero, not a dash. The change
 * and change-percent texts are coloured by the price change, and both profit texts by the profit.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.model.Holding;

import java.util.List;

/**
 * Rows of a Portfolio Anywhere portfolio's holdings (the details pages and the edit list): the
 * stock, its last price and change, the position (shares at the entry price) and its profit or
 * loss, as PortfolioTask2 reads them (symbol, desp, last, change, pct_change, entry, share, pl,
 * pct_pl, has_news). A row layout shows the fields it holds.
 */
public class HoldingsAdapter extends ArrayAdapter<Holding> {

    /**
     * The same resource is passed to super and reused here to inflate rows.
     */
    private final int layoutRes;

    public HoldingsAdapter(Context context, List<Holding> holdings) {
        this(context, holdings, R.layout.list_item_portfolio_holding);
    }

    public HoldingsAdapter(Context context, List<Holding> holdings, int layoutRes) {
        super(context, layoutRes, holdings);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        Holding holding = getItem(position);
        // The symbol is stored as an int (0 when missing) and formatted to width 5 by
        // Util.formatNumberNoGrouping.
        setText(view, R.id.text_view_code, Util.formatNumberNoGrouping(holding.getIntExtra("symbol", 0), 5, false));
        setText(view, R.id.text_view_desp, holding.getStringExtra("desp"));
        setText(view, R.id.text_view_last, Util.formatNumberFixed(holding.getFloatExtra("last", 0), 3));
        setText(view, R.id.text_view_entry, Util.formatNumberFixed(holding.getFloatExtra("entry", 0), 3));
        // Shares are shown as a plain integer, with no grouping or decimals.
        setText(view, R.id.text_view_shares, String.valueOf(holding.getIntExtra("share", 0)));
        float change = holding.getFloatExtra("change", 0);
        colour(view, R.id.text_view_change, Util.formatNumberPlain(change, true, 3), change);
        // Coloured by the absolute change, not by the percent, so both change texts always get the
        // same colour.
        colour(view, R.id.text_view_pct_change, Util.formatNumberPlain(holding.getFloatExtra("pct_change", 0), true, 2) + "%", change);
        float pl = holding.getFloatExtra("pl", 0);
        colour(view, R.id.text_view_pl, Util.formatNumberPlain(pl, true, 2), pl);
        // Coloured by pl, matching the profit text beside it.
        colour(view, R.id.text_view_pct_pl, Util.formatNumberPlain(holding.getFloatExtra("pct_pl", 0), true, 2) + "%", pl);
        View news = view.findViewById(R.id.text_view_news_indicator);
        // Layouts without a news indicator skip it; otherwise it shows only when has_news is true.
        if (news != null) {
            news.setVisibility(holding.getBooleanExtra("has_news", false) ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    /**
     * Static because it uses no adapter state; an id the layout lacks is ignored.
     */
    private static void setText(View row, int id, String text) {
        TextView view = (TextView) row.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Instance method because colouring needs getContext for the resources; the text is set and
     * coloured only when the view exists.
     */
    private void colour(View row, int id, String text, float value) {
        TextView view = (TextView) row.findViewById(id);
        if (view != null) {
            view.setText(text);
            Util.applyChangeColor(getContext().getResources(), view, value);
        }
    }
}
