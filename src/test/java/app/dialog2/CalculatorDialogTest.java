/*
 * Opens CalculatorDialog on MainActivity with a price of 10 and two fee rates as arguments. Each
 * field is filled through the NumberInputDialog its click opens. After Calculate, the amounts,
 * fees, interest and total are checked as formatted strings. The second test turns interest off
 * and checks that the interest fields no longer open a pad and add nothing to the total.
 */
package app.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The IPO cost calculator as the IPO list opens it: the price and fee rates come in the
 *  arguments, the figures are typed on MainActivity's number pad. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorDialogTest {

    private MainActivity activity;
    private CalculatorDialog calculator;

    /**
     * Each step that shows or dismisses a dialog fragment is followed by an idle of the main
     * looper, so the fragment transaction has run before its views are looked up.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle bundle = new Bundle();
        // The price and fee rates are read from these argument keys. The rates are in percent, for
        // example 0.0027 % of 20000 is 0.54.
        bundle.putFloat("price", 10f);
        bundle.putFloat("sfc_transaction_levy", 0.0027f);
        bundle.putFloat("ex_trade_fee", 0.005f);
        calculator = new CalculatorDialog();
        calculator.setArguments(bundle);
        calculator.show(activity.getSupportFragmentManager(), CalculatorDialog.class.getCanonicalName());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView view(int id) {
        return calculator.getDialog().findViewById(id);
    }

    /** Taps the field, which opens the number pad on it, and types the digits. */
    private void type(int field, String digits) {
        view(field).performClick();
        idle();
        NumberInputDialog pad = (NumberInputDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(NumberInputDialog.class.getCanonicalName());
        for (char c : digits.toCharArray()) {
            // A dot maps to button_dot, and each digit maps to the button_code_N id looked up by
            // name. The digits string may therefore hold only digits and dots.
            int key = c == '.' ? R.id.button_dot
                    : activity.getResources().getIdentifier("button_code_" + c, "id", activity.getPackageName());
            pad.getDialog().findViewById(key).performClick();
        }
        // button_search confirms the pad, which writes the value into the field. The idle then
        // lets the pad's dismissal run.
        pad.getDialog().findViewById(R.id.button_search).performClick();
        idle();
    }

    @Test
    public void costOfAnApplicationWithFeesAndFinancingInterest() {
        type(R.id.text_view_quantity, "2000");
        type(R.id.text_view_interest, "5");
        type(R.id.text_view_no_of_days, "7");
        type(R.id.text_view_deposit, "10");
        assertEquals("2000", view(R.id.text_view_quantity).getText().toString());

        view(R.id.button_calculate).performClick();

        // 2000 shares at 10 gives 20,000. Brokerage is 1 % of that, 200.00.
        assertEquals("20,000", view(R.id.text_view_application_amount).getText().toString());
        assertEquals("200.00", view(R.id.text_view_brokerage_fee).getText().toString());
        assertEquals("0.54", view(R.id.text_view_sfc_transaction_levy).getText().toString());
        assertEquals("1.00", view(R.id.text_view_exchange_trading_fee).getText().toString());
        // 7 / 365 of 5% on 90% of (20000 + 201.54)
        assertEquals("17.43", view(R.id.text_view_interest_amount).getText().toString());
        // 20000 + 200 + 0.54 + 1.00 + 17.43 gives 20,218.97.
        assertEquals("20,218.97", view(R.id.text_view_total).getText().toString());
    }

    @Test
    public void interestOffLeavesInterestOutButKeepsTheFees() {
        type(R.id.text_view_quantity, "500");
        // Clicking this button turns interest off. The following click on the interest field must
        // then open no pad.
        view(R.id.button_enable_interest).performClick();
        view(R.id.text_view_interest).performClick();
        idle();
        // with interest off, the interest fields open no pad
        assertNull(activity.getSupportFragmentManager()
                .findFragmentByTag(NumberInputDialog.class.getCanonicalName()));

        view(R.id.button_calculate).performClick();
        // 500 shares at 10 gives 5000, and 1 % brokerage gives 50.00.
        assertEquals("50.00", view(R.id.text_view_brokerage_fee).getText().toString());
        // 0.0027 % of 5000 is 0.135, which is shown rounded to 0.14.
        assertEquals("0.14", view(R.id.text_view_sfc_transaction_levy).getText().toString());
        assertEquals("0.25", view(R.id.text_view_exchange_trading_fee).getText().toString());
        assertEquals("0.00", view(R.id.text_view_interest_amount).getText().toString());
        // 5000 + 50.00 + 0.14 + 0.25 gives 5,050.39, with no interest added.
        assertEquals("5,050.39", view(R.id.text_view_total).getText().toString());
    }
}
