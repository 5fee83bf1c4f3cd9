/*
 * Sends list and search requests through DataHostRun.send to the local DataHost and reads their
 * header and body extras. The last test skips the network by handing a reply straight to the task
 * from TaskTable.create.
 */
package app.download;

import static app.download.DataHostRun.request;
import static app.download.DataHostRun.send;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.model.PairedFlagIntent;
import app.model.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Market lists and the stock search, through the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class ListTasksTest {

    @Test
    public void adrListCarriesPricesInBothCurrencies() throws Exception {
        Response r = send(request(20, "language", 0));
        assertEquals(0, r.getIntExtra("status", -1));
        // The header carries the exchange rate that turns each ADR's USD price into HKD.
        assertEquals(7.812f, r.<Intent>getParcelableExtra("header").getFloatExtra("exchange_rate", 0), 1e-4);
        ArrayList<Intent> body = r.getParcelableArrayListExtra("body");
        Intent hsbc = body.get(1);
        assertEquals(5, hsbc.getIntExtra("h_symbol", 0));
        // Worked through: 39.20 × 7.812 = 306.2304 HKD per ADR, and 306.2304 / 5 = 61.246 per
        // share.
        assertEquals("HSBC", hsbc.getStringExtra("adr_symbol"));
        // one ADR is five shares: 39.20 USD x 7.812 / 5
        assertEquals(61.246f, hsbc.getFloatExtra("adr_last_HKD", 0), 1e-3);
    }

    @Test
    public void searchFindsWhatWasTyped() throws Exception {
        // Language 2 with a Chinese keyword finds code 5. Further down, a keyword that matches
        // nothing gives status 6 rather than an empty list with status 0.
        Response r = send(request(108, "language", 2, "keyword", "滙豐", "market_id", 1));
        ArrayList<Intent> body = r.getParcelableArrayListExtra("body");
        assertEquals(1, body.size());
        assertEquals(5, body.get(0).getIntExtra("code", 0));
        assertEquals("HK", body.get(0).getStringExtra("exchange"));

        assertEquals(6, send(request(108, "language", 0, "keyword", "ZZZ", "market_id", 1)).getIntExtra("status", -1));
    }

    @Test
    public void searchReplyWithNoStockListIsAFailure() {
        PairedFlagIntent search = request(108, "language", 0, "keyword", "HSBC", "market_id", 1);
        // "{}" is valid JSON with no stock list in it, and the task turns that into status 5.
        Response r = TaskTable.create(RuntimeEnvironment.getApplication(), search, null).process(search, "{}");
        assertEquals(5, r.getIntExtra("status", -1));
    }
}
