package app.core2;

import com.valletro.mwinner.Util;

import app.data.PageState;
import app.network.Request;

import p9.c_2;

public abstract class AbstractRequestCallback implements Request.Callback {

	@Override
	public void onCancel() {
	}

	@Override
	public void onResult(Request request, Object result) {
		handleError(request, new Exception("Operation Fail"));
	}

	@Override
	public void onStart(Request request) {
	}

	@Override
	public void onFailure(Request request, Exception exception) {
		Util.logException(exception);
		if (request.getStatusCode() != 547) {
			c_2.c().k(new PageState(0));
		}
		handleError(request, exception);
	}

	@Override
	public void onEnd(Request request) {
	}

	@Override
	public void onError(Request request, Exception exception) {
		Util.logException(exception);
		handleError(request, exception);
	}

	public abstract void handleError(Request request, Exception exception);

}
