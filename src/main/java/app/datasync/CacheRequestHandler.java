/*
 * Contract for handlers that build a request's URL and query string and process its response. Each
 * call receives the HTTP client, the cache engine, a function id and the criteria, and
 * implementations define what the byte returned by handleResponse means.
 */
package app.datasync;

import com.valletro.data.http.IHttpServiceClient;
import com.valletro.dataManager.IMDFCacheEngine;

import java.nio.ByteBuffer;

public abstract interface CacheRequestHandler extends app.settings.DataHandler<IHttpServiceClient, app.settings.Criteria> {
	public abstract byte handleResponse(IHttpServiceClient httpServiceClient, IMDFCacheEngine cacheEngine, short functionId,
			ByteBuffer buffer, ByteBuffer content, app.settings.Criteria criteria);
	public abstract String getQueryString(IHttpServiceClient httpServiceClient, IMDFCacheEngine cacheEngine, short functionId, app.settings.Criteria criteria);
	public abstract String getUrl(IHttpServiceClient httpServiceClient, IMDFCacheEngine cacheEngine, short functionId, app.settings.Criteria criteria);
}
