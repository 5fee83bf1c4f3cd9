package app.adapter;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Wraps a row adapter whose rows hold an expandable part (expandViewId) and a control that opens
 * and closes it (toggleViewId). Each item remembers whether it is open, so the state follows the
 * item when the list is sorted or refilled. The change / data column toggles of an open row flip
 * the change mode of all rows; the listener is then told with event 54 so the screen can redraw
 * its column headers.
 */
public class ExpandableItemAdapter<T> extends BaseAdapter implements WrapperListAdapter {

    public interface EditStockListener {
        void onEventClick(int eventId, View view);

        /** A row was opened: its item (the screen loads the row's chart). */
        default void onDataSelected(Object item) {
        }
    }

    private final ArrayAdapter<T> listAdapter;
    private final int expandViewId;
    private final int toggleViewId;
    private final EditStockListener listener;
    private final Set<T> expandedItems = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
    private boolean changeMode;

    public ExpandableItemAdapter(ArrayAdapter<T> listAdapter, int expandViewId, int toggleViewId,
                                 EditStockListener listener) {
        this.listAdapter = listAdapter;
        this.expandViewId = expandViewId;
        this.toggleViewId = toggleViewId;
        this.listener = listener;
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return listAdapter;
    }

    @Override
    public int getCount() {
        return listAdapter.getCount();
    }

    @Override
    public T getItem(int position) {
        return listAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return listAdapter.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return listAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return listAdapter.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return listAdapter.isEnabled(position);
    }

    public boolean isExpanded(int position) {
        return expandedItems.contains(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = listAdapter.getView(position, convertView, parent);
        final T item = getItem(position);
        View toggle = view.findViewById(toggleViewId);
        if (toggle != null) {
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean expanded = !expandedItems.remove(item);
                    if (expanded) {
                        expandedItems.add(item);
                    }
                    // the row adapters read the open state from the item ("item_expand")
                    if (item instanceof Intent) {
                        ((Intent) item).putExtra("item_expand", expanded);
                    }
                    if (expanded && listener != null) {
                        listener.onDataSelected(item);
                    }
                    notifyDataSetChanged();
                }
            });
        }
        View.OnClickListener modeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMode = !changeMode;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onEventClick(54, v);
                }
            }
        };
        for (int id : new int[]{com.valletro.cms.R.id.layout_change_toggle,
                com.valletro.cms.R.id.layout_data_column_toggle}) {
            View modeToggle = view.findViewById(id);
            if (modeToggle != null) {
                modeToggle.setOnClickListener(modeListener);
            }
        }
        updateToggleVisibility(view, expandedItems.contains(item), changeMode);
        return view;
    }

    /**
     * Shows the expandable part of an open row and hides it for a closed one.
     */
    protected void updateToggleVisibility(View groupView, boolean isExpanded, boolean changeMode) {
        View expandView = groupView.findViewById(expandViewId);
        if (expandView != null) {
            expandView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hook for subclasses that mark a row's toggles by its place among the visible rows.
     */
    protected void updateItemToggle(View itemView, int visiblePosition, T value, int stockGroup,
                                    int invalidate) {
    }
}
