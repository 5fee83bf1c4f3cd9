package app.api;

import q2.BaseResponse;

/**
 * The result of a request that changes something (withdrawal, cancel or amend of an order, IPO
 * application, password change), and the report of an e-statement download.
 */
public class WithdrawalResultResponse extends BaseResponse {
    public boolean isAccepted() { return !hasError(); }
    public Object getReportData() { return get(0); }
}
