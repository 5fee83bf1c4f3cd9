package app.api;

import q2.BaseResponse;

/** A placed order (function 501): its order number. */
public class OrderStatusResponse extends BaseResponse {
    public String getOrderNo() { return get(0); }
    public String getOrderNumber() { return get(0); }
}
