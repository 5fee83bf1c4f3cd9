/*
 * Checks how PairedFlagIntent packs its high and low parts into one flags value, and that equality
 * depends on both parts.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The request id rule: a request's flags carry the service (high part) and its variant (low part). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PairedFlagIntentTest {

    @Test
    public void highAndLowPartsAreKeptApartAndReplacedSeparately() {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setParts(256, 3);
        assertEquals(256, request.getHighPart());
        assertEquals(3, request.getLowPart());

        request.setHighPart(4);
        // The expected flags fit high × 10 + low. After the high part changes, 4 × 10 + 3 = 43;
        // after the low part changes, 4 × 10 + 1 = 41.
        assertEquals(43, request.getFlags());
        request.setLowPart(1);
        assertEquals(41, request.getFlags());

        PairedFlagIntent same = new PairedFlagIntent();
        same.setAction("quote");
        request.setAction("quote");
        same.setParts(4, 1);
        // With the same action and parts 4 and 1, the two intents are equal. Changing only the low
        // part makes them differ.
        assertEquals(request, same);
        same.setLowPart(2);
        assertNotEquals(request, same);
    }
}
