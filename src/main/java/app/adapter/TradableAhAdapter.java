package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.cms.R;

import app.model.QuoteItem;

import java.util.List;

/**
 * Stock Connect tradable stocks, a row of cells per group of the screen's columns (3, or 4 on
 * large screens). A cell shows the code and name and carries the code as a String tag with the
 * screen as click listener; the empty cells of the last row stay blank.
 */
public class TradableAhAdapter extends BaseAdapter {

    private final Context context;
    private final List<QuoteItem[]> rows;
    private final View.OnClickListener listener;

    public TradableAhAdapter(Context context, List<QuoteItem[]> rows, View.OnClickListener listener) {
        this.context = context;
        this.rows = rows;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public QuoteItem[] getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_tradable_ah, parent, false));
        QuoteItem[] cells = rows.get(position);
        while (row.getChildCount() < cells.length) {
            TextView cell = (TextView) LayoutInflater.from(context).inflate(R.layout.list_item_tradable_ah_cell, row, false);
            row.addView(cell);
        }
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView cell = (TextView) row.getChildAt(i);
            QuoteItem item = i < cells.length ? cells[i] : null;
            cell.setVisibility(i < cells.length ? View.VISIBLE : View.GONE);
            if (item == null) {
                cell.setText("");
                cell.setTag(null);
                cell.setOnClickListener(null);
            } else {
                cell.setText(item.getStringExtra("code") + "\n" + item.getStringExtra("desp"));
                cell.setTag(item.getStringExtra("code"));
                cell.setOnClickListener(listener);
            }
        }
        return row;
    }
}
