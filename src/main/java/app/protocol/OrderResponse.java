/*
 * Reads one order-history row by fixed column position: text fields as strings, quantities and
 * prices as doubles, and the side as its first character.
 */
package app.protocol;

import q2.BaseResponse;

/** The order history (function 525), one row an order. */
public class OrderResponse extends BaseResponse {
    public String getOrderNumber() { return get(0); }
    public String getStockCode() { return get(1); }
    public String getMarket() { return get(2); }
    public String getStockName() { return get(3); }
    /**
     * An empty side column gives a space instead of failing on charAt(0).
     */
    public char getSide() { return get(4).isEmpty() ? ' ' : get(4).charAt(0); }
    public double getQuantity() { return getDouble(5); }
    public double getFilledQuantity() { return getDouble(6); }
    public String getStatus() { return get(7); }
    public double getPrice() { return getDouble(8); }
    public String getOrderTime() { return get(9); }
    public double getAveragePrice() { return getDouble(10); }
}
