package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

/**
 * A list adapter that puts header rows of type T between its rows. SectionedListAdapter and
 * SectionedListAdapter2 name the same operations differently (addHeader / addSection, isHeader /
 * isSectionHeader, getFlatPosition / resolveSection, getSectionView / getRowView, getSectionCount
 * / getTotalCount); each name answers through the other, so either adapter can be nested in the
 * other and each implements one name of every pair.
 */
public interface SectionHeaderAdapter<T> extends ListAdapter, SectionIndexer {

    default void addHeader(int position, T header) {
        addSection(position, header);
    }

    default void addSection(int section, T header) {
        addHeader(section, header);
    }

    default boolean isHeader(int position) {
        return isSectionHeader(position);
    }

    default boolean isSectionHeader(int position) {
        return isHeader(position);
    }

    default int getFlatPosition(int rawParentPosition, int rawPosition) {
        return resolveSection(rawParentPosition, rawPosition);
    }

    default int resolveSection(int realIndex, int destSection) {
        return getFlatPosition(realIndex, destSection);
    }

    default View getSectionView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    default View getRowView(int position, View convertView, ViewGroup parent) {
        return getSectionView(position, convertView, parent);
    }

    default int getSectionCount() {
        return getTotalCount();
    }

    default int getTotalCount() {
        return getSectionCount();
    }

    /** 0: no divider, 1: divider inside a section, 2: divider before the next section. */
    int getDividerType(int position);
}
