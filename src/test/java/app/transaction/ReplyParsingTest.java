package app.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core2.AppConfig;
import app.http.ApiRequest;
import app.http.PayloadRequest;
import q2.BaseResponse;
import q2.OrderListResponse;

import com.valletro.util.DesCodec;

/** The trading host's replies: "R00|data" parsed into rows, "R01|code|message|detail" into an error. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplyParsingTest {
    private final TransactionTable table = new TransactionTable();

    /** A reply as the host sends it: Blowfish-encrypted with the app's key, in hex. */
    private static String encrypted(String reply) {
        return DesCodec.toText(DesCodec.encrypt(AppConfig.signingSeed.getBytes(), reply.getBytes()));
    }

    private BaseResponse parse(int code, String reply) {
        ApiRequest handler = (ApiRequest) table.getHandler((short) code);
        PayloadRequest request = (PayloadRequest) table.createRequest(null);
        request.put(2, "EN");
        handler.writeBody(table, (short) code, ByteBuffer.allocate(handler.getBodyLength((short) code, request)), request);
        handler.parseResponse(table, (short) code, ByteBuffer.wrap(reply.getBytes()), request);
        return request.getResult();
    }

    @Test
    public void goodReplyIsReadIntoRowsOfTheSelectedColumns() {
        // raw columns: code, market, side, quantity, -, matched, spread, status, trade type, time,
        // price, order type, -, outstanding, name, id
        OrderListResponse orders = (OrderListResponse) parse(504, encrypted(
                "R00|1|00700;HKEX;B;200.00;x;100.00;0;In Market;L;20240105093000;320.2;L;x;100.00;TENCENT;1002"));
        assertFalse(orders.hasError());
        assertEquals(1, orders.getSize());
        assertEquals("1002", orders.getOrderId());
        assertEquals("TENCENT", orders.getDescription());
        assertEquals(200, orders.getQuantity());
        assertEquals(100, orders.getMatchQuantity());
        assertEquals(320.2f, orders.getPrice(), 0.001);
    }

    @Test
    public void errorReplyKeepsCodeAndDetailAndTranslatesKnownCodes() {
        BaseResponse known = parse(504, encrypted("R01|Error.NoRecord|no rows|D1"));
        assertTrue(known.hasError());
        assertEquals("Error.NoRecord", known.getErrorCode());
        assertEquals("No record", known.getErrorMessage());
        assertEquals("D1", known.getErrorDetail());

        assertEquals("server text", parse(507, encrypted("R01|X.unknown|server text|")).getErrorMessage());
        // a login error with no text of its own shows its code
        assertEquals("X.unknown", parse(547, encrypted("R01|X.unknown|server text|")).getErrorMessage());
        // an order error is looked up by the host's return code in the detail
        assertEquals("Insufficient cash balance", parse(501, encrypted("R01|Error.order|3002 no cash|3002")).getErrorMessage());
    }

    @Test
    public void replyWithoutStatusIsInvalid() {
        BaseResponse response = parse(504, "<html>");
        assertTrue(response.hasError());
        assertEquals("Err.InvalidHeader", response.getErrorCode());
    }
}
