package q2;

/** Names of a list of stocks (function 551), read from the raw reply "R00|count|code;name|...". */
public class BatchResponse extends BaseResponse {
    public Object getBody() { return getRawData(); }
    public Object getBatchData() { return getRawData(); }
    public Object getResult() { return getRawData(); }
}
