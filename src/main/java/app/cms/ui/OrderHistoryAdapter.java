/*
 * Fills each row of an order list from one order record's extras. It reuses a recycled row when
 * the list view passes one and inflates the history row layout otherwise. Each row is a plain
 * display of text fields.
 */
package app.cms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.ArrayList;

import app.model4.PlainIntentI;

/**
 * The order history (OrderHistoryFragment): each row shows one order's stock, side, price,
 * filled and ordered quantity, status, order number and time. The rows have no buttons of their
 * own; the screen's click listener is taken as the other order lists take it.
 */
public class OrderHistoryAdapter extends ArrayAdapter<PlainIntentI> {

    private final LayoutInflater inflater;

    public OrderHistoryAdapter(Context context, ArrayList<PlainIntentI> items, View.OnClickListener listener) {
        super(context, 0, items);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the text of another order, so every field below is set on
        // each call to overwrite it.
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_order_history, parent, false);
        // A missing aa1 shows as nothing after aa0 in the symbol line. The side reads aa8: buy
        // when true, sell when false or absent. The price shows 3 decimals and the quantities
        // none, with aa5 shown over aa3. The last line joins aa9 and aa6 with two spaces.
        PlainIntentI order = getItem(position);

        ((TextView) view.findViewById(R.id.text_view_order_history_symbol)).setText(
                order.getStringExtra("aa0") + " " + (order.getStringExtra("aa1") == null ? "" : order.getStringExtra("aa1")));
        ((TextView) view.findViewById(R.id.text_view_order_history_side)).setText(getContext().getString(
                order.getBooleanExtra("aa8", false) ? R.string.order_status_buy : R.string.order_status_sell));
        ((TextView) view.findViewById(R.id.text_view_order_history_price)).setText(
                Util.formatNumberSigned(order.getDoubleExtra("aa2", 0), 1, true, 3));
        ((TextView) view.findViewById(R.id.text_view_order_history_quantity)).setText(
                Util.formatNumberSigned(order.getDoubleExtra("aa5", 0), 1, true, 0) + " / "
                        + Util.formatNumberSigned(order.getDoubleExtra("aa3", 0), 1, true, 0));
        ((TextView) view.findViewById(R.id.text_view_order_history_status)).setText(order.getStringExtra("aa4"));
        ((TextView) view.findViewById(R.id.text_view_order_history_order_no)).setText(
                order.getStringExtra("aa9") + "  " + order.getStringExtra("aa6"));
        return view;
    }
}
