// Stand-in for SectioningAdapter of the StickyHeaders library (org.zakariya.stickyheaders, not
// served by any registry reached here). A RecyclerView adapter over sections: each section is an
// optional header row followed by its item rows. Subclasses say how many sections and items there
// are and make and fill the rows; this class turns adapter positions into (section, item) pairs
// and back, and keeps which items are selected.
package org.zakariya.stickyheaders;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    /** Selected item indexes by section. */
    private final HashMap<Integer, Set<Integer>> selection = new HashMap<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private int section;
        private int positionInSection;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /** The section this row belongs to. */
        public int getSection() {
            return section;
        }

        /** The item index in its section; -1 for a header. */
        public int getPositionInSection() {
            return positionInSection;
        }

        public boolean isHeader() {
            return false;
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public boolean isHeader() {
            return true;
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public int getNumberOfSections() {
        return 0;
    }

    public int getNumberOfItemsInSection(int sectionIndex) {
        return 0;
    }

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        throw new IllegalStateException("a section has a header but the adapter makes no header rows");
    }

    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        throw new IllegalStateException("the adapter makes no item rows");
    }

    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
    }

    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
    }

    private int rowsInSection(int sectionIndex) {
        return (doesSectionHaveHeader(sectionIndex) ? 1 : 0) + getNumberOfItemsInSection(sectionIndex);
    }

    /** The adapter position of the section's first row (its header when it has one). */
    public int getAdapterPositionForSectionHeader(int sectionIndex) {
        int position = 0;
        for (int s = 0; s < sectionIndex; s++) {
            position += rowsInSection(s);
        }
        return position;
    }

    /** The section the row at this adapter position belongs to. */
    public int getSectionForAdapterPosition(int adapterPosition) {
        int start = 0;
        int sections = getNumberOfSections();
        for (int s = 0; s < sections; s++) {
            int rows = rowsInSection(s);
            if (adapterPosition < start + rows) {
                return s;
            }
            start += rows;
        }
        throw new IndexOutOfBoundsException("no row at adapter position " + adapterPosition);
    }

    /** The item index in the section of the row at this adapter position; -1 for the header. */
    public int getPositionOfItemInSection(int sectionIndex, int adapterPosition) {
        int first = getAdapterPositionForSectionHeader(sectionIndex);
        return adapterPosition - first - (doesSectionHaveHeader(sectionIndex) ? 1 : 0);
    }

    public boolean isSectionItemSelected(int sectionIndex, int itemIndex) {
        Set<Integer> items = selection.get(sectionIndex);
        return items != null && items.contains(itemIndex);
    }

    /** Marks the item selected or not and has its row bound again. */
    public void setSectionItemSelected(int sectionIndex, int itemIndex, boolean selected) {
        Set<Integer> items = selection.get(sectionIndex);
        if (items == null) {
            items = new HashSet<>();
            selection.put(sectionIndex, items);
        }
        if (selected ? items.add(itemIndex) : items.remove(itemIndex)) {
            int first = getAdapterPositionForSectionHeader(sectionIndex);
            notifyItemChanged(first + (doesSectionHaveHeader(sectionIndex) ? 1 : 0) + itemIndex);
        }
    }

    /** Every section's rows changed: all rows are laid out and bound again. */
    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    /** One item row of a section changed: that row is bound again. */
    public void notifySectionItemChanged(int sectionIndex, int itemIndex) {
        notifyItemChanged(getAdapterPositionForSectionHeader(sectionIndex)
                + (doesSectionHaveHeader(sectionIndex) ? 1 : 0) + itemIndex);
    }

    /** The rows of one section changed. */
    public void notifySectionDataSetChanged(int sectionIndex) {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int sections = getNumberOfSections();
        for (int s = 0; s < sections; s++) {
            count += rowsInSection(s);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int section = getSectionForAdapterPosition(position);
        return getPositionOfItemInSection(section, position) < 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_HEADER ? onCreateHeaderViewHolder(parent, 0) : onCreateItemViewHolder(parent, 0);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int section = getSectionForAdapterPosition(position);
        int item = getPositionOfItemInSection(section, position);
        holder.section = section;
        holder.positionInSection = item;
        if (item < 0) {
            onBindHeaderViewHolder((HeaderViewHolder) holder, section, 0);
        } else {
            onBindItemViewHolder((ItemViewHolder) holder, section, item, 0);
        }
    }
}
