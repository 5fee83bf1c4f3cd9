/*
 * Holds one trading request: its field values keyed by number, the listener to tell, the reply
 * once set, and the code that ApiClient.send stamps on it before queueing.
 */
package q2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseRequest implements Request {
    private final Map<Integer, Object> values = new LinkedHashMap<Integer, Object>();
    private final Listener handler;
    private BaseResponse response;
    private short statusCode;

    public BaseRequest(Map<Integer, Object> mappedValue, Listener handler) {
        // The given entries are copied in, so later changes to the caller's map do not reach this
        // request; null starts it empty.
        if (mappedValue != null) values.putAll(mappedValue);
        this.handler = handler;
    }

    @Override
    public void put(int key, Object value) {
        // Putting a key again replaces its value but keeps its first position in keys().
        values.put(key, value);
    }

    @Override
    public Object getValue(int key) {
        return values.get(key);
    }

    @Override
    public Iterator<Integer> keys() {
        return values.keySet().iterator();
    }

    @Override
    public Listener getHandler() {
        return handler;
    }

    @Override
    public BaseResponse getResult() {
        return response;
    }

    @Override
    public void setResponse(BaseResponse response) {
        this.response = response;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public short getStatusCode() {
        return statusCode;
    }

    void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
}
