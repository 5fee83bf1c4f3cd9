package app.model;

import android.content.Intent;

import com.valletro.mwinner.AppUrls;

import app.model3.DataRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * An Intent describing a dated event: its date, type code and name.
 */
public class EventIntent extends Intent {

    /**
     * A SimpleDateFormat is not thread-safe: this one is for the main thread; getEventDate, which
     * the calendar load calls in the background too, parses with its own.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    public static final int EVENT_CODES[][] = new int[][]{
            {-3},
            {-2},
            {0},
            {1},
            {66970},
            {247162},
            {250000, -4},
            {-5},
            {-6},
            {-7},
            {-8},
            {-9},
            {-10},
    };

    /**
     * @param date event date, format is yyyyMMdd
     * @param code event code
     * @param event event name
     */
    public EventIntent(String date, int code, String event) {
        putExtra("event_date", date);
        putExtra("event_type", code);
        putExtra("event_name", event);
    }

    /**
     * @return the Calendar instance represents this event date
     */
    public Calendar getEventDate() {
        // If parsing fails, the calendar keeps the current date and time.
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat(DATE_FORMAT.toPattern()).parse(getStringExtra("event_date")));
        } catch (ParseException e) {
            // do nothing
        }
        return cal;
    }

    /**
     * @return true if the event type is one of the special codes -10 to -5, otherwise false
     */
    public boolean isSpecialEvent() {
        int code = getIntExtra("event_type", Integer.MIN_VALUE);
        // A missing type reads as Integer.MIN_VALUE, which matches none of these codes.
        return code == -5 || code == -6 || code == -8 || code == -7
                || code == -9 || code == -10;
    }

    public EventIntent(DataRecord record, int entityId, int preferedTypeIndex) {
        // Concatenating with an empty string turns the time value into the date text. A preferred
        // index of -1 means the record's own type is used.
        this("" + record.getLong(60000),
                preferedTypeIndex == -1 ? record.getInt(30000) : preferedTypeIndex,
                record.getString(AppUrls.marketOrder[entityId]));
    }
}
