package app.api;

import q2.BaseResponse;

/** Cash summary of the account in its base currency (function 553). */
public class AccountSummaryResponse extends BaseResponse {
    public double getAmount() { return getDouble(1); }
    public double getCreditLimit() { return getDouble(2); }
    public double getMaximumExposure() { return getDouble(3); }
}
