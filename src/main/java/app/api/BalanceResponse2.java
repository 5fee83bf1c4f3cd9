/*
 * Names the columns of one per-currency row, each getter reading its zero-based column through
 * BaseResponse's get or getDouble. Column 0 is the only column read as text. Several getters are
 * two names for one column: getLedgerBalance and getAmount both read column 1, and getRate and
 * getExchangeRate both read column 15.
 */
package app.api;

import q2.BaseResponse;

/** Cash of the account per currency (function 507), one row a currency. */
public class BalanceResponse2 extends BaseResponse {
    public String getCurrency() { return get(0); }
    public String getCurrencyCode() { return get(0); }
    public double getLedgerBalance() { return getDouble(1); }
    public double getAmount() { return getDouble(1); }
    public double getBalance() { return getDouble(2); }
    public double getCashBalance() { return getDouble(2); }
    public double getCashOnHold() { return getDouble(3); }
    public double getOnHoldAmount() { return getDouble(3); }
    public double getAvailableBalance() { return getDouble(4); }
    public double getIntraBuySell() { return getDouble(5); }
    public double getCreditLimit() { return getDouble(6); }
    public double getCredit() { return getDouble(6); }
    public double getMaximumExposure() { return getDouble(7); }
    public double getMarginValue() { return getDouble(8); }
    public double getT1Value() { return getDouble(9); }
    public double getPurchasingPower() { return getDouble(10); }
    public double getT1Amount() { return getDouble(11); }
    public double getSettledAmount() { return getDouble(12); }
    public double getSecondaryAmount() { return getDouble(13); }
    public double getOpeningBalance() { return getDouble(14); }
    public double getRate() { return getDouble(15); }
    public double getExchangeRate() { return getDouble(15); }
}
