/*
 * Checks the shared parsing helpers. Volumes may have an "M" suffix or thousands separators. Zero
 * or "-" give NaN from the float helpers, and empty input gives Long.MIN_VALUE from the long
 * helper. Big5 text arrives byte by byte in a Latin-1 string and is decoded back. The day
 * difference is taken between dates written with and without slashes.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;

/** The parsing helpers the download tasks share. */
public class NetUtilTest {

    @Test
    public void numbersReadAsTheServersWriteThem() {
        // A tolerance of 1 allows for float rounding of 1.5 million.
        assertEquals(1.5e6f, NetUtil.parseVolume("1.5M"), 1);
        assertEquals(12345f, NetUtil.parseVolume("12,345"), 0);
        assertTrue(Float.isNaN(NetUtil.parseFloatNonZero("0")));
        assertTrue(Float.isNaN(NetUtil.parseFloatOrNaN("-")));
        assertEquals(Long.MIN_VALUE, NetUtil.parseLongOrMin(""));
    }

    @Test
    public void namesSentInBig5AreDecodedFieldByField() {
        // Reading Big5 bytes as ISO-8859-1 keeps one char per byte, which is the form decodeBig5
        // turns back into the original text.
        String raw = new String("騰訊".getBytes(Charset.forName("Big5")), StandardCharsets.ISO_8859_1);
        assertEquals("騰訊", NetUtil.decodeBig5(raw));
        assertEquals("騰訊", NetUtil.decodeUtf8("騰訊"));
    }

    @Test
    public void daysBetweenCountsCalendarDays() {
        Calendar expiry = NetUtil.parseDate("20240131");
        Calendar today = NetUtil.parseDate("2024/01/29");
        // The expiry comes first: 31 minus 29 gives 2.
        assertEquals(2, NetUtil.daysBetween(expiry, today));
    }
}
