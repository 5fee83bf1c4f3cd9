package app.sort;

import app.model.EventIntent;

import java.util.Comparator;

/**
 * Orders calendar events by their date (the "event_date" extra, yyyyMMdd, so the text order is
 * the date order). A missing date sorts first. The sort is stable, so events of one day keep
 * the order they were added in.
 */
public class EventDateComparator implements Comparator<EventIntent> {

    @Override
    public int compare(EventIntent a, EventIntent b) {
        String dateA = a.getStringExtra("event_date");
        String dateB = b.getStringExtra("event_date");
        return (dateA == null ? "" : dateA.trim()).compareTo(dateB == null ? "" : dateB.trim());
    }
}
