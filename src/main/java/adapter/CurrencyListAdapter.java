package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.model.ForexItem;

import java.util.List;

/**
 * Currency converter rows: flag, code and name, and the value in two parts (integer and
 * decimals). With an amount set, a row's value is its rate times the amount (the rates saved for
 * offline use are per unit of the base currency); with NaN the value is shown as the server
 * computed it. The base currency shows the bullet ("show_bullet"), the row being typed into
 * ("is_clicked") is highlighted. The flag and the value part carry the row position as their tag,
 * with the screen as click listener.
 */
public class CurrencyListAdapter extends BaseAdapter {

    private final Context context;
    private final List<ForexItem> items;
    private final View.OnClickListener listener;
    private double amount = Double.NaN;

    public CurrencyListAdapter(Context context, List<ForexItem> items, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ForexItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_currency, parent, false);
        ForexItem item = items.get(position);
        ((TextView) row.findViewById(R.id.text_view_symbol)).setText(item.getStringExtra("symbol"));
        ((TextView) row.findViewById(R.id.text_view_desp)).setText(item.getStringExtra("name"));

        String text = "";
        String value = item.getStringExtra("value");
        if (value != null) {
            double number = Double.parseDouble(value.replaceAll(",", ""));
            if (!Double.isNaN(amount)) {
                number *= amount;
            }
            text = Util.formatNumberCore(number, false, 1, true, 2, 2, false, 0, 0, "");
        }
        int dot = text.indexOf('.');
        ((TextView) row.findViewById(R.id.text_view_integer_part)).setText(dot < 0 ? text : text.substring(0, dot));
        // while a value is typed in (the number pad writes it into the integer part) the decimals are blank
        boolean clicked = item.getBooleanExtra("is_clicked", false);
        ((TextView) row.findViewById(R.id.text_view_decimal_part)).setText(dot < 0 || clicked ? "" : text.substring(dot));

        row.findViewById(R.id.image_view_bullet).setVisibility(item.getBooleanExtra("show_bullet", false) ? View.VISIBLE : View.INVISIBLE);
        row.setSelected(clicked);

        View flag = row.findViewById(R.id.image_view_flag);
        View data = row.findViewById(R.id.layout_data_container);
        flag.setTag(position);
        data.setTag(position);
        flag.setOnClickListener(listener);
        data.setOnClickListener(listener);
        return row;
    }
}
