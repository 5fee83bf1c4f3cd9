package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;

/**
 * countOf retains and findIndex releases, so callers pair them around each use. Entries are never
 * kept and are always considered current.
 */
public abstract class ValueCache<M extends AbstractModel> extends AbstractCacheResolver<M, Criteria> {
	
	public ValueCache(String portName) {
		super(portName);
	}

	@Override
	public int findIndex(int criteria, Object item, M t) {
		return t.release();
	}

	@Override
	public M take(int criteria, Object timeBasis) {
		return createItem(criteria, timeBasis);
	}

	@Override
	public int countOf(int criteria, Object itemT1, M t) {
		return t.retain();
	}

	@Override
	public boolean shouldKeep(int criteria, Object itemT1, M t) {
		return false;
	}

	@Override
	public boolean isReleased(int criteria, M t) {
		return t.isReleased();
	}

	@Override
	public boolean isUpToDate(int criteria, Object itemT1, M t) {
		return true;
	}

}
