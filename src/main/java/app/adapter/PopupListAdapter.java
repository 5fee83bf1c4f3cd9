package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletro.cms.R;

import java.util.List;

/**
 * Rows of a popup choice list. The selected row is marked (its text view is set selected); an
 * empty list shows the empty message as one row that can't be picked; the row given to
 * setProgress shows a progress indicator; a row's tag is its text. The adapter reads the
 * caller's list, so callers refill it in place and call notifyDataSetChanged.
 */
public class PopupListAdapter extends ArrayAdapter<String> {

    private int selectedPosition = -1;
    private int progressPosition = -1;
    private String emptyMessage;

    public PopupListAdapter(Context context, List<String> items) {
        super(context, R.layout.popup_list_item, R.id.text_view_list_item, items);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setSelectedIndex(int index) {
        setSelectedPosition(index);
    }

    public void setEmptyMessage(String message) {
        emptyMessage = message;
    }

    public void setProgress(int position) {
        progressPosition = position;
        notifyDataSetChanged();
    }

    private boolean showsEmptyMessage() {
        return super.getCount() == 0 && emptyMessage != null && emptyMessage.length() > 0;
    }

    @Override
    public int getCount() {
        return showsEmptyMessage() ? 1 : super.getCount();
    }

    @Override
    public String getItem(int position) {
        return showsEmptyMessage() ? emptyMessage : super.getItem(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !showsEmptyMessage();
    }

    @Override
    public boolean isEnabled(int position) {
        return !showsEmptyMessage();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        boolean message = showsEmptyMessage();
        TextView label = (TextView) view.findViewById(R.id.text_view_list_item);
        label.setSelected(!message && position == selectedPosition);
        label.setEnabled(!message);
        // the row carries its text, which some screens match their choice by
        view.setTag(getItem(position));
        View progress = view.findViewById(R.id.progress_bar);
        if (progress != null) {
            progress.setVisibility(!message && position == progressPosition ? View.VISIBLE : View.GONE);
        }
        return view;
    }
}
