package q2;

/**
 * A reply of the trading host: the rows parsed from "R00|data", or the error of
 * "R01|code|message|detail", with the raw text. A cursor selects the row the getters read.
 */
public class BaseResponse {
    private Object[][] data = new Object[0][];
    private int row;
    private Object rawData;
    private Object detail;
    private boolean error;
    private String errorCode;
    private String errorMessage;

    public void setData(Object[][] data) {
        this.data = data;
        row = 0;
    }

    public void setRawData(Object rawData) {
        this.rawData = rawData;
    }

    public Object getRawData() {
        return rawData;
    }

    public void setDetail(Object detail) {
        this.detail = detail;
    }

    public Object getErrorDetail() {
        return detail;
    }

    /** The host's own code for an order error: the detail field of the reply. */
    public String getReturnCode() {
        return detail == null ? null : detail.toString();
    }

    public void error(String code, String message, Throwable cause) {
        setError(code, message, cause);
    }

    public void setError(String code, String message, Object cause) {
        error = true;
        errorCode = code;
        errorMessage = message;
    }

    public boolean hasError() {
        return error;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getSize() {
        return data.length;
    }

    public void moveToRow(int row) {
        this.row = row;
    }

    public void moveTo(int row) {
        moveToRow(row);
    }

    public void setPosition(int row) {
        moveToRow(row);
    }

    public void setIndex(int row) {
        moveToRow(row);
    }

    public void selectRecord(int row) {
        moveToRow(row);
    }

    public void moveToItem(int row) {
        moveToRow(row);
    }

    /** The text of a column of the current row, "" when the row has no such column. */
    protected String get(int column) {
        if (row >= data.length || data[row] == null || column >= data[row].length || data[row][column] == null)
            return "";
        return data[row][column].toString();
    }

    protected int getInt(int column) {
        try {
            return (int) Double.parseDouble(get(column).replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected double getDouble(int column) {
        try {
            return Double.parseDouble(get(column).replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
