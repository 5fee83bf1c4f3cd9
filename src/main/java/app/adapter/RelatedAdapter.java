package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.List;

/**
 * Related warrants or CBBCs of the fundamentals page, six codes a row: slots 0-2 the first side
 * (calls or bulls), 3-5 the second (puts or bears). Each cell shows its code and carries it as an
 * Integer tag (0 for an empty slot) with the screen as click listener.
 */
public class RelatedAdapter extends BaseAdapter {

    private static final int[] SYMBOL_IDS = {
            R.id.text_view_symbol_1, R.id.text_view_symbol_2, R.id.text_view_symbol_3,
            R.id.text_view_symbol_4, R.id.text_view_symbol_5, R.id.text_view_symbol_6
    };

    private final Context context;
    private final List<int[]> rows;
    private final View.OnClickListener listener;

    public RelatedAdapter(Context context, List<int[]> rows, View.OnClickListener listener) {
        this.context = context;
        this.rows = rows;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public int[] getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_related_warrants, parent, false);
        int[] codes = rows.get(position);
        for (int i = 0; i < SYMBOL_IDS.length; i++) {
            TextView cell = (TextView) row.findViewById(SYMBOL_IDS[i]);
            cell.setText(codes[i] == 0 ? "" : Util.formatNumberNoGrouping(codes[i], 5, false));
            cell.setTag(codes[i]);
            cell.setOnClickListener(listener);
        }
        return row;
    }
}
