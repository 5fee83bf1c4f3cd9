package com.valletro.dataManager;

import java.util.Map;

/**
 * Pluggable factory for cache engines configured through a key/value map.
 */
public interface CacheEngineFactory2 {
	/**
	 * Create a cache engine using the provided arguments.
	 */
	IMDFCacheEngine create(Map<Object, Object> args);
}
