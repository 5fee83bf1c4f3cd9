/*
 * Receives the session-ready response and each streaming-data response from the listener.
 */
package app.streaming;

import app.model.Response;

public interface StreamListener {
    void onSessionReady(Response response);
    void onStreamingData(Response response);
}
