package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.fragment.CalendarEventFragment;
import app.model.EventIntent;

import com.valletro.cms.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Rows of the calendar event lists: the event's date, its name and the label of its type (the
 * row of EventIntent.EVENT_CODES its code is in). Tapping a row adds a reminder (the screens'
 * own click handling).
 */
public class EventListAdapter extends ArrayAdapter<EventIntent> {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public EventListAdapter(Context context, List<EventIntent> events) {
        super(context, R.layout.list_item_calendar_event, events);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_calendar_event, parent, false);
        EventIntent event = getItem(position);
        String date = event.getStringExtra("event_date");
        try {
            date = dateFormat.format(EventIntent.DATE_FORMAT.parse(date));
        } catch (ParseException | NullPointerException e) {
            // shown as it came
        }
        ((TextView) row.findViewById(R.id.text_view_date)).setText(date);
        ((TextView) row.findViewById(R.id.text_view_name)).setText(event.getStringExtra("event_name"));
        String type = "";
        int code = event.getIntExtra("event_type", Integer.MIN_VALUE);
        for (int i = 0; i < EventIntent.EVENT_CODES.length; i++) {
            for (int c : EventIntent.EVENT_CODES[i]) {
                if (c == code) {
                    type = getContext().getString(CalendarEventFragment.eventTypeLabelIds[i]);
                }
            }
        }
        ((TextView) row.findViewById(R.id.text_view_type)).setText(type);
        return row;
    }
}
