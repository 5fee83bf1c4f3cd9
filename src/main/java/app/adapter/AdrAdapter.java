/*
 * Binds each AdrItem into a recycled or newly inflated row. getView reads the item's extras,
 * formats the two prices through price() and the three percentages through setChange(), and hooks
 * the two code cells to the shared listener. A missing float extra defaults to NaN and shows as
 * "-". price() is package-visible so that CommoditiesAdapter formats its prices the same way.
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

import app.model.AdrItem;

import java.util.List;

/**
 * ADR list rows: the H share (code, last, % change) beside its US ADR (symbol, last in HKD, %
 * change) and the premium. The H code carries its code as an Integer tag and the ADR symbol its
 * symbol as a String tag, both with the screen as click listener.
 */
public class AdrAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference, not copied: the screen's changes to this list show once it calls
     * notifyDataSetChanged.
     */
    private final List<AdrItem> items;
    private final View.OnClickListener listener;

    public AdrAdapter(Context context, List<AdrItem> items, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AdrItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reordered or
        // shortened.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view below is set on every call, so a recycled row keeps nothing of the item it
        // showed before.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_adr, parent, false);
        AdrItem item = items.get(position);
        ((TextView) row.findViewById(R.id.text_view_name)).setText(item.getStringExtra("name"));

        // h_symbol is an int, or the symbol text when it is not numeric
        Object hSymbol = item.getExtras() == null ? null : item.getExtras().get("h_symbol");
        TextView hCode = (TextView) row.findViewById(R.id.text_view_h_code);
        // The tag is the Integer itself, so the shared listener can tell an H code (Integer) from
        // an ADR symbol (String).
        if (hSymbol instanceof Integer) {
            hCode.setText(Util.formatNumberNoGrouping((Integer) hSymbol, 5, false));
            hCode.setTag(hSymbol);
            hCode.setOnClickListener(listener);
        } else {
            hCode.setText(hSymbol == null ? "" : hSymbol.toString());
            // The listener is cleared so that a recycled row which once held a numeric code stops
            // being clickable.
            hCode.setOnClickListener(null);
        }
        TextView adrCode = (TextView) row.findViewById(R.id.text_view_adr_code);
        adrCode.setText(item.getStringExtra("adr_symbol"));
        // The tag is the symbol String, which is null when the item has no adr_symbol.
        adrCode.setTag(item.getStringExtra("adr_symbol"));
        adrCode.setOnClickListener(listener);

        ((TextView) row.findViewById(R.id.text_view_h_last)).setText(price(item.getFloatExtra("h_last", Float.NaN), 3));
        ((TextView) row.findViewById(R.id.text_view_adr_last)).setText(price(item.getFloatExtra("adr_last_HKD", Float.NaN), 3));
        // Each call passes NaN when the extra is missing, which setChange shows as "-".
        setChange((TextView) row.findViewById(R.id.text_view_h_pct_change), item.getFloatExtra("h_pct_ch", Float.NaN));
        setChange((TextView) row.findViewById(R.id.text_view_adr_pct_change), item.getFloatExtra("adr_pct_ch", Float.NaN));
        setChange((TextView) row.findViewById(R.id.text_view_premium), item.getFloatExtra("premium", Float.NaN));
        return row;
    }

    /**
     * Shows NaN as "-", otherwise the value with a sign flag and two decimals plus "%"; the colour
     * is applied from the same value in both cases.
     */
    private void setChange(TextView view, float pct) {
        view.setText(Float.isNaN(pct) ? "-" : Util.formatNumberPlain(pct, true, 2) + "%");
        Util.applyChangeColor(context.getResources(), view, pct);
    }

    /**
     * Returns "-" for NaN, otherwise the value with the given number of decimals (3 here, 2 in
     * CommoditiesAdapter).
     */
    static String price(float value, int digits) {
        return Float.isNaN(value) ? "-" : Util.formatNumberFixed(value, digits);
    }
}
