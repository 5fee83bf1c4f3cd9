/*
 * Maps one holding row of the positions response onto named getters by fixed field index 0 to 13.
 * Text fields come through get and numeric fields through getDouble.
 */
package app.broker;

import q2.BaseResponse;

/** The positions of the account (function 509), one row a stock. */
public class HoldingsResponse extends BaseResponse {
    public String getStockCode() { return get(0); }
    public String getStockName() { return get(1); }
    public String getMarket() { return get(2); }
    public String getCountryCode() { return get(3); }
    public String getCurrency() { return get(4); }
    public double getQuantity() { return getDouble(5); }
    public double getLockedQuantity() { return getDouble(6); }
    public double getAveragePrice() { return getDouble(7); }
    /**
     * The cost price is read as text through get, unlike the numeric average price read just
     * before it.
     */
    public String getCostPrice() { return get(8); }
    public double getReferencePrice() { return getDouble(9); }
    public double getProfitLoss() { return getDouble(10); }
    public double getProfitLossPercent() { return getDouble(11); }
    public String getLastUpdate() { return get(12); }
    public String getRemark() { return get(13); }
}
