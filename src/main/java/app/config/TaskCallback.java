package app.config;

import app.model.PairedFlagIntent;
import app.model.Response;

/** Receives the answer to a request sent through the request dispatcher. */
public interface TaskCallback {

    /** The answer to a request; called on the UI thread. */
    void onResponse(Response response);

    /** Whether this receiver still wants the answer to the given request. */
    boolean canRequest(PairedFlagIntent request);
}
