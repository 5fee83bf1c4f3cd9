/*
 * Leaves the connector itself in place, only adding an observer to it, and pairs it with a
 * ServerControlHandler.
 */
package com.valletro.dataManager;

import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import com.valletro.util.ParseUtils;
import java.util.Map;

/**
 * Adds a heartbeat observer to the given MDF connector.
 *
 */
public class DefaultControlClientFactory implements CacheProvider {

	@Override
	@SuppressWarnings("unchecked")
	public DataConnector<?, Criteria> wrapCache(IMDFCacheEngine engine, DataConnector<?, Criteria> connector, //
			HandlerRegistry handlerRegistry, Map<Object, Object> startUpProps) {

		// The interval is read as a String and defaults to 30000. The connector is then cast to
		// IMDFClient without a check, so any other type throws ClassCastException.
		int heartBeatInterval = ParseUtils.parseIntOrDefault((String) startUpProps.get("heartBeatInterval"), 30000);
		HeartbeatObserver observer = new HeartbeatObserver(heartBeatInterval);

		((IMDFClient) connector).addObserver(observer);

		return connector;
	}

	@Override
	public DataHandler<?, Criteria> createHandler() {
		return new ServerControlHandler();
	}
}
