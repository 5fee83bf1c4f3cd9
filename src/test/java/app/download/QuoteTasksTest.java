/*
 * Quote tasks are run two ways. Some go through DataHostRun.send to the local DataHost. Others
 * hand a reply straight to the task from TaskTable.create, to check how it parses odd input. The
 * helper usQuoteName wraps a name in a minimal one-stock XML reply so the parsing tests differ
 * only in prolog and name text.
 */
package app.download;

import static app.download.DataHostRun.request;
import static app.download.DataHostRun.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import app.model.PairedFlagIntent;
import app.model.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Quotes: the tasks behind the quote lists and the quote page, through the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class QuoteTasksTest {

    @Test
    public void quoteListLooksUpTheCodesAskedFor() throws Exception {
        // code_list is an ArrayList of Integer codes, which DataHostRun.request stores as a list
        // extra. The test expects the reply in the order asked, so index 1 is code 700.
        Response r = send(request(136, "language", 0, "member_id", "null", "quality", 2, "is_update", false,
                "type_id", 2, "code_list", new ArrayList<>(Arrays.asList(5, 700))));
        assertEquals(0, r.getIntExtra("status", -1));
        @SuppressWarnings("unchecked")
        ArrayList<Intent> body = (ArrayList<Intent>) r.getSerializableExtra("body");
        assertEquals(2, body.size());
        Intent tencent = body.get(1);
        assertEquals(700, tencent.getIntExtra("code", 0));
        assertEquals("TENCENT", tencent.getStringExtra("desp"));
        assertEquals(380.2f, tencent.getFloatExtra("last", 0), 1e-4);
        // change and P/E are the task's own: 380.2 - 375, and 380.2 / 15.2 (EPS)
        assertEquals(5.2f, tencent.getFloatExtra("change", 0), 1e-3);
        assertEquals(25.013f, tencent.getFloatExtra("pe", 0), 1e-3);
        assertEquals(3.4f, tencent.getFloatExtra("dividend", 0), 1e-4);
    }

    @Test
    public void aShareListKeepsAShenzhenCodeNegative() throws Exception {
        // The reply must keep each code's sign. A negative code comes back as -1, not folded to
        // the positive code 1.
        Response r = send(request(316, "language", 0, "member_id", "null", "quality", 2,
                "code_list", new ArrayList<>(Arrays.asList(600000, -1))));
        assertEquals(0, r.getIntExtra("status", -1));
        ArrayList<Intent> body = r.getParcelableArrayListExtra("body");
        assertEquals(2, body.size());
        // 000001.SZ is asked for as -1; code 1 is a Hong Kong stock
        Intent pingAn = body.get(1);
        assertEquals(-1, pingAn.getIntExtra("code", 0));
        assertEquals(11.05f, pingAn.getFloatExtra("last", 0), 1e-4);
    }

    @Test
    public void quotePageReadsTheSnapshotWithItsOrderBook() throws Exception {
        // quality 0 with code 5 asks for one snapshot. body is a serialized list whose single
        // Intent holds both quote and order-book fields.
        Response r = send(request(420, "language", 0, "quality", 0, "code", 5));
        assertEquals(0, r.getIntExtra("status", -1));
        @SuppressWarnings("unchecked")
        Intent hsbc = ((ArrayList<Intent>) r.getSerializableExtra("body")).get(0);
        assertEquals(5, hsbc.getIntExtra("code", 0));
        assertEquals("HK", hsbc.getStringExtra("exchange"));
        assertEquals(61.0f, hsbc.getFloatExtra("last", 0), 1e-4);
        // one step (0.05 at this price) under and over the last price, five levels deep
        assertEquals(60.95f, hsbc.getFloatExtra("bid", 0), 1e-4);
        // Fifth ask is 61.00 + 5 × 0.05 = 61.25, while the best bid is 61.00 − 0.05 = 60.95.
        assertEquals(61.25f, hsbc.getFloatExtra("ask_price_5th", 0), 1e-4);
        assertEquals(60000L, hsbc.getLongExtra("bid_vol_total", 0));
    }

    @Test
    public void usQuoteReadsAnEncodingDeclarationsTextAsGiven() {
        // The prolog declares ISO-8859-1, but the reply reaches the task as a Java String. The
        // accented name must come back exactly as written, not re-decoded byte by byte.
        assertEquals("Société Générale", usQuoteName("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>", "Société Générale"));
    }

    @Test
    public void usQuoteTakesNoExternalEntity() throws Exception {
        // A temp file holds known text. The DOCTYPE declares an external entity pointing at the
        // file's URI, and the name field is &e;. The assertion holds only if the file's text does
        // not end up as the name.
        File file = File.createTempFile("entity", ".txt");
        Files.write(file.toPath(), "file text".getBytes());
        assertNotEquals("file text", usQuoteName("<!DOCTYPE root [<!ENTITY e SYSTEM \"" + file.toURI() + "\">]>", "&e;"));
    }

    /** The name (s4) the US quote task reads from an answer with this prolog, or null when it reads none. */
    private static String usQuoteName(String prolog, String name) {
        // The reply holds s0, s4 and d0 in one stock element, and is parsed without any network.
        // The task reports s4 as desp.
        PairedFlagIntent us = request(52, "language", 0, "us_quote", "AAPL");
        String xml = prolog + "<root><gp><stock><s0>1</s0><s4>" + name + "</s4><d0>2024/05/02 10:00</d0></stock></gp></root>";
        ArrayList<Intent> body = TaskTable.create(RuntimeEnvironment.getApplication(), us, null).process(us, xml)
                .getParcelableArrayListExtra("body");
        // When the task gives no body, for example when the reply cannot be parsed, the helper
        // returns null. null also differs from the file text in the entity test.
        return body == null ? null : body.get(0).getStringExtra("desp");
    }

    @Test
    public void frontIndexReplyThatIsNotJsonIsAFailure() {
        PairedFlagIntent index = request(100, "language", 0);
        // A plain-text reply that is not JSON yields status 5, the same as the other
        // malformed-reply tests.
        Response r = TaskTable.create(RuntimeEnvironment.getApplication(), index, null).process(index, "Server busy");
        assertEquals(5, r.getIntExtra("status", -1));
    }
}
