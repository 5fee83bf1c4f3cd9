/*
 * Maps each column of one IPO application row to a typed getter. Columns 0 to 3 and 10 are read as
 * text through get. Columns 4 to 9 are read as doubles through getDouble.
 */
package app.ipo;

import q2.BaseResponse;

/** The IPO applications of the account (function 532), one row an application. */
public class IpoHistoryResponse extends BaseResponse {
    public String getOrderNo() { return get(0); }
    public String getSymbol() { return get(1); }
    public String getApplyDate() { return get(2); }
    public String getApplyType() { return get(3); }
    /**
     * Columns 4 to 9 are all quantities or amounts, so they share one numeric type.
     */
    public double getQuantity() { return getDouble(4); }
    public double getAllottedQuantity() { return getDouble(5); }
    public double getApplyFee() { return getDouble(6); }
    public double getNetAmount() { return getDouble(7); }
    public double getMarginRatio() { return getDouble(8); }
    public double getExtraAmount() { return getDouble(9); }
    public String getStatus() { return get(10); }
}
