/*
 * Request that adds a text slot; writeBody stores the target URL there, and send reads it to open
 * the connection.
 */
package app.http;

import java.util.Map;

import q2.BaseRequest;
import q2.Request;

class DefaultPayloadRequest extends BaseRequest implements PayloadRequest {
    private CharSequence text;

    DefaultPayloadRequest(Map<Integer, Object> mappedValue, Request.Listener handler) {
        super(mappedValue, handler);
    }

    @Override
    public void setText(CharSequence text) {
        this.text = text;
    }

    @Override
    public CharSequence getText() {
        return text;
    }
}
