/*
 * Builds the HTTP request for one API message and turns the server's text reply into rows of
 * string fields on a BaseResponse. writeBody and getBodyLength both build the same url-encoded
 * query from the request's numbered values, and each value is named through the subclass's
 * getFieldName. A GET appends the query to the URL, while a POST sends it as the body, possibly
 * encrypted. parseResponse decrypts the reply and checks its "R" header and two-digit status. It
 * then parses the data according to responseType and passes it through column selection, status
 * mapping, date reformatting and decimal trimming. encrypt and decrypt share the cipher name field
 * and the "encryptionKey" entry of the parameter map.
 */
package app.http;

import com.valletro.util.DesCodec;
import com.valletro.util.ParseUtils;
import com.valletro.util.TokenReader;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenizerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import q2.BaseResponse;
import q2.Request;

/**
 * Subclasses supply getFieldName, getResponseTemplate and parseData, and the constructor arguments
 * fix how every reply of this request is post-processed.
 */
public abstract class AbstractApiRequest implements ApiRequest {

    private final String path;
    private final String method;
    /**
     * 0 and 1 run the select, date and decimal pipeline on one row or on many rows, 2 parses
     * nested fields, and 3 defers to parseData; any other value leaves the response data unset.
     */
    private final int responseType;
    /**
     * Null keeps rows as parsed; selectColumns describes what -1 entries do.
     */
    private int[] columnIndexes = null;
    private final int fieldCount = -1;
    /**
     * Element 0 is the date column index written as text, and element 1 is the SimpleDateFormat
     * pattern the reply uses for that column.
     */
    private String[] dateFields = null;
    /**
     * Indexes refer to positions after selectColumns has run, because trimming comes last in the
     * pipeline.
     */
    private int[] decimalColumns = null;
    private boolean mapStatus = false;
    /**
     * Null, or any name other than "BlowFishECB", makes encrypt and decrypt pass text through
     * unchanged.
     */
    private String cipherName = null;

    /** input parameters */
    private Map<String, Object> params = new HashMap<String, Object>();

    /**
     *
     * @param path http path
     * @param method the HTTP method, GET or POST
     * @param responseType 0-single line,1-multiple line,2-nested fields,3-parsed by subclass
     * @param selColumns select columns
     * @param formatDate date column index and its input date pattern
     * @param decimalColumns columns whose fractional part is dropped
     * @param mapStatus whether order status texts are mapped to status codes
     */
    protected AbstractApiRequest(String path, String method,
            int responseType, int[] selColumns, String[] formatDate,
            int[] decimalColumns, boolean mapStatus) {
        this.path = path;
        this.method = method;
        this.responseType = responseType;
        this.columnIndexes = selColumns;
        this.dateFields = formatDate;
        this.decimalColumns = decimalColumns;
        this.mapStatus = mapStatus;
    }


    /**
     * Map order status to standard status
     */
    private Object[][] mapOrderStatus(Object[][] rows, short method) {
        /* Map order status */
        if (mapStatus) {
            // Only protocol ids 504 and 505 are remapped; for other ids, or when mapStatus is
            // false, rows come back untouched.
            if(method == 504 ||
                    method == 505)
            {
                for (int i = 0; i < rows.length; i++) {
                    // Column 7 is the status field after selectColumns, and rows with fewer than
                    // eight fields are skipped.
                    if (rows[i].length > 7) {
                        if ("In Market".equals(rows[i][7])) {
                            rows[i][7] = "Q";
                        }
                        else if ("Waiting".equals(rows[i][7])) {
                            rows[i][7] = "WA";
                        }
                        else if ("Approving".equals(rows[i][7])) {
                            rows[i][7] = "IAT";
                        }
                        else if ("Approval Rejected".equals(rows[i][7])) {
                            rows[i][7] = "REJ";
                        }
                        else if ("Filled".equals(rows[i][7])) {
                            rows[i][7] = "FEX";
                        }
                        else if ("Partially Filled".equals(rows[i][7])) {
                            rows[i][7] = "PEX";
                        }
                        else {
                            // Any unlisted text, including a null cell, becomes "UNK", so every
                            // mapped row holds one of the seven codes.
                            rows[i][7] = "UNK";
                        }
                    }
                }
            }
        }

        // Rows are changed in place, and the same array is returned so the calls can be chained.
        return rows;
    }

    private final boolean isGet() {
        return "GET".equals(getMethod());

    }

    private final boolean isPost() {
        return "POST".equals(getMethod());
    }

