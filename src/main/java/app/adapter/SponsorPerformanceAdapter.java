/*
 * Binds each SponsorItem of the list given to ArrayAdapter to a list_item_sponsor_performance row,
 * reusing convertView when given. The counts are ints written with String.valueOf, so a missing
 * count shows "0". The four change columns go through setChange, which sets both the text and the
 * colour on every bind, so a recycled row never keeps an earlier colour.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.SponsorItem;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.List;

/**
 * Rows of the IPO sponsor performance list: the sponsor, its IPOs (how many rose and dropped on
 * the first day), the average first-day and accumulated changes, and its best and worst IPO.
 * Changes are green up, red down, grey when there is none.
 */
public class SponsorPerformanceAdapter extends ArrayAdapter<SponsorItem> {

    public SponsorPerformanceAdapter(Context context, List<SponsorItem> items) {
        super(context, R.layout.list_item_sponsor_performance, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_sponsor_performance, parent, false);
        SponsorItem item = getItem(position);
        ((TextView) row.findViewById(R.id.text_view_name)).setText(item.getStringExtra("name"));
        ((TextView) row.findViewById(R.id.text_view_ipo)).setText(String.valueOf(item.getIntExtra("ipo", 0)));
        ((TextView) row.findViewById(R.id.text_view_raise)).setText(String.valueOf(item.getIntExtra("raise", 0)));
        ((TextView) row.findViewById(R.id.text_view_drop)).setText(String.valueOf(item.getIntExtra("drop", 0)));
        // Defaults to NaN rather than 0, so a missing change shows "-" and is not mistaken for a
        // real zero change.
        setChange((TextView) row.findViewById(R.id.text_view_pct_change), item.getFloatExtra("pct_ch", Float.NaN));
        setChange((TextView) row.findViewById(R.id.text_view_acc_pct_chg), item.getFloatExtra("acc_pct_ch", Float.NaN));
        ((TextView) row.findViewById(R.id.text_view_best)).setText(item.getStringExtra("best_com"));
        setChange((TextView) row.findViewById(R.id.text_view_best_pct_change), item.getFloatExtra("best_com_pct_ch", Float.NaN));
        ((TextView) row.findViewById(R.id.text_view_worst)).setText(item.getStringExtra("wrost_com"));
        setChange((TextView) row.findViewById(R.id.text_view_worst_pct_change), item.getFloatExtra("worst_com_pct_ch", Float.NaN));
        return row;
    }

    /**
     * NaN and exactly 0 are both grey, but NaN shows "-" while 0 shows its formatted value with
     * "%". For example, 3.5 is green and -1.2 is red.
     */
    private void setChange(TextView view, float change) {
        if (Float.isNaN(change)) {
            view.setText("-");
            view.setTextColor(getContext().getResources().getColor(R.color.sponsor_performance_gray));
            // Returning early keeps NaN away from the formatting and the sign test below.
            return;
        }
        view.setText(Util.formatNumberFixed(change, 2) + "%");
        int color = change > 0 ? R.color.sponsor_performance_green
                : change < 0 ? R.color.sponsor_performance_red : R.color.sponsor_performance_gray;
        view.setTextColor(getContext().getResources().getColor(color));
    }
}
