/*
 * Base request listener that sends failures, timeouts and errors to one abstract handleError, and
 * does nothing on cancel, prepared and sent events. Timeouts and errors are logged first, and a
 * timeout also posts PageState(0) on the default EventBus unless the request's status code is 547.
 */
package app.core2;

import com.valletro.mwinner.Util;

import app.data.PageState;
import q2.Request;

import org.greenrobot.eventbus.EventBus;

public abstract class AbstractRequestCallback implements Request.Listener {

	@Override
	public void onCancel() {
	}

	@Override
	public void onFailure(Request request, Object result) {
		handleError(request, new Exception("Operation Fail"));
	}

	@Override
	public void onPrepared(Request request) {
	}

	@Override
	public void onTimeout(Request request, Exception exception) {
		Util.logException(exception);
		if (request.getStatusCode() != 547) {
			EventBus.getDefault().post(new PageState(0));
		}
		handleError(request, exception);
	}

	@Override
	public void onSent(Request request) {
	}

	@Override
	public void onError(Request request, Exception exception) {
		Util.logException(exception);
		handleError(request, exception);
	}

	public abstract void handleError(Request request, Exception exception);

}
