package api;

import q2.BaseResponse;

/** A one-time password sent to the client (function 549). */
public class OtpResponse extends BaseResponse {
}
