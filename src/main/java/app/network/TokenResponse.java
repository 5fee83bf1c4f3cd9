package app.network;

import q2.BaseResponse;

/** A token for the fund transfer pages (function 556). */
public class TokenResponse extends BaseResponse {
    public String getToken() { return get(0); }
}
