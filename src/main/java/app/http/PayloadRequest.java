/*
 * Request carrying text, which the HTTP code uses for the target URL.
 */
package app.http;

import q2.Request;

public interface PayloadRequest extends Request {
    void setText(CharSequence text);
    CharSequence getText();
}
