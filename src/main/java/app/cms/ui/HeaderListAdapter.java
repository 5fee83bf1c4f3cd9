package app.cms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.ArrayList;

import app.model4.PlainIntentJ;

/**
 * Today's orders (OrderStatusFragment): each row shows the stock, side, price, quantity, filled
 * quantity and status of one order, with amend and cancel buttons while it is still in the
 * market. The buttons carry the row position as their tag and go to the screen's click listener;
 * A-share orders are cancelled only (no amend).
 */
public class HeaderListAdapter extends ArrayAdapter<PlainIntentJ> {

    private final LayoutInflater inflater;
    private final View.OnClickListener listener;

    public HeaderListAdapter(Context context, ArrayList<PlainIntentJ> items, View.OnClickListener listener) {
        super(context, 0, items);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_order_status, parent, false);
        PlainIntentJ order = getItem(position);

        ((TextView) view.findViewById(R.id.text_view_order_status_symbol)).setText(
                order.getStringExtra("aa0") + " " + (order.getStringExtra("aa1") == null ? "" : order.getStringExtra("aa1")));
        ((TextView) view.findViewById(R.id.text_view_order_status_side)).setText(getContext().getString(
                order.getBooleanExtra("aa14", false) ? R.string.order_status_buy : R.string.order_status_sell));
        ((TextView) view.findViewById(R.id.text_view_order_status_price)).setText(
                Util.formatNumberSigned(order.getFloatExtra("aa4", 0), 1, true, 3));
        ((TextView) view.findViewById(R.id.text_view_order_status_quantity)).setText(
                order.getIntExtra("aa6", 0) + " / " + order.getIntExtra("aa5", 0));
        ((TextView) view.findViewById(R.id.text_view_order_status_status)).setText(order.getStringExtra("aa3"));

        // Only an order still in the market can be amended or cancelled.
        String status = order.getStringExtra("aa3");
        boolean open = "In Market".equals(status) || "Waiting".equals(status) || "Partially Filled".equals(status);
        boolean aShare = !"HKEX".equalsIgnoreCase(order.getStringExtra("aa2")) && !"USA".equalsIgnoreCase(order.getStringExtra("aa2"));
        bind((Button) view.findViewById(R.id.button_order_status_amend), position, open && !aShare);
        bind((Button) view.findViewById(R.id.button_order_status_cancel), position, open && !aShare);
        bind((Button) view.findViewById(R.id.button_order_status_cancel_a_share), position, open && aShare);
        return view;
    }

    private void bind(Button button, int position, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setTag(position);
        button.setOnClickListener(listener);
    }
}
