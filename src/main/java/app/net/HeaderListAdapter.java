package app.net;

import q2.BaseResponse;

/** The offer price and the sizes one can apply for of an IPO (function 528), read from the raw reply. */
public class HeaderListAdapter extends BaseResponse {
    public Object getData() { return getRawData(); }
}
