/*
 * Supplies a criteria handler, and wraps a data connector with a cache that uses the given engine,
 * handler registry and property map.
 */
package com.valletro.dataManager;

import java.util.Map;
import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;

public interface CacheProvider {

	DataHandler<?, Criteria> createHandler();

	DataConnector<?, Criteria> wrapCache(IMDFCacheEngine engine, DataConnector<?, Criteria> connector, HandlerRegistry handlerRegistry,
			Map<Object, Object> props);

}
