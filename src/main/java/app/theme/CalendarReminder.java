package app.theme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.valletro.mwinner.Util;

/**
 * Puts a calendar event (a holiday, economic data release or IPO date the user tapped) into the
 * device calendar: it opens the calendar app's "new event" screen filled with the event, where
 * the user confirms it.
 */
public final class CalendarReminder {

    private CalendarReminder() {
    }

    public static void scheduleReminder(long begin, long end, String title, String description,
            boolean allDay, Context context) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no calendar app on the device
            Util.logException(e);
        }
    }
}
