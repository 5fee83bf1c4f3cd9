package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.LivePickItem;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.List;

/**
 * Rows of the investment advice ("live pick") grid: each row holds up to four picks, one cell
 * each with the stock's code and name. A cell's tag is its code (0 for an empty cell) and its
 * clicks go to the listener. Bullish picks are shown green, bearish ones red.
 */
public class AdviceAdapter extends ArrayAdapter<LivePickItem[]> {

    private static final int[] CELL_IDS = { R.id.relative_layout_live_pick_1, R.id.relative_layout_live_pick_2,
            R.id.relative_layout_live_pick_3, R.id.relative_layout_live_pick_4 };

    private final View.OnClickListener listener;
    private boolean bullish = true;

    public AdviceAdapter(Context context, List<LivePickItem[]> rows, View.OnClickListener listener) {
        super(context, R.layout.list_item_live_pick, rows);
        this.listener = listener;
    }

    public void setBullish(boolean bullish) {
        this.bullish = bullish;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_live_pick, parent, false);
        LivePickItem[] picks = getItem(position);
        for (int i = 0; i < CELL_IDS.length; i++) {
            View cell = row.findViewById(CELL_IDS[i]);
            if (i >= picks.length) {
                cell.setVisibility(View.GONE);
                continue;
            }
            cell.setVisibility(View.VISIBLE);
            LivePickItem pick = picks[i];
            TextView code = (TextView) cell.findViewById(R.id.text_view_code);
            TextView name = (TextView) cell.findViewById(R.id.text_view_name);
            if (pick == null) {
                cell.setTag(0);
                code.setText("");
                name.setText("");
            } else {
                cell.setTag(pick.getIntExtra("code", 0));
                code.setText(Util.formatNumberNoGrouping(pick.getIntExtra("code", 0), 5, false));
                name.setText(pick.getStringExtra("name"));
                code.setTextColor(getContext().getResources().getColor(
                        bullish ? R.color.sponsor_performance_green : R.color.sponsor_performance_red));
            }
            cell.setOnClickListener(listener);
        }
        return row;
    }
}
