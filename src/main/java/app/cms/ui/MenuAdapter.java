/*
 * Drives a RecyclerView of text menu items with exactly one highlighted entry. The constructor
 * copies the given titles and selects index 0, and layoutMode picks one of two item layouts.
 * onBindViewHolder gives the selected title its own colour and background and shows the rest as
 * black on white. It wires row clicks to the listener if one was set before binding.
 * setSelectedIndex moves the highlight by rebinding only the old and new rows.
 */
package app.cms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valletro.cms.R;

import app.order.BaseTradingFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    public final static String TAG = BaseTradingFragment.class.getCanonicalName();

    /**
     * The context is held weakly, and onBindViewHolder reads colours and drawables through it, so
     * binding needs that context to still be reachable.
     */
    private WeakReference<Context> contextRef;
    private List<String> items = new ArrayList<>();
    private OnItemClickListener listener;
    private int selectedIndex;
    private int layoutMode;

    public MenuAdapter(Context context, List<String> items, int layoutMode) {
        this.contextRef = new WeakReference<>(context);
        // Copying the titles means later changes to the caller's list do not change the menu.
        this.items.clear();
        this.items.addAll(items);
        this.selectedIndex = 0;
        this.layoutMode = layoutMode;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Mode 1 uses the market bar item layout; any other value uses the menu bar layout.
        if (layoutMode == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_market_bar, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_menu_bar, parent, false);
        }
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        final String item = items.get(position);
        holder.titleView.setText(item);
        if (selectedIndex == position) {
            holder.titleView.setTextColor(contextRef.get().getResources().getColor(R.color.cms_more_menu_selected_color));
            holder.titleView.setBackground(contextRef.get().getDrawable(R.drawable.cms_menu_bar_item_selected_background));
        } else {
            holder.titleView.setTextColor(contextRef.get().getResources().getColor(R.color.black));
            holder.titleView.setBackgroundColor(contextRef.get().getResources().getColor(R.color.white));
        }
        // A listener set after a row is bound takes effect for that row only when it is bound
        // again.
        if (listener != null) {
            // The lambda captures the position at bind time, so the reported index is the one the
            // row had when last bound.
            holder.containerView.setOnClickListener(v -> onItemClicked(position, v));
        }
    }

    private void onItemClicked(int position, View v) {
        listener.onItemClick(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        // Setting the current index again does nothing. Otherwise notifyItemChanged() is called with both the
        // previous and the new index.
        if (index != this.selectedIndex) {
            final int old = this.selectedIndex;
            this.selectedIndex = index;
            notifyItemChanged(old);
            notifyItemChanged(index);
        }
    }

    /**
     * Holds the title text and the clickable container of one row, looked up once when the holder
     * is created.
     */
    class MenuViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final RelativeLayout containerView;

        public MenuViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.ViewIds.text_view_menu_bar_item_title);
            this.containerView = itemView.findViewById(R.ViewIds.relative_layout_menu_bar_view);
        }

    }

    /**
     * Receives the position of the clicked row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
