/*
 * Pairs a DataRecord with an int key and a display title; sorting compares the record's string
 * under the first AppUrls.marketOrder key, and toString returns its string under menuName.
 */
package app.data;

import app.model3.DataRecord;

import com.valletro.mwinner.AppUrls;

public class MenuItem implements Comparable<MenuItem> {
    private int menuName;
    private CharSequence title;
    private DataRecord host;

    public MenuItem(DataRecord host, int menuName, CharSequence title) {
        this.host = host;
        this.menuName = menuName;
        this.title = title;
    }

    @Override
    public int compareTo(MenuItem item) {
        // String.compareTo orders the labels by character value and is case-sensitive.
        return getLabel().compareTo(item.getLabel());
    }

    public CharSequence getTitle() {
        return title;
    }

    public String getLabel() {
        return host.getString(AppUrls.marketOrder[0]);
    }

    @Override
    public String toString() {
        return host.getString(menuName);
    }
}
