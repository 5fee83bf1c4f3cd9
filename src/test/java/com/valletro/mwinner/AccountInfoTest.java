package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.order.AccountInfoFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 35: the account information page (505) loads rates, the account summary and the cash of
 * each currency from the trading host and shows the totals of all currencies in HKD.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

    @After
    public void logout() {
        TradingSession.close();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void accountInfoShowsTheBalancesTheHostHolds() throws Exception {
        TradingSession s = new TradingSession();
        AccountInfoFragment info = s.open(505, AccountInfoFragment.class, "C001", "pass1234");
        assertTrue(StandIns.runUntil(() -> !s.activity.isDialogShowing() && !text(info.getView(), R.id.text_view_ledger_balance_value).isEmpty()));
        // HKD 100,000, CNY 20,000 at 1.08 and USD 5,000 at 7.8; buy orders in the market hold cash
        assertEquals("160,600.00", text(info.getView(), R.id.text_view_ledger_balance_value));
        double onHold = Double.parseDouble(text(info.getView(), R.id.text_view_cash_on_hold_value).replace(",", ""));
        assertEquals(160600 - onHold, Double.parseDouble(text(info.getView(), R.id.text_view_purchasing_power_value).replace(",", "")), 0.001);
    }
}
