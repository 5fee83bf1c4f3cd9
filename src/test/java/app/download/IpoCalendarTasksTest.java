/*
 * Sends IPO, calendar and dividend requests through DataHostRun.send to the local DataHost and
 * checks the parsed lists and paging flags in each Response.
 */
package app.download;

import static app.download.DataHostRun.request;
import static app.download.DataHostRun.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.model.EventIntent;
import app.model.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

/** IPO lists, the calendar and dividend history, through the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class IpoCalendarTasksTest {

    @Test
    public void listedIposCarryTheirPerformance() throws Exception {
        Response r = send(request(128, "language", 0));
        ArrayList<Intent> body = r.getParcelableArrayListExtra("body");
        assertEquals(2, body.size());
        // acc_per_change is the percent gain since issue: (9.80 − 8.50) / 8.50 × 100 ≈ 15.294.
        Intent demo = body.get(0);
        assertEquals(9997, demo.getIntExtra("code", 0));
        // 9.80 now against 8.50 at issue
        assertEquals(15.294f, demo.getFloatExtra("acc_per_change", 0), 1e-3);
    }

    @Test
    public void calendarMonthHoldsItsDaysWithoutTrading() throws Exception {
        // month counts from 0, as Calendar's does
        Response r = send(request(264, "language", 0, "year", 2024, "month", 0));
        // The body is a list of EventIntent, each carrying its day as a Calendar. Month 0 holds
        // one event and month 1 none, so an empty month gives an empty list rather than a failure
        // status.
        ArrayList<EventIntent> days = r.getParcelableArrayListExtra("body");
        assertEquals(1, days.size());
        Calendar day = days.get(0).getEventDate();
        assertEquals(26, day.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, send(request(264, "language", 0, "year", 2024, "month", 1))
                .getParcelableArrayListExtra("body").size());
    }

    @Test
    public void dividendHistoryComesPageByPage() throws Exception {
        // With page_size 1, each page holds one dividend record. last_data is false on page 1
        // because more records follow, and true on page 2, which holds the final record. Each
        // default is the opposite of the expected value, so a missing extra fails the check.
        Response first = send(request(36, "language", 0, "code", 939, "page_no", 1, "page_size", 1));
        assertEquals(1, first.getParcelableArrayListExtra("body").size());
        assertFalse(first.getBooleanExtra("last_data", true));
        Response second = send(request(36, "language", 0, "code", 939, "page_no", 2, "page_size", 1));
        assertEquals("Final", second.<Intent>getParcelableArrayListExtra("body").get(0).getStringExtra("type"));
        assertTrue(second.getBooleanExtra("last_data", false));
    }
}
