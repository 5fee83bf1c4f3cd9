/*
 * Maps each bank account row's columns by position, all read as text. getAccountNo and
 * getAccountNumber are two names for column 0.
 */
package app.api;

import q2.BaseResponse;

/** The client's bank accounts (function 546), one row an account. */
public class BankAccountListResponse extends BaseResponse {
    public String getAccountNo() { return get(0); }
    public String getAccountNumber() { return get(0); }
    public String getBankName() { return get(1); }
    public String getBranchCode() { return get(2); }
    public String getAccountName() { return get(3); }
    public String getAccountType() { return get(4); }
    public String getCurrency() { return get(5); }
}
