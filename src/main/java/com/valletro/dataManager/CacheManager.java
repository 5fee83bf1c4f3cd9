/*
 * Interface for a manager that builds data connectors from a cache engine, a handler registry and
 * an argument map, configures itself from such a map, and pairs connectors with handlers so
 * getCache can find the connector for a handler. It also exposes a default cache, every cache,
 * start, shutdown and connection state.
 */
package com.valletro.dataManager;

import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import app.settings.Criteria;
import java.net.URISyntaxException;
import java.util.Map;

public interface CacheManager {
	DataConnector<?, Criteria> createClient(IMDFCacheEngine engine, HandlerRegistry handlerRegistry, Map<Object, Object> args) throws URISyntaxException;

	void configure(Map<Object, Object> args) throws URISyntaxException;

	void setCacheSize(int size);

	void register(DataConnector<?, Criteria> conn, DataHandler<?, Criteria> handler);

	DataConnector<?, Criteria>[] getCaches();

	DataConnector<?, Criteria> getDefaultCache();

	DataConnector<?, Criteria> getCache(DataHandler<?, Criteria> handler);

	boolean isConnected();

	void shutdown();

	void start();

}
