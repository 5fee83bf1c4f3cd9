package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;
import java.util.ArrayList;
import java.util.Map;

/**
 * Creates the chain of cache tiers for a cache engine.
 *
 * @param <T> The type of data.
 * @param <S> The type of request.
 */
public interface CacheChainFactory<T extends AbstractModel, S extends Criteria> {
	/**
	 * Builds the ordered list of cache tables for the given engine from args.
	 */
	ArrayList<IMDFCacheEngine.CacheTable<? extends T, ? extends S>>
	createChain(IMDFCacheEngine engine, Map<Object, Object> args);
}
