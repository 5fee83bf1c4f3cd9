/*
 * Declares the steps a download task supplies: prepare, check parameters, build URLs, turn fetched
 * strings into a Response, and execute with a callback.
 */
package app.download;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;

public abstract class AbstractDownloadTask implements TaskCallback {

	public abstract void prepare();	
	public abstract boolean validateParams(PairedFlagIntent requestIntent);	
	public abstract String[] createUrls(PairedFlagIntent requestIntent);
	public abstract Response createResponse(PairedFlagIntent requestIntent, String... data);

	public abstract void execute(PairedFlagIntent requestIntent, TaskCallback callback);
	
}
