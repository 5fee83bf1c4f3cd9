/*
 * Provides one offline connector backed only by the cache engine, acting as both cache creator and
 * cache manager. createCache and createClient share one lazily created MDFOfflineClient, which
 * every getter returns. The client answers collectValues from engine.fetch: chart items are marked
 * locked and local, and stock items get a paired default message id. It contacts no server, and
 * isConnected always reports false.
 */
package com.valletro.dataManager;

import app.market.ChartInfoModel;
import app.market.StockDataProvider;
import app.model3.AbstractModel;
import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import java.util.Map;

public class DefaultOfflineClientContainerAndFactory implements CacheManager, CacheCreator {

	private DataConnector<?, Criteria> offlineClient;
	private int mode;

	@Override
	public CacheManager createCache(IMDFCacheEngine cacheEngine, HandlerRegistry handlers, Map<Object, Object> startUpProps) {
		createClient(cacheEngine, handlers, startUpProps);
		return this;
	}

	@Override
	public DataConnector<?, Criteria> createClient(IMDFCacheEngine cacheEngine, HandlerRegistry handlers, Map<Object, Object> startUpProps) {
		// Only the first call creates the client. Later calls, even with a different engine,
		// return that same instance.
		if (this.offlineClient == null) {
			this.offlineClient = new MDFOfflineClient(cacheEngine);
		}
		return offlineClient;
	}
	
	@Override
	public void configure(Map<Object, Object> startUpProps) {
	}

	/**
	 * Must be called after createCache or createClient, since offlineClient is null until one of
	 * them runs.
	 */
	@Override
	public void setCacheSize(int modes) {
		this.mode = modes;
		offlineClient.setClockId(mode);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void register(DataConnector<?, Criteria> cache, DataHandler<?, Criteria> info) {
		// do nothing
	}

	@Override
	public DataConnector<?, Criteria>[] getCaches() {
		return null;
	}

	@Override
	public DataConnector<?, Criteria> getDefaultCache() {
		return offlineClient;
	}

	@Override
	public DataConnector<?, Criteria> getCache(DataHandler<?, Criteria> info) {
		return offlineClient;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void shutdown() {
		// do nothing
	}

	@Override
	public void start() {
		// do nothing
	}

	private static class MDFOfflineClient extends MDFClientAdaptor {

		public MDFOfflineClient(IMDFCacheEngine engine) {
			super(engine);
		}

		@Override
		public int[] collectValues(short msgId, Criteria criteria) {
			if (msgId == 56) {
				return null;
			}
			AbstractModel[] cachedItems = this.getEngine().fetch(msgId, criteria);

			if (cachedItems == null) {
				return null;
			}

			for (AbstractModel item : cachedItems) {
				if (item instanceof ChartInfoModel) {
					ChartInfoModel cache = (ChartInfoModel) item;
					cache.setLocked(true);
					cache.setLocal(false);
					// setLocal is called with false and then true, so the last value passed is
					// true.
					cache.setLocal(true);

				} else if (item instanceof StockDataProvider) {
					int l2MsgId;
					// Maps a message id to its paired id: 1 gives 2, 11 gives 12 and 81 gives 82.
					// Any other id, such as 5, gives -1, which is stored as (short) -1.
					switch (msgId) {
					case 1:
						l2MsgId = 2;
						break;
					case 11:
						l2MsgId = 12;
						break;
					case 81:
						l2MsgId = 82;
						break;
					default:
						l2MsgId = -1;
						break;
					}
					StockDataProvider spItem = (StockDataProvider) item;
					spItem.setDefaultShort((short) l2MsgId);

				} else {
					// Items that are neither chart models nor stock providers are only logged,
					// with their toString text.
					MdfUtils.logWarning("Offline Client", item.toString());
				}
			}
			return null;
		}
	}
}
