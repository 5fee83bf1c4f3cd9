package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.ArticleItem;

import com.valletro.cms.R;

import java.util.List;

/**
 * Rows of the trade list (TradeListFragment): each item's "name". The list is the activity's own,
 * so a refresh of it shows on notifyDataSetChanged.
 */
public class TradeAdapter extends ArrayAdapter<ArticleItem> {

    public TradeAdapter(Context context, List<ArticleItem> items) {
        super(context, R.layout.list_item_trade, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_trade, parent, false);
        ((TextView) row.findViewById(R.id.text_view_name)).setText(getItem(position).getStringExtra("name"));
        return row;
    }
}
