/*
 * Binds IPO records to list rows in one of two layouts, chosen by an integer display mode, and
 * narrows the rows with a text search. The list passed to the constructor is the adapter's
 * content. On the first filter run it is also copied into originalItems, and every later search
 * runs against that copy and replaces the adapter's contents with the matches. The overridden
 * mutators and the snapshot copy share one lock. Row views carry tags (stock code, industry code
 * or a fee Bundle) and hand their clicks to one shared listener, which has to tell the views apart
 * and read their tags.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.config.DateFormats;
import app.model.IpoItem;
import app.theme.ResourceIdSets;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IpoListAdapter extends ArrayAdapter<IpoItem> {

    /**
     * Current item list; each published filter result replaces it, so after a search it holds the
     * last match list rather than the constructor's list.
     */
    private List<IpoItem> items;
    /**
     * Unfiltered snapshot, null until the first filter run copies items into it; the snapshot is
     * taken only once and every later search reads it.
     */
    private ArrayList<IpoItem> originalItems;

    /**
     * One handler for the code view, related-quote button, industry view and calculator button; it
     * receives the tapped view and must read its tag.
     */
    private View.OnClickListener clickListener;
    /**
     * Guards the adapter's add, insert, remove and clear overrides and the filter's snapshot copy,
     * so a copy cannot interleave with a change made through these methods.
     */
    private final Object lock = new Object();
    
    private SearchFilter searchFilter;

    /**
     * 30 selects the listed-IPO layout, 28 the upcoming layout with the grey price, and any other
     * value, including the default 0, the upcoming layout without it.
     */
    private int displayMode;

    public IpoListAdapter(Context context, List<IpoItem> items, View.OnClickListener clickListener) {
        super(context, R.layout.list_item_ipo, R.ViewIds.text_view_desp, items);

        this.clickListener = clickListener;
        this.items = items;
    }

    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }

    /**
     * Created on first request and reused, so every caller shares one filter and therefore one
     * snapshot.
     */
    @Override
    public Filter getFilter() {
        if (searchFilter == null) {
            searchFilter = new SearchFilter();
        }
        return searchFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ArrayAdapter inflates or recycles list_item_ipo here and fills text_view_desp with the
        // item's toString(); that text is overwritten with the name below.
        View row = super.getView(position, convertView, parent);

        IpoItem item = getItem(position);

        // display mode 30: listed IPOs
        if (displayMode == 30) {

            // Both sections get an explicit visibility in each mode because a recycled row may
            // have last been bound in the other mode.
            row.findViewById(R.ViewIds.linear_layout_current_upcoming_ipo).setVisibility(View.GONE);
            row.findViewById(R.ViewIds.linear_layout_listed_ipo).setVisibility(View.VISIBLE);

            {
                ((TextView) row.findViewById(R.ViewIds.text_view_desp)).setText(item.getStringExtra("name"));
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_code);
                tv.setText(Util.formatNumberNoGrouping(item.getIntExtra("code", 0), 5, false));
                tv.setTextColor(row.getResources().getColor(ResourceIdSets.idSet14[Util.themeIndex]));
                // The click listener reads the stock code from this Integer tag; the related-quote
                // button below carries the same tag.
                tv.setTag(item.getIntExtra("code", 0));
                tv.setOnClickListener(clickListener);
            }

            {
                // Made visible again because the upcoming layout hides this button on rows that
                // may be recycled here.
                row.findViewById(R.ViewIds.button_related_quote).setVisibility(View.VISIBLE);
                row.findViewById(R.ViewIds.button_related_quote).setTag(item.getIntExtra("code", 0));
                row.findViewById(R.ViewIds.button_related_quote).setOnClickListener(clickListener);
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_industry_2);
                tv.setText(item.getStringExtra("inductry_name"));
                ParsePosition pp = new ParsePosition(0);
                // Parses the leading integer and records where parsing stopped; the length check
                // accepts only strings consumed whole, e.g. "123" gives tag 123 with the listener,
                // while "12.5" stops at index 2 of 4, so the listener is removed and the tag set
                // to 0.
                Number code = NumberFormat.getIntegerInstance().parse(item.getStringExtra("industry_code"), pp);
                if (code != null && item.getStringExtra("industry_code").length() == pp.getIndex()) {
                    tv.setOnClickListener(clickListener);
                    tv.setTag(code.intValue());
                } else {
                    tv.setOnClickListener(null);
                    tv.setTag(0);
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_issue);
                // NaN as the default marks a missing value, which is shown as the nan string
                // resource instead of a number.
                float value = item.getFloatExtra("issue_price", Float.NaN);
                if (!Float.isNaN(value)) {
                    tv.setText(Util.formatNumberFixed(value, 3));
                } else {
                    tv.setText(R.string.nan);
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_last);
                float value = item.getFloatExtra("last", Float.NaN);
                if (!Float.isNaN(value)) {
                    tv.setText(Util.formatNumberFixed(value, 3));
                } else {
                    tv.setText(R.string.nan);
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_pct_chg_on_list_day);
                float value = item.getFloatExtra("per_change_in_listed_date", Float.NaN);
                if (!Float.isNaN(value)) {
                    // Only positive values get an explicit "+" prefix, e.g. 3.5 shows as "+"
                    // followed by the two-decimal form and "%"; the other branches use the
                    // formatter's output unchanged.
                    if (value > 0) {
                        tv.setText("+" + Util.formatNumberFixed(value, 2) + "%");
                    } else if (value < 0) {
                        tv.setText(Util.formatNumberFixed(value, 2) + "%");
                    } else {
                        tv.setText(Util.formatNumberFixed(value, 2) + "%");
                    }
                    // Colour depends on the sign of the value; when the value is missing, the
                    // theme colour from idSet9 at Util.themeIndex is used instead.
                    Util.applyChangeColor(row.getResources(), tv, value);
                } else {
                    tv.setText(R.string.nan);
                    tv.setTextColor(row.getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_change);
                float value = item.getFloatExtra("change", Float.NaN);
                if (!Float.isNaN(value)) {
                    if (value > 0) {
                        tv.setText("+" + Util.formatNumberFixed(value, 3));
                    } else if (value < 0) {
                        tv.setText(Util.formatNumberFixed(value, 3));
                    } else {
                        tv.setText(Util.formatNumberFixed(value, 3));
                    }
                    Util.applyChangeColor(row.getResources(), tv, value);
                } else {
                    tv.setText(R.string.nan);
                    tv.setTextColor(row.getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_acc_pct_chg);
                float value = item.getFloatExtra("acc_per_change", Float.NaN);
                if (!Float.isNaN(value)) {
                    if (value > 0) {
                        tv.setText("+" + Util.formatNumberFixed(value, 2) + "%");
                    } else if (value < 0) {
                        tv.setText(Util.formatNumberFixed(value, 2) + "%");
                    } else {
                        tv.setText(Util.formatNumberFixed(value, 2) + "%");
                    }
                    Util.applyChangeColor(row.getResources(), tv, value);
                } else {
                    tv.setText(R.string.nan);
                    // Unlike the other change fields, a missing accumulated change takes its
                    // colour from idSet3.
                    tv.setTextColor(row.getResources().getColor(ResourceIdSets.idSet3[Util.themeIndex]));
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_change_pct);
                float value = item.getFloatExtra("pct_change", Float.NaN);
                if (!Float.isNaN(value)) {
                    if (value > 0) {
                        tv.setText("+" + Util.formatNumberFixed(value, 3) + "%");
                    } else if (value < 0) {
                        tv.setText(Util.formatNumberFixed(value, 3) + "%");
                    } else {
                        tv.setText(Util.formatNumberFixed(value, 3) + "%");
                    }
                    Util.applyChangeColor(row.getResources(), tv, value);
                } else {
                    tv.setText(R.string.nan);
                    tv.setTextColor(row.getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]));
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_over_sub_rate);
                float value = item.getFloatExtra("over_sub_rate", Float.NaN);
                if (!Float.isNaN(value)) {
                    tv.setText(Util.formatNumberFixed(value, 1));
                } else {
                    tv.setText(R.string.nan);
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_1_lot_success_rate);
                float value = item.getFloatExtra("1_lot_success_rate", Float.NaN);
                if (!Float.isNaN(value)) {
                    tv.setText(Util.formatNumberFixed(value, 1));
                } else {
                    tv.setText(R.string.nan);
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_list_date_2);
                // A missing listed_date falls back to 0, so the date of time zero in milliseconds
                // is formatted.
                tv.setText(DateFormats.dateFormat.format(new Date(item.getLongExtra("listed_date", 0))));
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_trade_currency_2);
                tv.setText(Util.getCurrencyName(row.getContext(), item.getStringExtra("trade_currency")));
            }

        } else {

            row.findViewById(R.ViewIds.linear_layout_current_upcoming_ipo).setVisibility(View.VISIBLE);
            row.findViewById(R.ViewIds.linear_layout_listed_ipo).setVisibility(View.GONE);

            {
                ((TextView) row.findViewById(R.ViewIds.text_view_desp)).setText(item.getStringExtra("name"));
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_code);
                tv.setText(Util.formatNumberNoGrouping(item.getIntExtra("code", 0), 5, false));
                // Upcoming rows colour the code from idSet13 rather than idSet14, and this block
                // sets neither a tag nor a click listener on it.
                tv.setTextColor(row.getResources().getColor(ResourceIdSets.idSet13[Util.themeIndex]));
            }

            {
                row.findViewById(R.ViewIds.button_related_quote).setVisibility(View.GONE);
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_industry);
                tv.setText(item.getStringExtra("inductry_name"));
                ParsePosition pp = new ParsePosition(0);
                // Same whole-string integer check as in the listed layout, applied to the upcoming
                // layout's industry view.
                Number code = NumberFormat.getIntegerInstance().parse(item.getStringExtra("industry_code"), pp);
                if (code != null && item.getStringExtra("industry_code").length() == pp.getIndex()) {
                    tv.setOnClickListener(clickListener);
                    tv.setTag(code.intValue());
                } else {
                    tv.setOnClickListener(null);
                    tv.setTag(0);
                }

            }

            {
                // Packs the figures the calculator click needs under the listener's key names;
                // upper_limit travels as "price" and transaction_levy as "sfc_transaction_levy",
                // and each missing value becomes 0.
                Bundle bundle = new Bundle();
                bundle.putFloat("price", item.getFloatExtra("upper_limit", 0f));
                bundle.putFloat("sfc_transaction_levy", item.getFloatExtra("transaction_levy", 0f));
                bundle.putFloat("ex_trade_fee", item.getFloatExtra("ex_trade_fee", 0f));

                row.findViewById(R.ViewIds.button_calculator).setTag(bundle);
                row.findViewById(R.ViewIds.button_calculator).setOnClickListener(clickListener);
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_offer_date);
                tv.setText(item.getStringExtra("offer_day"));
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_offer_price);
                tv.setText(item.getStringExtra("offer_price"));
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_trade_currency);
                tv.setText(Util.getCurrencyName(row.getContext(), item.getStringExtra("trade_currency")));
            }

            {
                // Long.MIN_VALUE serves as the missing-value marker here, because lot sizes are
                // longs and cannot be NaN.
                long value = item.getLongExtra("lotsize", Long.MIN_VALUE);
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_lot_size);
                if (value == Long.MIN_VALUE) {
                    tv.setText(R.string.nan);
                } else {
                    tv.setText(String.valueOf(value));
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_entry_fee);
                float value = item.getFloatExtra("entry_fee", Float.NaN);
                if (!Float.isNaN(value)) {
                    // The NaN check uses the first read; the value is then read again with 0 as
                    // the default, formatted with width argument 1 and prefixed with "$".
                    tv.setText("$" + Util.formatNumberNoGrouping(item.getFloatExtra("entry_fee", 0), 1, true));
                } else {
                    tv.setText(R.string.nan);
                }
            }

            {
                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_list_date);
                tv.setText(DateFormats.dateFormat.format(new Date(item.getLongExtra("listed_date", 0))));
            }

            // display mode 28 shows the grey market price
            if (displayMode == 28) {
                ((TextView) row.findViewById(R.ViewIds.text_view_grey_price_text)).setVisibility(View.VISIBLE);

                TextView tv = (TextView) row.findViewById(R.ViewIds.text_view_grey_price);
                tv.setVisibility(View.VISIBLE);
                float value = item.getFloatExtra("market_price", Float.NaN);
                if (!Float.isNaN(value)) {
                    // String.valueOf gives Java's shortest float form, e.g. 1.5f as "1.5", with no
                    // fixed number of decimals.
                    tv.setText(String.valueOf(value));
                } else {
                    tv.setText(R.string.nan);
                }
            } else {
                ((TextView) row.findViewById(R.ViewIds.text_view_grey_price_text)).setVisibility(View.INVISIBLE);
                ((TextView) row.findViewById(R.ViewIds.text_view_grey_price)).setVisibility(View.INVISIBLE);
            }

        }

        // The same recycled row is returned with every section reset for the current mode.
        return row;
    }

    /**
     * Locked for the same reason as clear; publishResults re-adds matches through this method.
     */
    @Override
    public void add(IpoItem object) {

        synchronized (lock) {
            super.add(object);
        }

    }

    @Override
    public void insert(IpoItem object, int index) {

        synchronized (lock) {
            super.insert(object, index);
        }

    }

    @Override
    public void remove(IpoItem object) {

        synchronized (lock) {
            super.remove(object);
        }

    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, which
     * is why the snapshot copy and the adapter mutations share the lock.
     */
    private class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            if (originalItems == null) {
                synchronized (lock) {
                    // The copy is made before publishResults first clears the adapter, so the
                    // unfiltered rows survive the first search.
                    originalItems = new ArrayList<IpoItem>(items);
                }
            }

            // An empty or null query restores a fresh copy of the whole snapshot, so later clears
            // do not empty the snapshot itself.
            if (prefix == null || prefix.length() == 0) {

                synchronized (lock) {
                    ArrayList<IpoItem> list = new ArrayList<IpoItem>(originalItems);
                    results.values = list;
                    results.count = list.size();
                }

            } else {

                String searchStrLowerCase = prefix.toString().toLowerCase();

                // Read without the lock; this relies on the snapshot being replaced only by the
                // null check above.
                ArrayList<IpoItem> values = originalItems;
                int count = values.size();

                ArrayList<IpoItem> newValues = new ArrayList<IpoItem>(count);

                for (int i = 0; i < count; i++) {
                    IpoItem item = values.get(i);
                    // Builds the searchable text from the lowercased name and the unpadded code,
                    // e.g. "alpha tech 700"; the query "tech" matches, but "00700" does not,
                    // because String.valueOf adds no leading zeros.
                    String matcher = item.getStringExtra("name").toLowerCase() + " " + String.valueOf(item.getIntExtra("code", 0));

                    if (matcher.contains(searchStrLowerCase)) {
                        newValues.add(item);

                    } else {

                        // Second pass that tests each space-separated word of the same text
                        // against the query; a match keeps the item once, through the break.
                        String[] words = matcher.split(" ");
                        int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].contains(searchStrLowerCase)) {
                                newValues.add(item);
                                break;
                            }
                        }
                    }

                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // noinspection unchecked
            items = (List<IpoItem>) results.values;
            // Clears and re-adds each match through the locked overrides; items now refers to the
            // result list, not the adapter's backing list.
            clear();
            for (int i = 0, l = items.size(); i < l; i++) {
                add(items.get(i));
            }

            // An empty result invalidates the data set, while any matches send an ordinary change
            // notification.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    /**
     * Only stores the mode; rows change when they are next bound, because no notification is sent
     * here.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

}
