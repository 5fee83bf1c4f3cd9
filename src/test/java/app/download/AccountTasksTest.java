/*
 * Drives account requests through DataHostRun.send, which routes each one through DataManager to
 * the local DataHost, and checks the parsed Response extras. Within a test the steps run in order,
 * because later requests reuse earlier answers, such as the portfolio id returned by request 208.
 * The last test does not use the network: it hands a hand-written reply to the task from
 * TaskTable.create.
 */
package app.download;

import static app.download.DataHostRun.request;
import static app.download.DataHostRun.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import app.model.PairedFlagIntent;
import app.model.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Member login, Portfolio Anywhere, alert settings and the start chain, through the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {

    @Test
    public void loginGrantsNoPaidAccessAndRefusesAWrongPassword() throws Exception {
        // The password goes out as the MD5 hex of the plain text. The wrong password "x" further
        // down is sent raw and gets status 11.
        Response r = send(request(4, "language", 0, "user_id", "demo", "password",
                com.valletro.mwinner.Util.md5Hex("demo123")));
        assertEquals(0, r.getIntExtra("status", -1));
        @SuppressWarnings("unchecked")
        Intent account = ((ArrayList<Intent>) r.getSerializableExtra("body")).get(0);
        assertEquals("M1001", account.getStringExtra("member_id"));
        // Defaults opposite to the expected values make a missing extra fail the check. With true
        // as the default for is_price_alert_paid, the check fails whether the extra is absent or
        // true.
        assertEquals(0, account.getIntExtra("access_level", -1));
        assertFalse(account.getBooleanExtra("is_price_alert_paid", true));

        assertEquals(11, send(request(4, "language", 0, "user_id", "demo", "password", "x")).getIntExtra("status", -1));
    }

    @Test
    public void portfolioHoldingShowsItsProfitAtTodaysPrice() throws Exception {
        // Request 208 answers with the new portfolio's id as a string in body. The next two
        // requests parse it to an int.
        String pid = send(request(208, "type_id", 1, "member_id", "M1001", "portfolio_name", "Mine"))
                .getStringExtra("body");
        send(request(224, "type_id", 4, "member_id", "M1001", "portfolio_id", Integer.parseInt(pid), "code", 700,
                "entry", 300f, "share", 200, "pos", 1));
        Intent details = send(request(236, "type_id", 3, "member_id", "M1001", "language", 0, "portfolio_id",
                Integer.parseInt(pid), "page_no", 1, "page_size", 20, "quality", 2)).getParcelableExtra("body");
        assertEquals("Mine", details.getStringExtra("name"));
        // 200 shares bought at 300, now 380.20
        assertEquals(16040f, details.getFloatExtra("profit", 0), 1e-2);
        @SuppressWarnings("unchecked")
        Intent holding = ((ArrayList<Intent>) details.getSerializableExtra("DETAILS")).get(0);
        assertEquals(700, holding.getIntExtra("symbol", 0));
        // cap is the holding's value at today's price: 200 × 380.20 = 76040. The profit above is
        // that value minus the cost, 200 × 300 = 60000.
        assertEquals(76040f, holding.getFloatExtra("cap", 0), 1e-2);
    }

    @Test
    public void alertSettingsSetAreReadBack() throws Exception {
        // Settings are written with request 148 for device D9 and read back with request 144. The
        // read side names the breaking-news flag breaking_news_alert, not breaking_news as it was
        // sent.
        send(request(148, "language", 0, "device_id", "D9", "device_token", "T", "app_version", "1.0",
                "dividend_alert", "1", "ipo_start_alert", "0", "ipo_announce_alert", "1", "ipo_listing_alert", "0",
                "hkex_event", "1", "breaking_news", "0"));
        Intent settings = send(request(144, "device_id", "D9")).getParcelableExtra("body");
        assertEquals("1", settings.getStringExtra("dividend_alert"));
        assertEquals("0", settings.getStringExtra("breaking_news_alert"));
    }

    @Test
    public void startChainReadsTheVersionAndTheServerClock() throws Exception {
        Intent app = send(request(152)).getParcelableExtra("body");
        assertEquals("1.0", app.getStringExtra("version_number"));
        assertEquals(30, app.getIntExtra("banner_update_interval", 0));
        String time = send(request(256)).getStringExtra("body");
        // The clock reply is text with fields split on '|'. Its first field is Unix seconds,
        // accepted within 60 s of this machine's clock.
        long seconds = Long.parseLong(time.split("\\|")[0]);
        assertEquals(System.currentTimeMillis() / 1000, seconds, 60);
    }

    @Test
    public void loginReplyWithoutItsAccessFieldsIsAFailure() {
        PairedFlagIntent login = request(4, "language", 0, "user_id", "demo", "password", "x");
        // process parses the given XML directly, with no network. An Account element holding only
        // MID yields status 5.
        Response r = TaskTable.create(RuntimeEnvironment.getApplication(), login, null)
                .process(login, "<Login><Account><MID>M1001</MID></Account></Login>");
        assertEquals(5, r.getIntExtra("status", -1));
    }
}
