/*
 * Base for HTTP download tasks. Subclasses validate the request extras and build the URLs, and
 * this class fetches them off the main thread with retries, then hands the bodies to the callback.
 * start() validates, builds the URLs on the calling thread and launches the AsyncTask. The
 * background step fetches the URLs and turns a failure into a one-element error-code array.
 * onPostExecute passes the result through process to the callback, and cancel() clears both
 * callbacks so a late result is dropped.
 */
package app.download;

import android.content.Context;
import android.os.AsyncTask;

import app.config.FileUtils;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class HttpRequestTask extends DownloadTask {

	/**
	 * Also read on the background thread by fetchUrls, which checks its "non-utf8" flag.
	 */
	protected PairedFlagIntent request;
	/**
	 * Total number of attempts. Because the loop is a do-while, 0 and 1 both give a single
	 * attempt.
	 */
	protected int retryCount;
	private AsyncTask<String, Integer, String[]> asyncTask;
	private TaskCallback errorHandler;
	
	public HttpRequestTask(Context context, 
			PairedFlagIntent request, int retryCount, TaskCallback handler, TaskCallback errorHandler) {
		
		super(context, handler);
		
		this.asyncTask = new AsyncTask<String, Integer, String[]>() {
		    
			@Override
		    protected String[] doInBackground(String... urls) {
		         
		        int i = 0;
		        String error = null;
		        
		        // A successful fetch returns at once. Each failure records an error code and tries
		        // again, and the last failure's code is the one returned. For example, retryCount
		        // 3 with three timeouts returns {"timeout_error"}.
		        do {
		        	
		        	try {
			        	
		        		return fetchUrls(urls);
		        	}
		        	
		        	catch (UnknownHostException e) {
		        		NetUtil.logDebug(tag, "URL " + 
		      	                "UnknownHostException:" + urls[0]);
		        		error = "unknown_host_error";
						e.printStackTrace();
		        	}
		        	
		        	catch (SocketTimeoutException e) {
		        		NetUtil.logDebug(tag, "URL " + 
		      	                "SocketTimeoutException:" + urls[0]);
		        		error = "timeout_error";
						e.printStackTrace();
		        	}
		        	
		        	catch (SocketException e) {
		        		error = "network_error";
						e.printStackTrace();
		        	}
		        	
		        	catch (Exception e) {
		        		// A generic exception whose message is exactly "B" passes that message
		        		// through as the code. Any other exception becomes "unknown_error".
		        		error = e.getMessage() != null && e.getMessage().equals("B") ? 
		        				e.getMessage() : "unknown_error";
		        		
						e.printStackTrace();
		        	}
		        }
		        while (++i < retryCount);
		        
		        // On failure the result is a one-element array holding the error code in place of
		        // the bodies.
		        return new String[] { error };
		    }
		     
			@Override
		    protected void onPostExecute(String[] results) {
		        
		    	// Runs on the main thread. Delivery happens only if the callback is still set and
		    	// accepts the request.
		    	deliverResult(results);
		        super.onPostExecute(results);
		    }
		};
		
		this.request = request;
		this.retryCount = retryCount;
		this.errorHandler = errorHandler;
	}
	
	public HttpRequestTask(Context context, 
			PairedFlagIntent request, TaskCallback handler, TaskCallback errorHandler) {
		
		// The short constructor makes a single attempt.
		this(context, request, 1, handler, errorHandler);
	}
	
	@Override
	public final TaskCallback createHandler(PairedFlagIntent request) {
		
		return errorHandler;
	}
	
	@Override
	public final void start() {
		
		// An incomplete request throws before any network work starts.
		if (!validateRequest(request)) {
			throw new IllegalArgumentException("Request parameter incomplete!");
		}

		// buildUrls runs here, on the caller's thread, before the launch. Any extras it sets on
		// the request, such as "non-utf8", are therefore in place before the background fetch
		// reads them. onPreExecute is called after the launch.
		FileUtils.executeTask(asyncTask, buildUrls(request));
		onPreExecute();
	}
	
	@Override
	public final void cancel() {
		
		// The callbacks are nulled first so that deliverResult drops any result that still
		// arrives.
		callback = null;
		errorHandler = null;
		asyncTask.cancel(true);
		onCancelled();
	}
	
	protected void deliverResult(String[] results) {
		
		if (callback != null && callback.canRequest(request)) {			
			callback.onResponse(process(request, results));			
		}
	}
	
	protected void onPreExecute() {}
	
	protected void onCancelled() {}
	
	protected String[] fetchUrls(String... urls) throws IOException {
		 
		String[] contents = new String[urls.length];
	    
		for (int i = 0; i < urls.length; i++) {
			
			// Each body is trimmed. An IOException on any URL aborts the whole batch, and the
			// retry loop fetches every URL again.
			contents[i] = NetUtil.httpRequest(getContext(), 
					urls[i], request.getBooleanExtra("non-utf8", false)).trim();
		}
		
		return contents;
	}
}
