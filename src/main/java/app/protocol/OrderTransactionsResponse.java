package app.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import q2.BaseResponse;

/** An order with its executions (function 505), one row an execution. */
public class OrderTransactionsResponse extends BaseResponse {
    public char getBuySell() { return get(0).isEmpty() ? ' ' : get(0).charAt(0); }
    public String getStatus() { return get(1); }
    public String getRemark() { return get(2); }
    public long getExecQty() { return getInt(3); }
    public long getOutstandingQty() { return getInt(4); }
    public double getExecPrice() { return getDouble(7); }

    /** The order time, reformatted by the request to yyyy-MM-dd HH:mm:ss. */
    public Calendar getOrderDateTime() {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(get(11)));
        } catch (ParseException e) {
            // the time stays now
        }
        return calendar;
    }
}
