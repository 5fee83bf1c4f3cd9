package response;

import q2.BaseResponse;

/** The client's HKIDR consent state (function 563). */
public class HkidrResultResponse extends BaseResponse {
    public String getClientType() { return get(0); }
    public String getAgreeFlag() { return get(1); }
}
