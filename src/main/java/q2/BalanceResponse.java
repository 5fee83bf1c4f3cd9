package q2;

/** The pre-check of an order (function 519): currency and purchasing power of the account. */
public class BalanceResponse extends BaseResponse {
    public Object getBody() { return getRawData(); }
    public String getCurrency() { return get(0); }
    public double getAmount() { return getDouble(3); }
    public double getPurchasingPower() { return getDouble(3); }
}
