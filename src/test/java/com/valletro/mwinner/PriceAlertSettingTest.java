package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valletro.cms.R;

import app.dialog.StockInputDialogFragment;
import app.dialog2.NumberInputDialog;
import app.dialog2.PriceAlertSettingDialog;
import app.download.DataHostRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The price alert dialog as showTempPriceAlert opens it to add an alert: the stock picked on the
 *  stock picker, the trigger prices typed on the number pad, checked against the price steps of
 *  the data host stand-in, and the rows handed to the confirm listener. */
@RunWith(RobolectricTestRunner.class)
public class PriceAlertSettingTest {

    private MainActivity activity;
    private PriceAlertSettingDialog dialog;
    /**
     * This stays null until the dialog calls the listener; each test gets a new instance, so it
     * starts null.
     */
    private Object[] confirmed;

    @Before
    public void setUp() throws Exception {
        DataHostRun.host();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the settings MainActivity.onCreate loads (that code lies in its piece MainActivity.9.java, which is not compiled)
        MainActivity.appSettings = AppSettingsStore.loadAppSettings(activity);
        dialog = new PriceAlertSettingDialog();
        dialog.setConfirmListener((mode, code, enable1, type1, cond1, price1, enable2, type2, cond2, price2) ->
                confirmed = new Object[] {mode, code, enable1, type1, cond1, price1, enable2, type2, cond2, price2});
        dialog.setDialogMode(0);
        dialog.setAlertExtras(null);
        dialog.show(activity.getSupportFragmentManager(), PriceAlertSettingDialog.class.getCanonicalName());
        // Idling runs the show transaction, so getDialog() is non-null for the helpers.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so posted
     * answers reach the views. A condition that never holds fails the final assert.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private TextView view(int id) {
        return dialog.getDialog().findViewById(id);
    }

    private DialogFragment opened(Class<?> type) {
        // Gives null when no dialog with that tag is shown, and the callers then throw.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getCanonicalName());
    }

    private void pickStock(String code) throws InterruptedException {
        view(R.id.text_view_symbol_input).performClick();
        idle();
        EditText input = opened(StockInputDialogFragment.class).getDialog().findViewById(R.id.edit_text_input_code);
        input.setText(code);
        // The Enter key submits the code in the picker as a user's keyboard would.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private void typePrice(int field, String price) {
        view(field).performClick();
        idle();
        DialogFragment pad = opened(NumberInputDialog.class);
        for (char c : price.toCharArray()) {
            int key = c == '.' ? R.id.button_dot
                    : activity.getResources().getIdentifier("button_code_" + c, "id", activity.getPackageName());
            pad.getDialog().findViewById(key).performClick();
        }
        // The search key ends the entry and hands the value back to the field that opened the pad.
        pad.getDialog().findViewById(R.id.button_search).performClick();
        idle();
    }

    @Test
    public void alertForAPickedStockAndTypedPriceGoesToTheListener() throws Exception {
        pickStock("700");
        // The picked code shows padded to five digits.
        assertEquals("00700", view(R.id.text_view_symbol_input).getText().toString());
        waitFor(() -> view(R.id.text_view_stock_name).getText().toString().equals("TENCENT"));

        typePrice(R.id.text_view_trigger_price_input_1, "400");
        assertEquals("400", view(R.id.text_view_trigger_price_input_1).getText().toString());
        // the price steps load from the stand-in; until then the dialog cannot check the prices
        waitFor(() -> {
            // Confirm is clicked on every round, since clicks made before the price steps load do
            // not reach the listener.
            view(R.id.button_popup_confirm).performClick();
            return confirmed != null;
        });

        // The listener's first six arguments are mode 0, the code as the int 700, the first row
        // on, its one-off type, its greater-than condition and the price as typed.
        assertEquals(List.of(0, 700, true, activity.getString(R.string.price_alert_one_off),
                activity.getString(R.string.price_alert_greater_short), "400"),
                List.of(confirmed).subList(0, 6));
        // With no second row, its price comes as an empty string.
        assertEquals("", confirmed[9]);
    }

    @Test
    public void secondAlertWithinThreePriceStepsOfTheFirstIsRefused() throws Exception {
        pickStock("700");
        typePrice(R.id.text_view_trigger_price_input_1, "400");

        // the second row opens opposite the first, three steps (0.2 at 400) away, once the price
        // steps are in
        waitFor(() -> {
            // Add alert is clicked on every round until the second row gets its default price,
            // which needs the price steps.
            dialog.getDialog().findViewById(R.id.layout_add_alert).performClick();
            return !view(R.id.text_view_trigger_price_input_2).getText().toString().isEmpty();
        });
        assertEquals(activity.getString(R.string.price_alert_less_short),
                view(R.id.text_view_alert_condition_2).getText().toString());
        // The default is 400 − 3 × 0.2 = 399.4, shown with two decimals.
        assertEquals("399.40", view(R.id.text_view_trigger_price_input_2).getText().toString());

        // 399.8 is one step (0.2) from 400, inside three steps, so confirm is refused and
        // confirmed stays null.
        typePrice(R.id.text_view_trigger_price_input_2, "399.8");
        view(R.id.button_popup_confirm).performClick();
        idle();
        assertNull(confirmed);

        // 399.4 is exactly three steps away, so it is taken and passed on as typed, "399.4", not
        // "399.40".
        typePrice(R.id.text_view_trigger_price_input_2, "399.4");
        view(R.id.button_popup_confirm).performClick();
        idle();
        assertEquals("399.4", confirmed[9]);
    }
}
