package app.api;

import q2.BaseResponse;

/** IPOs open for application (function 527; the sizes are numbers, as the apply page reads them) and grey-market stocks (function 558). */
public class IpoListResponse extends BaseResponse {
    public String getCode() { return get(0); }
    public String getStockCode() { return get(0); }
    public String getName() { return get(1); }
    public String getStockName() { return get(1); }
    public String getStartDate() { return get(2); }
    public String getEndDate() { return get(3); }
    public String getCurrency() { return get(4); }
    public double getLotSize() { return getDouble(5); }
    public double getIssueSize() { return getDouble(6); }
    public double getHkShares() { return getDouble(7); }
    public String getNoShares() { return get(8); }
    public String getStatus() { return get(9); }
}
