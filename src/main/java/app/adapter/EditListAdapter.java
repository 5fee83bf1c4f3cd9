package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.cms.R;

import java.util.List;

/**
 * Rows of a stock list in edit mode: code, name and a delete button. The delete button carries
 * its row under the tag R.string.tag_key_edit_position and goes to the screen's click listener;
 * rows are reordered by dragging in TouchInterceptor. The adapter reads the screen's list.
 */
public class EditListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<? extends Intent> stocks;
    private final View.OnClickListener listener;

    public EditListAdapter(Context context, List<? extends Intent> stocks, View.OnClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.stocks = stocks;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return stocks.size();
    }

    @Override
    public Intent getItem(int position) {
        return stocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_edit_stock, parent, false);
        }
        Intent stock = getItem(position);
        ((TextView) view.findViewById(R.id.text_view_stock_code)).setText(codeText(stock));
        ((TextView) view.findViewById(R.id.text_view_stock_name)).setText(stock.getStringExtra("desp"));
        View delete = view.findViewById(R.id.button_delete);
        delete.setTag(R.string.tag_key_edit_position, position);
        delete.setOnClickListener(listener);
        return view;
    }

    /** Text codes (US) as they are; numbers with 5 digits, 6 for Shenzhen and negative codes. */
    private static String codeText(Intent stock) {
        String code = stock.getStringExtra("code");
        if (code != null) {
            return code;
        }
        int number = stock.getIntExtra("code", 0);
        String exchange = stock.getStringExtra("exchange");
        int digits = number > 0 && (exchange == null || !exchange.contains("SZ")) ? 5 : 6;
        return String.format("%0" + digits + "d", Math.abs(number));
    }
}
