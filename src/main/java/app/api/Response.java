package app.api;

import q2.BaseResponse;

/** The stock movements of the account (function 539), one row a movement. */
public class Response extends BaseResponse {
    public String getAccountNo() { return get(0); }
    public String getStockCode() { return get(1); }
    public String getStockName() { return get(2); }
    public String getMarket() { return get(3); }
    public String getDirection() { return get(4); }
    public double getVolume() { return getDouble(5); }
    public double getAmount() { return getDouble(6); }
}
