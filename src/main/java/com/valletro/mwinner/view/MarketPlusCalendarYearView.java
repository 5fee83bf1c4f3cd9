/*
 * Lays out twelve MarketPlusCalendarMiniView cells for one year in four rows of three and passes
 * every setting on to all of them. setYear, setSpecialDay, each setDraw method and refresh loop
 * over the twelve months with the same argument, so the months share one year, one special-day map
 * and one set of flags. Each cell carries its month number 0-11 as its tag and this view as its
 * click listener. onClick reads that tag back and reports it with the current year to the
 * listener, if one is set.
 */
package com.valletro.mwinner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.model.EventIntent;

import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;

/**
 * A year of the market or IPO calendar: the twelve months as MarketPlusCalendarMiniView cells,
 * three a row. The draw flags and the special days go to every month; a tap on a month tells the
 * listener, which opens that month.
 */
public class MarketPlusCalendarYearView extends LinearLayout implements View.OnClickListener {

    /** Told of the month tapped (month 0-11). */
    public interface OnDisplayedMonthChangeListener {
        void onDisplayedMonthChanged(int year, int month);
    }

    /**
     * Months per row; twelve months at three a row give four rows.
     */
    private static final int COLUMNS = 3;

    /**
     * Index m holds month m, fixed at construction; only the year and the settings change later.
     */
    private final MarketPlusCalendarMiniView[] months = new MarketPlusCalendarMiniView[12];
    private OnDisplayedMonthChangeListener listener;
    private int year;

    public MarketPlusCalendarYearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int m = 0; m < months.length; m++) {
            // A new row starts at months 0, 3, 6 and 9; each row gets height 0 and weight 1, so
            // the four rows split the height equally.
            if (m % COLUMNS == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            months[m] = new MarketPlusCalendarMiniView(context, null);
            months[m].setDisplayMonth(m);
            // The tag is the boxed month number that onClick casts back to Integer, so it must
            // stay an Integer.
            months[m].setTag(m);
            months[m].setOnClickListener(this);
            // Width 0 with weight 1 shares each row's width equally among its three months.
            row.addView(months[m], new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        // The starting year is whatever the first month view reports, applied to all twelve so
        // they agree.
        setYear(months[0].getDisplayYear());
    }

    /**
     * The listener later receives this year together with the tapped month.
     */
    public void setYear(int year) {
        this.year = year;
        for (MarketPlusCalendarMiniView month : months) {
            month.setDisplayYear(year);
        }
    }

    public int getYear() {
        return year;
    }

    public void setCalendarYearListener(OnDisplayedMonthChangeListener listener) {
        this.listener = listener;
    }

    public void setSpecialDay(SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> specialDays) {
        for (MarketPlusCalendarMiniView month : months) {
            // Every month receives the same map.
            month.setSpecialDate(specialDays);
        }
    }

    /**
     * Each setDraw method forwards its own fixed flag index, 0 to 12, to all twelve months through
     * setDrawFlag.
     */
    public void setDrawHKHoliday(boolean draw) {
        setDrawFlag(0, draw);
    }

    public void setDrawCNHoliday(boolean draw) {
        setDrawFlag(1, draw);
    }

    public void setDrawUSHoliday(boolean draw) {
        setDrawFlag(2, draw);
    }

    public void setDrawCNEvent(boolean draw) {
        setDrawFlag(3, draw);
    }

    public void setDrawUSEvent(boolean draw) {
        setDrawFlag(4, draw);
    }

    public void setDrawEUEvent(boolean draw) {
        setDrawFlag(5, draw);
    }

    public void setDrawHalfday(boolean draw) {
        setDrawFlag(6, draw);
    }

    public void setDrawIPOStart(boolean draw) {
        setDrawFlag(7, draw);
    }

    public void setDrawIPOEnd(boolean draw) {
        setDrawFlag(8, draw);
    }

    public void setDrawIPOFixed(boolean draw) {
        setDrawFlag(9, draw);
    }

    public void setDrawIPOListing(boolean draw) {
        setDrawFlag(10, draw);
    }

    public void setDrawIPOInProgress(boolean draw) {
        setDrawFlag(11, draw);
    }

    public void setDrawIPOResult(boolean draw) {
        setDrawFlag(12, draw);
    }

    private void setDrawFlag(int index, boolean draw) {
        for (MarketPlusCalendarMiniView month : months) {
            month.setDrawFlag(index, draw);
        }
    }

    /**
     * Refreshes each of the twelve months in turn.
     */
    public void refresh() {
        for (MarketPlusCalendarMiniView month : months) {
            month.refresh();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before a listener is set are dropped. v is always a month cell, since only the
        // cells have this view as click listener.
        if (listener != null) {
            listener.onDisplayedMonthChanged(year, (Integer) v.getTag());
        }
    }
}
