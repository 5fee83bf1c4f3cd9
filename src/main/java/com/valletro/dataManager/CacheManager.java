package com.valletro.dataManager;

import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import settings.Request;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Holds cache connectors and maps data handlers to them. configure and setCacheSize prepare it,
 * while start and shutdown bound its lifetime.
 */
public interface CacheManager {
	DataConnector<?, Request> createCache2(IMDFCacheEngine data, HandlerRegistry pref, Map<Object, Object> args) throws URISyntaxException;

	void configure(Map<Object, Object> args) throws URISyntaxException;

	void setCacheSize(int size);

	void register(DataConnector<?, Request> conn, DataHandler<?, Request> handler);

	DataConnector<?, Request>[] getCaches();

	DataConnector<?, Request> getDefaultCache();

	DataConnector<?, Request> getCache(DataHandler<?, Request> handler);

	boolean isConnected();

	void shutdown();

	void start();

}
