package response;

import q2.BaseResponse;

/** The image notices to show after login (function 557), one row a notice. */
public class ImageNoticeResponse extends BaseResponse {
    public String getId() { return get(0); }
    public String getTitle() { return get(1); }
    public String getUrl() { return get(2); }
    public String getFileName() { return get(3); }
    public String getOrder() { return get(4); }
    public String getMessage() { return getErrorMessage(); }
}
