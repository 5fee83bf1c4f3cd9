/*
 * Opens LotPriceCalculatorDialog with a quote of last price 12.5 and lot size 500. Shares are the
 * lot count times the lot size, and the amount is shares times the last price. The lot count
 * starts at one and is changed by the plus and minus buttons and by a list popup. It is held
 * between 1 and 30.
 */
package app.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import app.model.MarketStatusIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lot calculator as the quote pages open it: the quote's last price and lot size in, the
 *  shares and amount for the chosen number of lots out. */
@RunWith(RobolectricTestRunner.class)
public class LotPriceCalculatorDialogTest {

    private MainActivity activity;
    private LotPriceCalculatorDialog calculator;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog takes its starting quote from these extras.
        MarketStatusIntent quote = new MarketStatusIntent();
        quote.putExtra("last", 12.5f);
        quote.putExtra("lot_size", 500L);
        quote.putExtra("currency", "HKD");
        calculator = new LotPriceCalculatorDialog();
        calculator.setArgs(quote);
        calculator.show(activity.getSupportFragmentManager(), calculator.getClass().getCanonicalName());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView view(int id) {
        return calculator.getDialog().findViewById(id);
    }

    @Test
    public void sharesAndAmountFollowTheLotsChosen() {
        assertEquals("500", view(R.id.text_view_result_share).getText().toString());
        // One lot gives 500 shares, and 500 × 12.5 gives 6,250.0.
        assertEquals("6,250.0", view(R.id.text_view_result_price).getText().toString());

        view(R.id.view_plus).performClick();
        view(R.id.view_plus).performClick();
        // Two taps on plus make three lots: 1500 shares and 18,750.0.
        assertEquals("1500", view(R.id.text_view_result_share).getText().toString());
        assertEquals("18,750.0", view(R.id.text_view_result_price).getText().toString());

        // the lot count from the list popup
        view(R.id.text_view_lot_size).performClick();
        idle();
        // The popup is a dialog fragment found by its canonical class name once the idle has
        // committed it.
        PopupWindowCenter popup = (PopupWindowCenter) activity.getSupportFragmentManager()
                .findFragmentByTag(PopupWindowCenter.class.getCanonicalName());
        ListView list = popup.getDialog().findViewById(R.id.list_view);
        // The item at position 9 gives ten lots, so 5000 shares and 62,500.0. Choosing an item
        // also dismisses the popup.
        list.performItemClick(list.getChildAt(9), 9, 9);
        idle();
        assertFalse(popup.isAdded());
        assertEquals("5000", view(R.id.text_view_result_share).getText().toString());
        assertEquals("62,500.0", view(R.id.text_view_result_price).getText().toString());
    }

    @Test
    public void lotsStayBetweenOneAndThirty() {
        // Minus at one lot leaves the count at one.
        view(R.id.view_minus).performClick();
        assertEquals("500", view(R.id.text_view_result_share).getText().toString());
        // 35 taps would reach 36 lots, but the count stops at 30. That gives 30 × 500 = 15000
        // shares.
        for (int i = 0; i < 35; i++) {
            view(R.id.view_plus).performClick();
        }
        assertEquals("15000", view(R.id.text_view_result_share).getText().toString());
    }
}
