package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialog.NumberInputDialog;
import app.order.OrderEntryFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Job 33: order entry from a stock's buy button. Price and quantity go in through the number
 * pad; the purchase cost shows with the fees of the brokerage table; a price beyond 24 spreads
 * asks for confirmation, then the cash check and the order confirmation lead to the order the
 * trading host takes.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEntryTest {

    /** The brokerage table the start chain downloads (its host is one of the app's hidden ones). */
    private static final String FEES = "{\"fee\":[{\"exch_code\":\"H\",\"item\":["
            + "{\"id\":\"brokerage\",\"type\":\"a\",\"ratio\":\"0.0025\",\"min\":\"100\",\"dp\":2,\"round\":0},"
            + "{\"id\":\"stamp_duty\",\"type\":\"a\",\"ratio\":\"0.001\",\"dp\":0,\"round\":0}]}]}";

    @After
    public void logout() {
        TradingSession.close();
    }

    private static void pad(TradingSession s, String digits) throws Exception {
        DialogFragment pad = s.await(NumberInputDialog.class.getCanonicalName());
        for (char c : digits.toCharArray()) {
            int id = c == '.' ? R.id.button_dot : pad.getResources().getIdentifier("button_code_" + c, "id", pad.getContext().getPackageName());
            TradingSession.click(pad, id);
        }
        TradingSession.click(pad, R.id.button_search);
        StandIns.settle(300);
    }

    @Test
    public void buyWithFeesSpreadCheckAndConfirmation() throws Exception {
        TradingSession s = new TradingSession();
        MainActivity.launchIntent.putExtra("cms_brokerage", FEES);
        Bundle stock = new Bundle();
        stock.putInt("code", 700);
        stock.putBoolean("is_buy", true);
        stock.putInt("market_position", 0);
        OrderEntryFragment entry = s.open(503, stock, OrderEntryFragment.class, "C001", "pass1234");
        StandIns.settle(2000);

        TradingSession.click(entry, R.id.layout_place_order_order_price);
        pad(s, "330");
        TradingSession.click(entry, R.id.layout_place_order_order_quantity);
        pad(s, "200");
        // 330 x 200 = 66,000, brokerage 0.25% = 165.00 (at least 100), stamp duty 0.1% = 66
        TextView cost = entry.getView().findViewById(R.id.text_view_place_order_purchase_costs);
        assertEquals("66231.00", cost.getText().toString());

        TradingSession.click(entry, R.id.button_place_order_buy);
        DialogFragment spread = s.await("ConfirmDialog");
        TradingSession.click(spread, R.id.button_confirm);
        DialogFragment confirm = s.await("TradingConfirmDialog");
        assertEquals("66231.00", ((TextView) confirm.getView().findViewById(R.id.text_view_net_amount)).getText().toString());
        TradingSession.click(confirm, R.id.button_next);
        assertTrue(StandIns.runUntil(() -> TradingSession.received("PlaceOrder") != null));
        Map<String, String> order = TradingSession.received("PlaceOrder");
        assertEquals("00700", order.get("StockCode"));
        assertEquals("330", order.get("OrderPrice"));
        assertEquals("200", order.get("OrderQty"));
        assertEquals("Buy", order.get("OrderSide"));
        assertNotNull(s.await("SuccessFailDialog"));
    }
}
