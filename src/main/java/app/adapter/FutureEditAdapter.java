/*
 * Binds the editable futures list to list_item_future_edit rows, reusing recycled rows. The delete
 * button's tag is rewritten on each bind, so a recycled row reports the position it shows now. The
 * screen's listener reads that position to pick the entry to remove. After a removal, the later
 * entries move up one place, so the list has to be redrawn before their tags are right again.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valletro.cms.R;

import app.model.DefaultMarketIntent;

import java.util.List;

/**
 * The futures latest-search list in edit mode: name and contract month with a delete button,
 * which carries the row position under the tag key tag_key_edit_position, with the screen as
 * click listener.
 */
public class FutureEditAdapter extends BaseAdapter {

    private final Context context;
    private final List<DefaultMarketIntent> futures;
    private final View.OnClickListener listener;

    public FutureEditAdapter(Context context, List<DefaultMarketIntent> futures, View.OnClickListener listener) {
        this.context = context;
        this.futures = futures;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return futures.size();
    }

    @Override
    public DefaultMarketIntent getItem(int position) {
        return futures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever an entry is deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item_future_edit, parent, false);
        DefaultMarketIntent future = futures.get(position);
        ((TextView) row.findViewById(R.id.text_view_desp)).setText(future.getStringExtra("desp"));
        ((TextView) row.findViewById(R.id.text_view_month)).setText(future.getStringExtra("contract_month"));
        View delete = row.findViewById(R.id.button_delete);
        // The tag holds the position, not the item. For example, after deleting position 1, the
        // old position 2 is still tagged 2 until getView runs again.
        delete.setTag(R.string.tag_key_edit_position, position);
        delete.setOnClickListener(listener);
        return row;
    }
}
