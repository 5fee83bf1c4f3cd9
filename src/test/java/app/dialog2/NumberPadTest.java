/*
 * Drives three pads that MainActivity opens over a TextView holding "7.5". NumberInputDialog comes
 * from showNumberInputDialog, NumpadDialog from showNumpadDialog, and app.dialog.NumberInputDialog
 * from showTipDialog. Each open is followed by a looper idle so the fragment exists and can be
 * found by its class's canonical name. Keys are clicked on the dialog's views, and any value a
 * listener receives is recorded for the assertions.
 */
package app.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The number pads MainActivity opens over a field: keys typed land in the field, confirm hands
 *  the value on, and leaving without confirm puts the old text back. */
@RunWith(RobolectricTestRunner.class)
public class NumberPadTest {

    private MainActivity activity;
    private TextView target;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one.
     */
    private final List<Float> confirmed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        target = new TextView(activity);
        target.setText("7.5");
    }

    private NumberInputDialog openNumberInput(boolean restrictDecimal) {
        // The last argument switches the price-band decimal cap on or off. The other flags are the
        // same in every call here.
        activity.showNumberInputDialog(target, value -> confirmed.add(value), true, false, "", restrictDecimal);
        shadowOf(Looper.getMainLooper()).idle();
        return (NumberInputDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(NumberInputDialog.class.getCanonicalName());
    }

    private static void press(androidx.fragment.app.DialogFragment dialog, int... keys) {
        for (int key : keys) {
            dialog.getDialog().findViewById(key).performClick();
        }
        // One idle after all the clicks lets a dismissal triggered by confirm or leave take effect
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedPriceGoesIntoTheFieldAndToTheListener() {
        NumberInputDialog dialog = openNumberInput(true);
        // Opening the pad clears the field, and keys then build the new text in it.
        assertEquals("", target.getText().toString());

        press(dialog, R.id.button_code_1, R.id.button_code_2, R.id.button_dot, R.id.button_code_3,
                R.id.button_code_4);
        assertEquals("12.34", target.getText().toString());

        press(dialog, R.id.button_search);
        assertEquals(1, confirmed.size());
        // The listener gets the typed text as a float, compared with no tolerance.
        assertEquals(12.34f, confirmed.get(0), 0f);
        assertFalse(dialog.isAdded());
        assertEquals("12.34", target.getText().toString());
    }

    @Test
    public void decimalsAreCappedByPriceBandAndTheDotIsTakenOnce() {
        NumberInputDialog dialog = openNumberInput(true);
        // below 10: three decimals; a leading dot becomes "0."; a second dot is ignored
        press(dialog, R.id.button_dot, R.id.button_code_1, R.id.button_dot, R.id.button_code_2,
                R.id.button_code_3, R.id.button_code_4);
        // The 4 is dropped because below 10 only three decimals are allowed.
        assertEquals("0.123", target.getText().toString());
        // above 100: one decimal
        press(dialog, R.id.button_delete, R.id.button_delete, R.id.button_delete, R.id.button_delete,
                R.id.button_delete, R.id.button_code_1, R.id.button_code_5, R.id.button_code_0,
                R.id.button_dot, R.id.button_code_5, R.id.button_code_5);
        // Five deletes clear "0.123". With 150 the cap is one decimal, so the second 5 of "150.55"
        // is refused.
        assertEquals("150.5", target.getText().toString());
    }

    @Test
    public void leavingWithoutConfirmPutsTheOldTextBack() {
        NumberInputDialog dialog = openNumberInput(false);
        press(dialog, R.id.button_code_9, R.id.button_code_9);
        assertEquals("99", target.getText().toString());

        // Leaving through this view, rather than confirming, restores "7.5" and calls no listener.
        press(dialog, R.id.layout_stock_search);
        assertEquals("7.5", target.getText().toString());
        assertEquals(0, confirmed.size());
    }

    @Test
    public void numpadTrimsToItsDigitCapAndConfirms() {
        // The last argument, 6, is the digit cap.
        activity.showNumpadDialog(target, new NumpadDialog.NumpadListener() {
            @Override
            public boolean onValueConfirmed(float value) {
                confirmed.add(value);
                return false;
            }

            @Override
            public void onDismiss() {
            }
        }, true, false, "", 6);
        shadowOf(Looper.getMainLooper()).idle();
        NumpadDialog dialog = (NumpadDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(NumpadDialog.class.getCanonicalName());

        press(dialog, R.id.button_code_1, R.id.button_code_2, R.id.button_code_3, R.id.button_code_4,
                R.id.button_code_000);
        assertEquals("123400", target.getText().toString());
        // A seventh digit would exceed the cap, so the field is unchanged.
        press(dialog, R.id.button_code_5);
        assertEquals("123400", target.getText().toString());

        press(dialog, R.id.button_confirm);
        assertEquals(123400f, confirmed.get(0), 0f);
        assertEquals("123400", target.getText().toString());
    }

    @Test
    public void formattingPadWritesTheListenersFormOfANonZeroValue() {
        app.dialog.NumberInputDialog.NumberInputListener twoDecimals = new app.dialog.NumberInputDialog.NumberInputListener() {
            @Override
            public String formatValue(String input) {
                // The US locale keeps the decimal separator a dot whatever the default locale is.
                return String.format(java.util.Locale.US, "%.2f", Double.parseDouble(input));
            }

            @Override
            public boolean onSearch(String input) {
                return false;
            }
        };
        // This pad is a different class from the app.dialog2 pad, so it is found by its own
        // canonical name.
        String tag = app.dialog.NumberInputDialog.class.getCanonicalName();
        activity.showTipDialog(target, twoDecimals, true, false, "", true);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment pad =
                (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // zero is no value: the field keeps what it had
        press(pad, R.id.button_code_0, R.id.button_search);
        assertEquals("7.5", target.getText().toString());

        // The pad is opened and looked up again, so the next keys go to the instance now shown.
        activity.showTipDialog(target, twoDecimals, true, false, "", true);
        shadowOf(Looper.getMainLooper()).idle();
        pad = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        press(pad, R.id.button_code_5, R.id.button_dot, R.id.button_code_5, R.id.button_search);
        // 5.5 passes through formatValue and is written as "5.50".
        assertEquals("5.50", target.getText().toString());
    }
}
