package app.api;

import q2.BaseResponse;

/** Quote price and lot size of a stock (function 552). */
public class QuoteResponse extends BaseResponse {
    public double getLastPrice() { return getDouble(2); }
    public double getPrice() { return getDouble(2); }
    public int getLotSize() { return getInt(3); }
}
