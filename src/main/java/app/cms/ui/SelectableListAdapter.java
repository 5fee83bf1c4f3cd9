/*
 * ArrayAdapter over strings that lets the base class build each row and then styles it by
 * position. getView caches the label and divider in an ItemHolder stored as the view's tag, hides
 * the divider on the last row and marks the selected row. It picks a background from the IconIds
 * arrays indexed by Util.themeIndex: first, last and middle rows differ, and selectionStyle 0 or 1
 * chooses the first and last set. Positions passed to setDisabledPositions report disabled and get
 * their own background. The setters only store values and do not refresh the list.
 */
package app.cms.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.List;

public class SelectableListAdapter extends ArrayAdapter<String> {

    private int selectionStyle;
    private int selectedPosition;
    private List<Integer> disabledPositions;

    public SelectableListAdapter(Context context, int resource,
                                 int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        // Defaults are style 1 and no selection, since -1 matches no row.
        this.selectionStyle = 1;
        this.selectedPosition = -1;
    }

    public void setSelectionStyle(int style) {
        selectionStyle = style;
    }

    public void setDisabledPositions(List<Integer> disabledPositions) {
        this.disabledPositions = disabledPositions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row and writes the item's text into the text view
        // id given to the constructor.
        View view = super.getView(position, convertView, parent);
        // A recycled row already carries its holder, so the view lookups run once per row view.
        ItemHolder holder = (ItemHolder) view.getTag();
        if (holder == null) {
            holder = new ItemHolder();
            holder.label = (TextView) view
                    .findViewById(R.ViewIds.text_view_list_item);
            holder.divider = view
                    .findViewById(R.ViewIds.view_divider);
            view.setTag(holder);
        }

        holder.divider.setVisibility(position == SelectableListAdapter.super.getCount() - 1 ? View.GONE : View.VISIBLE);

        holder.label.setSelected(position == selectedPosition);
        holder.label.setText(SelectableListAdapter.super.getItem(position));

        // With a single item, position 0 is both first and last and this first-row branch wins; a
        // style other than 0 or 1 leaves the first and last rows with whatever background the view
        // already had.
        if (position == 0) {
            switch(selectionStyle) {
                case 0:
                    holder.label.setBackgroundResource(IconIds.iconSetA[Util.themeIndex]);
                    break;
                case 1:
                    holder.label.setBackgroundResource(IconIds.iconSetC[Util.themeIndex]);
                    break;
            }
        } else if (position == SelectableListAdapter.super.getCount() - 1) {
            switch(selectionStyle) {
                case 0:
                    holder.label.setBackgroundResource(IconIds.iconSetB[Util.themeIndex]);
                    break;
                case 1:
                    holder.label.setBackgroundResource(IconIds.iconSetD[Util.themeIndex]);
                    break;
            }
        } else {
            holder.label.setBackgroundResource(IconIds.iconSetE[Util.themeIndex]);
        }

        // This runs after the position-based choice, so a disabled row's background overrides it.
        if (!isEnabled(position)) {
            holder.label.setBackgroundResource(IconIds.iconSetI[Util.themeIndex]);
        }

        return view;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public boolean isEnabled(int position) {
        // A null or empty list means every position is enabled.
        return disabledPositions == null ||
                disabledPositions.size() == 0 ||
                !disabledPositions.contains(position);
    }

    private class ItemHolder {

        TextView label;
        View divider;
    }
}
