package q2;

/** The cash deposits and withdrawals of the account (function 530), one row a transaction. */
public class DialogUtils extends BaseResponse {
    public String getType() { return get(0); }
    public String getItemCode() { return get(1); }
    public String getItemName() { return get(2); }
    public String getItemValue() { return get(3); }
    public String getTimestamp() { return get(4); }
    public String getDate() { return get(5); }
    public String getTime() { return get(6); }
}
