package q2;

/** Stock and position of one symbol (function 523): the quantity held. */
public class HoldingResponse extends BaseResponse {
    public double getQuantity() { return getDouble(4); }
    public double getHoldingQuantity() { return getDouble(4); }
}
