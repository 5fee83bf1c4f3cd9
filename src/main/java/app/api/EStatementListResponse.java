package app.api;

import q2.BaseResponse;

/** The e-statements of the account (function 542), one row a statement date. */
public class EStatementListResponse extends BaseResponse {
    public String getStatementDate() { return get(0); }
}
