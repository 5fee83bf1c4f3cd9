/*
 * Factory contract that builds a CacheManager from a cache engine, a handler registry and a
 * free-form parameter map.
 */
package com.valletro.dataManager;

import java.net.URISyntaxException;
import java.util.Map;
import app.settings.HandlerRegistry;

public interface CacheCreator {

	CacheManager createCache(IMDFCacheEngine engine, HandlerRegistry handlerRegistry, Map<Object, Object> params)
			throws URISyntaxException;
}
