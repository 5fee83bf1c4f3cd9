package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog2.NumpadDialog;
import app.fragment.CurrencyConverterFragment;
import app.fragment.HomeFragment;

import com.valletro.cms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The currency converter from home: each currency's value of the amount typed, as the
 * stand-in converted it, or offline from the last rates against the chosen currency.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterTest {

    private MainActivity activity;
    private CurrencyConverterFragment converter;
    private ListView list;

    @Before
    public void open() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container_body) instanceof HomeFragment));
        activity.openPage(93);
        converter = (CurrencyConverterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        list = converter.getView().findViewById(R.id.touch_interceptor_list_view);
        assertTrue(StandIns.runUntil(() -> list.getChildCount() > 2));
    }

    /** The value the row of the position shows. */
    private String value(int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.text_view_integer_part)).getText() + ""
                + ((TextView) row.findViewById(R.id.text_view_decimal_part)).getText();
    }

    /** Taps the row's value and types the keys on the number pad it opens, then OK. */
    private void type(int position, int... keys) throws Exception {
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.layout_data_container).performClick();
        StandIns.settle(100);
        NumpadDialog pad = (NumpadDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(NumpadDialog.class.getCanonicalName());
        for (int key : keys) {
            pad.getDialog().findViewById(key).performClick();
        }
        pad.getDialog().findViewById(R.id.button_confirm).performClick();
        // the list is restored 100 ms after the pad closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private String valueAfter(int position, String expected) throws Exception {
        StandIns.runUntil(() -> expected.equals(value(position)));
        return value(position);
    }

    @Test
    public void convertsTheAmountTyped() throws Exception {
        // 1,000 HKD at the stand-in's 7.812 HKD a US dollar and 1.085 HKD a yuan
        assertEquals("1,000.00", value(0));
        assertEquals("128.01", value(1));
        assertEquals("921.66", value(2));

        type(0, R.id.button_code_5, R.id.button_code_0, R.id.button_code_0);
        assertEquals("64.00", valueAfter(1, "64.00"));
        assertEquals("500.00", value(0));
    }

    @Test
    public void offlineConvertsWithTheLastRatesAgainstTheChosenCurrency() throws Exception {
        // without a network, 10 typed in the US dollar row (which becomes the base currency)
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        type(1, R.id.button_code_1, R.id.button_code_0);
        assertEquals("10.00", value(1));
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("78.12", value(0)); // 10 US dollars in HKD
        assertEquals("72.00", value(2)); // and in yuan: 78.12 / 1.085
    }
}
