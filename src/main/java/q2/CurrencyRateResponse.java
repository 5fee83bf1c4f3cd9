package q2;

/** Cash balance per currency (function 526, the same command as 507: see app.api.BalanceResponse2). */
public class CurrencyRateResponse extends BaseResponse {
    public String getCurrency() { return get(0); }
    public double getBalance() { return getDouble(2); }
    public double getRate() { return getDouble(2); }
}
