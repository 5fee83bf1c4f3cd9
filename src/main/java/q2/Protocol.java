package q2;

/**
 * A connection to the trading host: it makes requests and sends them under a function code.
 */
public interface Protocol {

    /** What a protocol does for one function code (app.http.ApiRequest). */
    interface Handler {
    }

    Request createRequest(Request.Listener handler);

    byte send(short msgId, Request request);
}
