/*
 * Shows stock search results, each as a code and a name, in recycled list_item_stock_search rows.
 * The code comes from a string extra when the item reports one. Otherwise it comes from an integer
 * extra formatted to a width that depends on the exchange.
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

import app.model.MarketStatusIntent;
import app.model.Portfolio;

public class StockSearchAdapter2 extends ArrayAdapter<MarketStatusIntent> {

    private final LayoutInflater inflater;
    private final View.OnClickListener addClickListener;
    private final Portfolio searchHelper;

    private boolean hasSelection = false;
    private boolean showArrow = false;
    private int maxResults = 60;

    private boolean enabled = true;

    public StockSearchAdapter2(Context context) {
        // Resource id 0 is passed because getView inflates its own layout instead of relying on
        // ArrayAdapter's.
        super(context, 0);
        this.inflater = LayoutInflater.from(context);
        this.addClickListener = null;
        this.searchHelper = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The listener is attached only when a row is first inflated; recycled rows keep it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_stock_search, parent, false);
            if (addClickListener != null) {
                convertView.findViewById(R.ViewIds.button_add).setOnClickListener(addClickListener);
            }
        }

        MarketStatusIntent item = getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.ViewIds.text_view_stock_code);
        if (item.hasStockCode()) {
            textView.setText(item.getStringExtra("code"));
        } else {

            // Positive codes use width 6 when the exchange string contains "SZ" and width 5
            // otherwise, e.g. 700 on an "HK" exchange uses width 5.
            if (item.getIntExtra("code", 0) > 0) {
                // Shenzhen codes have 6 digits, others 5
                textView.setText(Util.formatNumberNoGrouping(Math.abs(item.getIntExtra("code", 0)),
                        item.getStringExtra("exchange") != null && item.getStringExtra("exchange").contains("SZ") ? 6 : 5, false));
            } else {
                // Zero or negative codes are shown by absolute value at width 6, e.g. -1 is
                // formatted as 1.
                textView.setText(Util.formatNumberNoGrouping(Math.abs(item.getIntExtra("code", 0)), 6, false));
            }
        }

        textView = (TextView) convertView.findViewById(R.ViewIds.text_view_stock_name);
        textView.setText(item.getStringExtra("desp"));

        {
            View view = convertView.findViewById(R.ViewIds.button_add);
            // The row position is stored under the button's own id as key, so a click handler
            // could find the row even though the button is hidden just below.
            view.setTag(R.ViewIds.button_add, position);
            view.setVisibility(View.GONE);
        }

        convertView.findViewById(R.ViewIds.image_view_arrow).setVisibility(View.GONE);

        return convertView;
    }

}
