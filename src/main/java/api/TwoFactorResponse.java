package api;

import q2.BaseResponse;

/** The second step of a two-factor login (function 548), columns as in LoginResponse. */
public class TwoFactorResponse extends BaseResponse {
    public String getSessionId() { return get(1); }
    public String getAa5() { return get(5); }
    public String getTradingPasswordStatus() { return get(7); }
}
