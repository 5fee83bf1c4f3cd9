/*
 * Exercises ApiClient end to end against a TradingHost that is started for each test on a free
 * loopback port and fed from stubs/trading-host.txt. Each call goes through send, which builds a
 * Request from field ids and values, sends it under a function code and blocks until the callback
 * hands back a reply or an exception. login stores the session id, after which send adds the
 * client id and session to every later request. The host also records what it received, which one
 * test checks.
 */
package q2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import api.LoginResponse;
import app.api.BalanceResponse2;
import app.api.OrderStatusResponse;
import app.api.WithdrawalResultResponse;
import app.core2.AbstractRequestCallback;
import tradinghost.TradingHost;

/** The trading jobs through the app's ApiClient, against the trading-host stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TradingJobsTest {
    private TradingHost host;
    private ApiClient client;
    private String session;

    @Before
    public void startHost() throws Exception {
        host = new TradingHost(Paths.get("stubs/trading-host.txt"));
        // start(0) lets the host pick a free port; the value it returns reaches ApiClient through
        // this system property, which is set before the client is created.
        System.setProperty(ApiClient.SERVER_SETTING, host.start(0));
        client = new ApiClient();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Sends fields (id, value, id, value...) under a function code and waits for the reply. */
    private BaseResponse send(int code, Object... fields) throws InterruptedException {
        // Capacity one, because each call expects a single reply; a second onSuccess or
        // handleError would make add throw IllegalStateException.
        final BlockingQueue<Object> replies = new ArrayBlockingQueue<>(1);
        Request request = client.createRequest(new AbstractRequestCallback() {
            @Override
            public void onSuccess(Request request, Object result) {
                replies.add(result);
            }

            @Override
            public void handleError(Request request, Exception exception) {
                replies.add(exception);
            }
        });
        request.put(2, "EN");
        if (session != null) {
            request.put(0, "C001");
            request.put(54, session);
        }
        // fields alternates id and value, so an odd count throws ArrayIndexOutOfBoundsException
        // and a non-Integer id throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) request.put((Integer) fields[i], fields[i + 1]);
        client.send((short) code, request);
        // poll gives null after ten seconds without a reply, and the calling test then fails on
        // that null.
        return (BaseResponse) replies.poll(10, TimeUnit.SECONDS);
    }

    private void login() throws InterruptedException {
        // Sets session as a side effect, so every send after this carries the client id and the
        // session.
        session = ((LoginResponse) send(547, 0, "C001", 1, "pass1234", 31, "device")).getSessionId();
    }

    @Test
    public void loginChecksTheStoredPassword() throws Exception {
        LoginResponse wrong = (LoginResponse) send(547, 0, "C001", 1, "wrong", 31, "device");
        assertTrue(wrong.hasError());
        assertEquals("Error.login.N", wrong.getErrorCode());
        assertEquals("Invalid user ID or password", wrong.getErrorMessage());

        LoginResponse login = (LoginResponse) send(547, 0, "C001", 1, "pass1234", 31, "device");
        assertFalse(login.hasError());
        assertEquals("C001", login.getClientId());
        assertEquals("YYYYY", login.getAa5());
        assertTrue(login.getLoginTime() != null);
        // The host records requests in order: the failed attempt is at index 0, so the successful
        // login is at index 1.
        assertEquals("newLoginAuthen", host.received.get(1).get("command"));
    }

    @Test
    public void placedOrderShowsInTodaysOrdersAmendChangesItCancelEndsIt() throws Exception {
        login();
        // Field 101 carries the price and 102 the quantity, as the later checks on getPrice and
        // getQuantity show.
        Object[] order = {151, "00700", 28, "HK", 3, "HKEx", 150, "Buy", 101, "320", 102, "200", 152, "L", 155, ""};
        String orderNo = ((OrderStatusResponse) send(501, order)).getOrderNo();

        OrderListResponse orders = (OrderListResponse) send(504);
        assertEquals(2, orders.getSize()); // the data file's order in the market, then this one
        orders.moveToRow(1);
        assertEquals(orderNo, orders.getOrderId());
        assertEquals('B', orders.getSide());
        assertEquals(200, orders.getQuantity());

        // Amend names the order by its number in field 100 and moves it to price 321 and quantity
        // 100.
        assertFalse(send(502, 100, orderNo, 151, "00700", 150, "Buy", 101, "321", 102, "100").hasError());
        orders = (OrderListResponse) send(504);
        orders.moveToRow(1);
        assertEquals(100, orders.getQuantity());
        assertEquals(321f, orders.getPrice(), 0.001);

        // Cancel also names the order by number; the listing afterwards still shows it at row 1,
        // with status Cancel.
        WithdrawalResultResponse cancel = (WithdrawalResultResponse) send(503, 100, orderNo, 151, "00700");
        assertTrue(cancel.isAccepted());
        orders = (OrderListResponse) send(504);
        orders.moveToRow(1);
        assertEquals("Cancel", orders.getStatus());
    }

    @Test
    public void aPriceCheckTheHostRefusesShowsItsWholeMessage() throws Exception {
        login();
        // Same fields as a placement, but priced at 400 against the 320 accepted elsewhere; the
        // host's refusal must come through with its whole text, number included.
        BaseResponse refused = send(519, 151, "00700", 28, "HK", 3, "HKEx", 150, "Buy", 101, "400", 102, "200", 152, "L", 155, "");
        assertEquals("8252 Price beyond 24 spreads", refused.getErrorMessage());
    }

    @Test
    public void withdrawalLowersTheBalance() throws Exception {
        login();
        // Withdraws 2500.0 HKD, and the later balance of 97500 means the account held 100000
        // before.
        WithdrawalResultResponse result = (WithdrawalResultResponse) send(535,
                609, "012-345-678901", 610, "W", 611, "T", 612, "HKD", 613, 2500.0, 634, "P", 635, "P");
        assertTrue(result.isAccepted());

        BalanceResponse2 balance = (BalanceResponse2) send(507);
        balance.moveToRow(0);
        assertEquals("HKD", balance.getCurrency());
        assertEquals(97500, balance.getBalance(), 0.001);
    }
}
