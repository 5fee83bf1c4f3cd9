package app.api;

import q2.BaseResponse;

/** The kinds of deposit and withdrawal (function 545), one row a kind. */
public class WithdrawalTypeListResponse extends BaseResponse {
    public String getCode() { return get(0); }
    public String getDescription() { return get(1); }
    public String getCategory() { return get(2); }
}
