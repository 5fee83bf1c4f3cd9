// Stand-in for StickyHeaderLayoutManager of the StickyHeaders library (org.zakariya.stickyheaders,
// not served by any registry reached here). It lays a SectioningAdapter's rows out top to bottom
// like a vertical LinearLayoutManager; section headers scroll with their rows (the library pins
// the current one at the top). It tells which header and item rows are the first and last on
// screen.
package org.zakariya.stickyheaders;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderLayoutManager extends LinearLayoutManager {

    private RecyclerView recyclerView;

    public StickyHeaderLayoutManager() {
        // LinearLayoutManager keeps no context; a vertical, top-down layout
        super(null, RecyclerView.VERTICAL, false);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = null;
    }

    public SectioningAdapter.HeaderViewHolder getFirstVisibleHeaderViewHolder(boolean fullyVisibleOnly) {
        return (SectioningAdapter.HeaderViewHolder) findVisible(true, true, fullyVisibleOnly);
    }

    public SectioningAdapter.ItemViewHolder getFirstVisibleItemViewHolder(boolean fullyVisibleOnly) {
        return (SectioningAdapter.ItemViewHolder) findVisible(false, true, fullyVisibleOnly);
    }

    public SectioningAdapter.ItemViewHolder getLastVisibleItemViewHolder(boolean fullyVisibleOnly) {
        return (SectioningAdapter.ItemViewHolder) findVisible(false, false, fullyVisibleOnly);
    }

    private SectioningAdapter.ViewHolder findVisible(boolean header, boolean first, boolean fullyVisibleOnly) {
        if (recyclerView == null) {
            return null;
        }
        SectioningAdapter.ViewHolder found = null;
        int foundTop = 0;
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (!(holder instanceof SectioningAdapter.ViewHolder)
                    || ((SectioningAdapter.ViewHolder) holder).isHeader() != header) {
                continue;
            }
            int childTop = getDecoratedTop(child);
            int childBottom = getDecoratedBottom(child);
            boolean visible = fullyVisibleOnly ? childTop >= top && childBottom <= bottom
                    : childBottom > top && childTop < bottom;
            if (visible && (found == null || (first ? childTop < foundTop : childTop > foundTop))) {
                found = (SectioningAdapter.ViewHolder) holder;
                foundTop = childTop;
            }
        }
        return found;
    }
}
