/*
 * Reads an order row's columns by position through BaseResponse, as ints for the quantities and a
 * double narrowed to float for the price.
 */
package q2;

/** Today's orders (function 504), one row an order. */
public class OrderListResponse extends BaseResponse {
    public String getOrderId() { return get(0); }
    public String getSymbol() { return get(1); }
    public String getMarketId() { return get(2); }
    public String getDescription() { return get(3); }
    /**
     * An empty side column gives a blank space instead of letting charAt(0) throw.
     */
    public char getSide() { return get(4).isEmpty() ? ' ' : get(4).charAt(0); }
    public int getQuantity() { return getInt(5); }
    public int getMatchQuantity() { return getInt(6); }
    public String getStatus() { return get(7); }
    public float getPrice() { return (float) getDouble(8); }
    public String getOrderType() { return get(10); }
    public String getTradeType() { return get(12); }
    public int getSpreadType() { return getInt(13); }
}