    /**
     * These two paths skip the header and status checks in parseResponse and are always parsed as
     * good replies.
     */
    private boolean isSpecialPath() {
        if(path.equalsIgnoreCase("mobileVersion.htm"))
            return true;

        if(path.equalsIgnoreCase("estatementDownload"))
            return true;

        return false;
    }

    @Override
    public byte writeBody(HttpConnector httpConnector, short method, ByteBuffer writeBuf, PayloadRequest request) {
        // The absolute URL is the connector's full URL followed by this request's relative path;
        // send opens whatever text ends up on the request.
        String path = httpConnector.getFullUrl() + getPath();

        request.setText(path);

        try {
            String query = buildQuery(method, request);
            if (isGet()) {
                // A GET carries the query in the URL and leaves the body empty; an empty query
                // still leaves a trailing "?".
                request.setText(path + "?" + query);
            }
            else if (isPost() && query != null) {
                // The buffer is expected to come from getBodyLength, which builds and encrypts the
                // same query to size it.
                writeBuf.put(encrypt(query).getBytes());
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // -1 marks an encoding failure, and 1 is returned otherwise.
            return -1;
        }

        return 1;
    }

    @Override
    public int getBodyLength(short method, Request request) {
        // The length is zero for GET and for any method name other than GET or POST.
        if (isGet()) return 0;

        if (isPost()) {
            String query = null;
            try {
                // The query is built and encrypted again here only to measure it. The length
                // counts characters of the encrypted text, which is "edata=" plus the cipher text
                // when encryption is on.
                query = buildQuery(method, request);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return query == null ? 0 : encrypt(query).length();
        }

        return 0;
    }

    @Override
    public byte parseResponse(HttpConnector connector, short method, ByteBuffer readBuf, PayloadRequest result) {
        // send passes a buffer from ByteBuffer.wrap, whose backing array is exactly the reply
        // bytes.
        byte[] bytes = readBuf.array();
        if (bytes == null) {
            bytes = new byte[readBuf.remaining()];
            readBuf.get(bytes);
        }

        BaseResponse response = getResponseTemplate(method);
        // The response is attached first so that every error recorded below reaches the caller
        // through result.
        result.setResponse(response);

        String text = null;
        try {
            text = new String(bytes, "UTF-8");
            // Replies for the estatementDownload path are decoded as UTF-8 but never decrypted.
            if(!path.equalsIgnoreCase("estatementDownload"))
                text = decrypt(text);
        }
        catch (UnsupportedEncodingException e) {
            response.error("Err.EncodingError", e.getMessage(), e);
        }

        if (text.length() == 0) {
            response.error("Err.EmptyResponse", "Empty Response", null);
            return -1;
        }

        /* validate response */
        if (!isSpecialPath() && text.charAt(0) != 'R') {
            response.error("Err.InvalidHeader", "Response Header invalid", null);
            return -1;
        }

        /* parse status code */
        if (!isSpecialPath() && text.charAt(1) == '0' && text.charAt(2) == '1') {
            //Invalid Response
            //format: "R01|errorCode|errorMessage|detail"
            TokenReader tokenizer = TokenizerFactory.createFor(
                    text.substring(4), "|");

            // The error code and message are optional, and a missing token gives null. For
            // example, "R01|E9|Bad input" yields code "E9", message "Bad input" and no detail.
            String errorCode = tokenizer.hasMoreTokens() ? tokenizer
                    .nextToken() : null;
            String errorMessage = tokenizer.hasMoreTokens() ? tokenizer
                    .nextToken() : null;

            if (tokenizer.hasMoreTokens()) {
                response.setDetail(tokenizer.nextToken());
            }

            response.setRawData(text);
            response.error(errorCode, errorMessage, null);
            return -1;
        }

        // Status "00", or any special path, counts as good. Another status such as "02" falls
        // through with no data and no error, and still returns 0.
        if ((text.charAt(1) == '0' && text.charAt(2) == '0') || isSpecialPath()) {
            //Good Response
            String data = text.substring(4);
            response.setRawData(text);

            try {
                // Selection runs first, so the date, decimal and status columns are indexes into
                // the selected columns.
                if (responseType == 0) {
                    response.setData(trimDecimals(formatDates(selectColumns(parseSingleRow(data, "|")))));
                } else if (responseType == 1) {
                    // Multi-row data begins with a row count, which parseNested reads to size the
                    // result.
                    response.setData(trimDecimals(formatDates(mapOrderStatus(selectColumns(parseNested(data, "|")),method))));
                } else if (responseType == 2) {
                    response.setData(parseFlat(data));
                }

                // parseData receives the text after the four-character header.
                if (responseType == 3)
                    response.setData(parseData(data));

            } catch (Exception e) {
                e.printStackTrace();
                // Runtime failures in parsing, such as a non-numeric row count or an index beyond
                // a row, are recorded with a null code and "Unknown Error".
                response.error(null, "Unknown Error", e);
            }
        }

        // 0 is returned even when parsing failed; -1 marks only an empty reply, a bad header or an
        // "R01" error.
        return 0;
    }

    public Object getParam(String name) {
        return params.get(name);
    }

    /**
     * Parameters are not sent with the query, which reads only the Request's keys; encrypt and
     * decrypt read "encryptionKey" from here.
     */
    public void setParam(String name, Object value) {
        params.put(name, value);
    }

    @Override
    public String getMethod() {
        return method;
    }

    /**
     * Drop the fractional part in the configured columns
     */
    protected Object[][] trimDecimals(Object[][] rows) {
        if (decimalColumns == null)
            return rows;

        for (int col = 0; col < decimalColumns.length; col++) {
            int column = decimalColumns[col];

            for (int row = 0; row < rows.length; row++) {
                // Each value is converted with toString and cut at its first '.', so "12.50"
                // becomes "12" and "7" stays "7". A null cell throws, and parseResponse reports
                // that as an error.
                String value = rows[row][column].toString();
                if (value.indexOf(".") != -1) {
                    rows[row][column] = value.substring(0, value.indexOf("."));
                }
            }
        }

        return rows;
    }

    /**
     * Reformat the configured date column to "yyyy-MM-dd HH:mm:ss"
     */
    protected Object[][] formatDates(Object[][] rows) {
        if (dateFields == null)
            return rows;

        // Only one date column is supported, and a non-numeric index text throws
        // NumberFormatException.
        int column = Integer.parseInt(dateFields[0]);

        DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat inputFormat = new SimpleDateFormat(dateFields[1]);

        for (int row = 0; row < rows.length; row++) {
            try {
                Date date = inputFormat.parse(rows[row][column].toString());
                rows[row][column] = outputFormat.format(date);
            }
            catch (ParseException e) {
                // A value that does not match the input pattern is left unchanged, and the loop
                // moves on to the next row.
                e.printStackTrace();
            }
        }

        return rows;
    }

    /**
     * Build a url-encoded query string
     * @param method the protocol id
     * @param request the base request
     * @return a url-encoded query string
     * @throws java.io.UnsupportedEncodingException
     */
    protected String buildQuery(short method, Request request) throws UnsupportedEncodingException {
        // A null request, or one without keys, gives an empty query; a POST body then holds only
        // what encrypt makes of "".
        if (request == null) return "";

        Iterator<Integer> iter = request.keys();
        if (iter == null) return "";

        StringBuilder query = new StringBuilder();

        while (iter.hasNext()) {
            int column = iter.next();
            // Columns with a null or empty field name are left out of the query.
            String fieldName = getFieldName(method, column);
            if (ParseUtils.isEmptyString(fieldName)) continue;

            Object fieldValue = request.getValue(column);
            // A null value is sent as empty, giving "name=".
            String fieldValueStr = nullToEmpty(fieldValue);

            if (query.length() > 0) {
                query.append('&');
            }

            query.append(fieldName);
            query.append('=');
            // Only values are url-encoded, and names go in as given. For example, "acct" with "A
            // B" and "x" with null give "acct=A+B&x=", in the order of the request's key iterator.
            query.append(URLEncoder.encode(fieldValueStr, "UTF-8"));
        }

        return query.toString();
    }

    public String decrypt(String data)
    {
        String cipherName = getCipherName();
        String encryptionKey = (String)getParam("encryptionKey");

        try {
            // Decryption happens only for the cipher name "BlowFishECB". The text goes through
            // DesCodec.toBytes, is decrypted with the UTF-8 bytes of the key, and the result is
            // trimmed.
            if ("BlowFishECB".equals(cipherName)) {
                byte[] src = DesCodec.toBytes(data);
                byte[] dst = DesCodec.decrypt(encryptionKey.getBytes("UTF-8"), src);
                return new String(dst, "UTF-8").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On any failure, including a missing key, the input is returned as received.
        return data;
    }

    public String encrypt(String data)
    {
        String cipherName = getCipherName();
        String encryptionKey = (String)getParam("encryptionKey");

        try {
            if ("BlowFishECB".equals(cipherName)) {
                byte[] src = DesCodec.encrypt(encryptionKey.getBytes("UTF-8"), data.getBytes("UTF-8"));
                // The cipher text goes out as the single form field "edata".
                return "edata=" + DesCodec.toText(src);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed encryption gives an empty body, whereas decrypt returns its input on
            // failure.
            return "";
        }

        return data;
    }

    public String getCipherName()
    {
        return cipherName;
    }

    public void setCipherName(String name)
    {
        cipherName = name;
    }

    public String getPath() {
        return path;
    }

    public String nullToEmpty(Object v) {
        return v == null ? "" : v.toString();
    }

    protected Object[][] parseFlat(String data) {
        Tokenizer tokenizer = TokenizerFactory.createFor(data, "|");
        Object[][] result = new Object[1][];
        int count = 0;

        // All fields go into one row, sized by the token count.
        result[count] = new Object[tokenizer.countTokens()];
        int colIndex = 0;
        while (tokenizer.hasMoreTokens()) {
            String subData = tokenizer.nextToken();
            // fields with an early '!' hold nested rows
            if (!"".equals(subData) && subData.length() >= 2 && subData.indexOf('!') != -1 && subData.indexOf('!') < 10) {
                result[count][colIndex] = parseNested(subData,"!");
            }
            else {
                result[count][colIndex] = subData;
            }
            colIndex++;
        }
        count++;

        return result;
    }

    /**
     * @param data the data text, starting with the row count
     * @param delimiter row delimiter
     * @return a two dimensional array of type Object[][]<br/>
     *         first dimension is a collection of rows of data<br/>
     *         second dimension is a collection of ';'-separated fields as strings
     */
    protected Object[][] parseNested(String data, String delimiter) {
        TokenReader rowTokenizer = TokenizerFactory.createFor(data, delimiter);

        // create return array
        int rows;
        if (rowTokenizer.hasMoreTokens()) {
            // The first token is the row count and sizes the result, so it must match the rows
            // that follow; extra rows overflow the array.
            rows = Integer.parseInt(rowTokenizer.nextToken());

        }
        else {
            rows = 0;
        }
        Object[][] result = new Object[rows][];
        int rowIndex = 0;

        // process each row of data
        while (rowTokenizer.hasMoreTokens()) {
            String rowData = rowTokenizer.nextToken();
            Tokenizer fieldTokenizer = null;
            // A token without ';' is skipped, and the next token is read as the row, so "1|id|a;b"
            // gives one row [a, b]. A one-field row is therefore read as a row only if it still
            // contains ';'.
            if (rowData.indexOf(";") != -1) {
                fieldTokenizer = TokenizerFactory.createFor(rowData, ";");
            }
            else {
                // the fields are in the following token
                rowData = rowTokenizer.nextToken();
                fieldTokenizer = TokenizerFactory.createFor(rowData, ";");
            }

            result[rowIndex] = new Object[fieldTokenizer.countTokens()];
            int colIndex = 0;

            // process fields of each row
            while (fieldTokenizer.hasMoreTokens()) {
                String fieldData = fieldTokenizer.nextToken();

                result[rowIndex][colIndex] = fieldData;
                colIndex++;
            }
            rowIndex++;
        }

        return result;
    }

    protected Object[][] parseSingleRow(String data, String delimiter) {
        // The whole data is split on '|' into one row of string fields.
        Tokenizer tokenizer = TokenizerFactory.createFor(data, "|");
        Object[][] result = new Object[1][];
        int count = 0;

        result[count] = new Object[tokenizer.countTokens()];
        int colIndex = 0;
        while (tokenizer.hasMoreTokens()) {
            String subData = tokenizer.nextToken();
            result[count][colIndex] = subData;
            colIndex++;
        }
        count++;

        return result;
    }

    /**
     * Pick the configured columns from each row; -1 or a missing column gives an empty string
     */
    protected Object[][] selectColumns(Object[][] rows) {

        // use this-column to specify the selected indeces
        if (columnIndexes == null)
            return rows;

        int rowCount = rows.length;
        int colCount = columnIndexes.length;

        // Rows are copied into a new array, and the input rows are not changed.
        Object[][] result = new Object[rowCount][];

        for (int row = 0; row < rows.length; row++) {
            result[row] = new Object[colCount];

            for (int col = 0; col < colCount; col++) {
                // For example, indexes {2, -1, 5} on row [a, b, c] give [c, "", ""].
                int columnIndex = columnIndexes[col];
                if(columnIndex == -1){
                    result[row][col] = "";
                } else {
                    if(rows[row].length > columnIndex)
                        result[row][col] = rows[row][columnIndex];
                    else
                        result[row][col] = ""; // empty string if the row is too short
                }
            }
        }

        return result;
    }

    /**
     * Called only for responseType 3, with the text after the four-character header; the rows it
     * returns become the response data.
     */
    protected abstract Object[][] parseData(String data);
}
