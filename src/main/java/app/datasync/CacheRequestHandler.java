package app.datasync;

import com.valletro.data.http.IHttpServiceClient;
import com.valletro.dataManager.IMDFCacheEngine;

import java.nio.ByteBuffer;

public abstract interface CacheRequestHandler extends app.settings.DataHandler<IHttpServiceClient, app.settings.Criteria> {
	public abstract byte transferBytes(IHttpServiceClient httpServiceClient, IMDFCacheEngine cacheEngine, short paramShort,
			ByteBuffer paramByteBuffer1, ByteBuffer paramByteBuffer2, app.settings.Criteria criteria);
	public abstract String fetchRecord(IHttpServiceClient httpServiceClient, IMDFCacheEngine cacheEngine, short paramShort, app.settings.Criteria criteria);
	public abstract String fetchName(IHttpServiceClient httpServiceClient, IMDFCacheEngine cacheEngine, short paramShort, app.settings.Criteria criteria);
}
