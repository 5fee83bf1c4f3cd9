/*
 * Robolectric tests of today's orders page. In the first, the HSBC order is amended to 800 and
 * then cancelled, and each step is checked twice: once in the request the trading host records,
 * and once in the list rows. In the second, C002 logs in by hand through the login and
 * one-time-password dialogs, and the test checks that the empty order list ends the loading.
 * TradingSession's state is static, so the @After method closes it between tests. The row helpers
 * build rows through the list's adapter and read their text views, so the tests can poll them with
 * runUntil.
 */
package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialog.NumberInputDialog;
import app.order.OrderStatusFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Today's orders. The order in the market (HSBC, 400 at 62) is amended to 800 through
 * the amend dialog and its confirmation, then cancelled; the list shows each change as the
 * trading host took it: the cancelled order leaves the queued orders and shows under inactive.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {

    /**
     * JUnit runs this after each test, whether it passed or failed, so the next test does not
     * start with this test's session.
     */
    @After
    public void logout() {
        TradingSession.close();
    }

    /**
     * Each row is built fresh by the adapter's getView with no recycled view, so it shows the
     * adapter's current data even if the ListView has not laid it out yet.
     */
    private static View row(OrderStatusFragment orders, String code) {
        ListView list = orders.getView().findViewById(R.id.list_view_order_status);
        // A null adapter counts as no rows, so callers polling before the host answers get null
        // instead of an exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView symbol = row.findViewById(R.id.text_view_order_status_symbol);
            // This is a prefix match, and the first matching row wins; with no match the method
            // returns null.
            if (symbol != null && symbol.getText().toString().startsWith(code)) {
                return row;
            }
        }
        return null;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.text_view_order_status_status)).getText().toString();
    }

    private static String quantity(View row) {
        return ((TextView) row.findViewById(R.id.text_view_order_status_quantity)).getText().toString();
    }

    @Test
    public void amendThenCancelAnOrderInTheMarket() throws Exception {
        TradingSession s = new TradingSession();
        OrderStatusFragment orders = s.open(501, OrderStatusFragment.class, "C001", "pass1234");
        assertTrue("the order in the market is listed", StandIns.runUntil(() -> row(orders, "00005") != null));
        // A new order in the market shows "0 / " before its quantity, as the 400 here.
        assertEquals("0 / 400", quantity(row(orders, "00005")));

        TradingSession.click(row(orders, "00005"), R.id.button_order_status_amend);
        DialogFragment amend = s.await("AmendOrderDialog");
        TradingSession.click(amend, R.id.text_view_qty);
        // The amend dialog's quantity field opens the same number pad the order entry page uses.
        DialogFragment pad = s.await(NumberInputDialog.class.getCanonicalName());
        TradingSession.click(pad, R.id.button_code_8);
        TradingSession.click(pad, R.id.button_code_0);
        TradingSession.click(pad, R.id.button_code_0);
        // The pad's search key ends the entry, and the short settle lets the typed 800 reach the
        // amend dialog before it is confirmed.
        TradingSession.click(pad, R.id.button_search);
        StandIns.settle(300);
        TradingSession.click(amend, R.id.button_confirm);
        // The amend is sent only after this second confirmation.
        TradingSession.click(s.await("AmendOrderConfirmDialog"), R.id.button_confirm);
        assertTrue(StandIns.runUntil(() -> TradingSession.received("UpdateOrder") != null));
        assertEquals("800", TradingSession.received("UpdateOrder").get("OrderQty"));
        // The list changes only once the host's answer is back, so it is polled rather than read
        // once.
        assertTrue("the list shows the amended order",
                StandIns.runUntil(() -> row(orders, "00005") != null && quantity(row(orders, "00005")).equals("0 / 800")));

        TradingSession.click(row(orders, "00005"), R.id.button_order_status_cancel);
        // The cancel is confirmed through a dialog with the same AmendOrderConfirmDialog tag.
        TradingSession.click(s.await("AmendOrderConfirmDialog"), R.id.button_confirm);
        assertTrue(StandIns.runUntil(() -> TradingSession.received("CancelOrder") != null));
        // The row vanishes from the default (queued) view, and only the inactive heading shows it
        // again.
        assertTrue("the cancelled order leaves the queued orders", StandIns.runUntil(() -> row(orders, "00005") == null));
        TradingSession.click(orders, R.id.layout_order_status_heading_inactive);
        View cancelled = row(orders, "00005");
        assertEquals("Cancel", status(cancelled));
        assertEquals(View.GONE, cancelled.findViewById(R.id.button_order_status_cancel).getVisibility());
    }

    /** C002 has no orders today: the empty list the host answers ends the loading. */
    @Test
    public void anEmptyOrderListEndsTheLoading() throws Exception {
        TradingSession s = new TradingSession();
        // Opening the page with no session brings up the login dialog; then come the
        // one-time-password dialog and the disclaimer, in that order.
        s.activity.openPage(501);
        DialogFragment login = s.await("UserLoginDialog");
        TradingSession.type(login, R.id.edit_text_username, "C002");
        TradingSession.type(login, R.id.edit_text_password, "pass5678");
        TradingSession.click(login, R.id.button_login);
        DialogFragment otp = s.await("CMS2FALoginDialog");
        TradingSession.type(otp, R.id.edit_text_one_time_password, "246810");
        TradingSession.click(otp, R.id.button_login);
        s.agreeDisclaimer();
        // The getTodayOrder request must carry C002, so a request left from another account does
        // not satisfy the check.
        assertTrue(StandIns.runUntil(() -> s.body() instanceof OrderStatusFragment && TradingSession.received("getTodayOrder") != null
                && "C002".equals(TradingSession.received("getTodayOrder").get("AccountID"))));
        // If the empty answer did not end the loading, the dialog would stay up and this poll
        // would fail.
        assertTrue("the loading ends", StandIns.runUntil(() -> !s.activity.isDialogShowing()));
    }
}
