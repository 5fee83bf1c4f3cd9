package response;

import q2.BaseResponse;

/** A recorded HKIDR consent (function 562). */
public class HkidrRecordResponse extends BaseResponse {
}
