/*
 * Abstract base for tasks that download one or more strings and turn them into a Response. It
 * keeps the Context weakly and holds a callback for subclasses. Subclasses supply validation, URL
 * building, parsing, start and cancel. process is the shared final step: it maps error-marker
 * strings to status codes, hands real data to parseResponse, and then attaches the originating
 * request.
 */
package app.download;

import android.content.Context;

import java.lang.ref.WeakReference;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.Util;

/**
 * Base class for tasks that download data and turn it into a response.
 */
public abstract class DownloadTask {
    protected final String tag = this.getClass().getCanonicalName();

    /**
     * Held weakly so the task does not keep the Context alive; getContext returns null once the
     * Context has been collected.
     */
    private WeakReference<Context> contextRef;

    protected TaskCallback callback;

    public DownloadTask(Context app, TaskCallback callback) {
        contextRef = new WeakReference<Context>(app);
        this.callback = callback;
    }


    public Context getContext() {
        return contextRef.get();
    }

    public abstract TaskCallback createHandler(PairedFlagIntent request);

    protected abstract boolean validateRequest(PairedFlagIntent request);

    protected abstract String[] buildUrls(PairedFlagIntent request);

    /**
     * Only the first element is checked for a marker. For example {"timeout_error"} yields status
     * 2 without parsing, while {} yields 6. If parseResponse throws, the exception is logged and
     * the status becomes 5.
     */
    protected final Response process(PairedFlagIntent request, String... download_data) {
        Response response = null;

        // error markers in place of data map to their status codes
        if (download_data.length == 0){
            response = new Response();
            response.putExtra("status", 6);
        }else if (download_data[0].equals("unknown_host_error")){
            response = new Response();
            response.putExtra("status", 1);
        }else if (download_data[0].equals("timeout_error")){
            response = new Response();
            response.putExtra("status", 2);
        }else if (download_data[0].equals("network_error")){
            response = new Response();
            response.putExtra("status", 4);
        }else if (download_data[0].equals("unknown_error")){
            response = new Response();
            response.putExtra("status", 5);
        }else{
            try {
                response = parseResponse(request, download_data);
            } catch (Exception ex) {
                response = new Response();
                response.putExtra("status", 5);
                Util.logException(ex);
            }
        }

        // The request is added only when the parser has not already set one. A null response
        // passes through unchanged.
        if (response != null && !response.hasExtra("request"))
            response.putExtra("request", request);
        
        return response;
    }

    protected abstract Response parseResponse(PairedFlagIntent request, String... download_data);

    public abstract void start();

    public abstract void cancel();
}
