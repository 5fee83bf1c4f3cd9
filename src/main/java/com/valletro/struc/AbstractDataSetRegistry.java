/*
 * Stores data sets by key in a Map whose concrete type each subclass supplies through createMap.
 */
package com.valletro.struc;

import java.util.Map;

public abstract class AbstractDataSetRegistry implements DataSetRegistry {
	/**
	 * The field initializer runs createMap before any subclass constructor body, so an override
	 * must not rely on subclass fields.
	 */
	private Map<Object, DataSet<?>> registry = createMap();

	@Override
	public void clearResource() {
		registry.clear();
	}

	@Override
	public void put(Object vKey, DataSet<?> ds) {
		registry.put(vKey, ds);
	}

	@Override
	public DataSet<?> get(Object vKey) {
		return registry.get(vKey);
	}

	@Override
	public DataSet<?> remove(Object vKey) {
		return registry.remove(vKey);
	}

	protected abstract Map<Object, DataSet<?>> createMap();
}
