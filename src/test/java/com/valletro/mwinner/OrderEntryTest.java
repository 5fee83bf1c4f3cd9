package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.order.GreyMarketFragment;
import app.order.OrderEntryFragment;
import app.order.OrderStatusFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Order entry (503), the code typed in the stock picker. Price and quantity go in through
 * the number pad; the purchase cost shows with the fees of the brokerage table the start chain
 * fetched from the data host; a price beyond 24 spreads asks for confirmation, then the cash check
 * and the order confirmation lead to the order the trading host takes, which today's orders list.
 * The grey market page (524) adds the fees of the same table.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEntryTest {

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

    /** Types a code into the stock picker of the code field and confirms it. */
    static void code(TradingSession s, OrderEntryFragment entry, String code) throws Exception {
        TradingSession.click(entry, R.id.text_view_input);
        DialogFragment picker = s.await(StockInputDialogFragment.class.getCanonicalName());
        EditText input = picker.getDialog().findViewById(R.id.edit_text_input_code);
        input.setText(code);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StandIns.settle(1000);
    }

    /** Types price 55.5 and quantity 1,200 through the number pad; the purchase cost shown. */
    private static String cost(TradingSession s, androidx.fragment.app.Fragment page) throws Exception {
        TradingSession.click(page, R.id.layout_place_order_order_price);
        pad(s, "55.5");
        TradingSession.click(page, R.id.layout_place_order_order_quantity);
        pad(s, "1200");
        return ((TextView) page.getView().findViewById(R.id.text_view_place_order_purchase_costs)).getText().toString();
    }

    /** Whether a row of today's orders shows HSBC with the quantity. */
    private static boolean listed(TradingSession s, String quantity) {
        ListView list = s.body().getView() == null ? null : s.body().getView().findViewById(R.id.list_view_order_status);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView symbol = row.findViewById(R.id.text_view_order_status_symbol);
            if (symbol != null && symbol.getText().toString().startsWith("00005")
                    && ((TextView) row.findViewById(R.id.text_view_order_status_quantity)).getText().toString().equals(quantity)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void buyWithFeesSpreadCheckAndConfirmation() throws Exception {
        TradingSession s = new TradingSession();
        OrderEntryFragment entry = s.open(503, OrderEntryFragment.class, "C001", "pass1234");
        // a stock the trading host does not quote (CCB) leaves the quantity empty: the code's own
        // message
        code(s, entry, "939");
        TradingSession.click(entry, R.id.layout_place_order_buy);
        TradingSession.click(entry, R.id.layout_place_order_order_price);
        pad(s, "55");
        TradingSession.click(entry, R.id.button_place_order_buy);
        DialogFragment empty = s.await("SuccessFailDialog");
        assertEquals(entry.getString(R.string.cms_place_order_error_qty_is_not_inputted),
                ((TextView) empty.getView().findViewById(R.id.text_view_message)).getText().toString());
        TradingSession.click(empty, R.id.button_close);

        code(s, entry, "700");
        code(s, entry, "5");
        // the data host's fee table (FEE records) on 55.5 x 1,200 = 66,600: brokerage 0.25% = 166.50
        // (at least 100), stamp duty 0.1% = 67 (rounded up), levy 1.80, trading fee 3.76,
        // settlement 2 (its least), FRC levy 0.10
        assertEquals("66841.16", cost(s, entry));

        TradingSession.click(entry, R.id.button_place_order_buy);
        DialogFragment spread = s.await("ConfirmDialog");
        TradingSession.click(spread, R.id.button_confirm);
        DialogFragment confirm = s.await("TradingConfirmDialog");
        assertEquals("66841.16", ((TextView) confirm.getView().findViewById(R.id.text_view_net_amount)).getText().toString());
        TradingSession.click(confirm, R.id.button_next);
        assertTrue(StandIns.runUntil(() -> TradingSession.received("PlaceOrder") != null));
        Map<String, String> order = TradingSession.received("PlaceOrder");
        assertEquals("00005", order.get("StockCode"));
        assertEquals("55.5", order.get("OrderPrice"));
        assertEquals("1200", order.get("OrderQty"));
        assertEquals("Buy", order.get("OrderSide"));
        assertNotNull(s.await("SuccessFailDialog"));

        // today's orders (501) list it
        s.activity.openPage(501);
        assertTrue("the order is listed", StandIns.runUntil(() -> s.body() instanceof OrderStatusFragment && listed(s, "0 / 1200")));
    }

    /** A quantity the + button shows as "1,600" goes to the order check and the order as 1600. */
    @Test
    public void sellOfAQuantityRaisedByThePlusButton() throws Exception {
        TradingSession s = new TradingSession();
        OrderEntryFragment entry = s.open(503, OrderEntryFragment.class, "C001", "pass1234");
        code(s, entry, "5");
        TradingSession.click(entry, R.id.layout_place_order_sell);
        // one lot of HSBC (400) from the quote, raised by three lots
        for (int i = 0; i < 3; i++) {
            TradingSession.click(entry, R.id.image_view_place_order_order_quantity_add);
        }
        assertEquals("1,600", ((TextView) entry.getView().findViewById(R.id.text_view_place_order_order_quantity)).getText().toString());
        TradingSession.click(entry, R.id.button_place_order_sell);
        DialogFragment confirm = s.await("TradingConfirmDialog");
        assertEquals("1600", TradingSession.received("preCheckOrder").get("OrderQty"));
        TradingSession.click(confirm, R.id.button_next);
        assertTrue(StandIns.runUntil(() -> TradingSession.received("PlaceOrder") != null
                && "Sell".equals(TradingSession.received("PlaceOrder").get("OrderSide"))));
        assertEquals("1600", TradingSession.received("PlaceOrder").get("OrderQty"));
    }

    @Test
    public void greyMarketFeesFromTheSameTable() throws Exception {
        TradingSession s = new TradingSession();
        GreyMarketFragment grey = s.open(524, GreyMarketFragment.class, "C001", "pass1234");
        StandIns.settle(1000);
        TradingSession.click(grey, R.id.layout_place_order_buy);
        assertEquals("66841.16", cost(s, grey));
    }
}
