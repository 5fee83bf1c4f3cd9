package app.api;

import q2.BaseResponse;

/** Exchange rates (function 554: currency;rate), and the margin ratio of an IPO (function 529). */
public class ExchangeRateResponse extends BaseResponse {
    public String getCurrencyCode() { return get(0); }
    public double getRate() { return getDouble(1); }
    public double getExchangeRate() { return getDouble(1); }
    public double getMarginRatio() { return getDouble(2); }
}
