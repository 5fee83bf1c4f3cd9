package com.valletro.dataManager;

import app.chart3.TimedChartInfo;
import app.market.ChartInfoModel;
import app.settings.Criteria;

/**
 * An abstract base class for time-based chart caches, such as intraday or
 * historical chart series. Supports handling of reference counting,
 * session-based cloning, and value refreshing based on activity state.
 *
 * @param <I> the chart info type (extends {@link TimedChartInfo})
 * @param <T> the value wrapper type (extends {@link ChartInfoModel})
 * @param <S> the criteria type (extends {@link Criteria})
 */
abstract class AbstractTimedCache<I extends TimedChartInfo, T extends ChartInfoModel<I>, S extends Criteria>
		extends CompositeCache<T, S> {

	/**
	 * Constructs an abstract timed cache.
	 *
	 * @param prefix prefix of type name
	 * @param count  capacity
	 * @param table1 first-level cache
	 */
	public AbstractTimedCache(String prefix, int count, IMDFCacheEngine.CacheTable<T, S> table1) {
		super(prefix, count, table1);
	}

	@Override
	public int findIndex(int key, Object tag, T value) {
		// Adds a reference and returns the new count. countOf is the matching release.
		value.retain();
		return value.getRefCount();
	}

	@Override
	public T take(int key, Object tag) {
		// On a miss, a CacheKey is unwrapped to its inner tag to fetch the base entry. Every hit,
		// new or cached, passes through loadInto.
		T value = super.lookup(key, tag);
		if (value == null) {
			if (tag instanceof AbstractCacheResolver.CacheKey) {
				value = super.take(key, ((AbstractCacheResolver.CacheKey) tag).param);
			} else {
				value = super.take(key, tag);
			}
		}
		if (value != null) {
			this.loadInto(key, tag, value);
		}
		return value;
	}

	protected abstract void loadInto(int key, Object tag, T target);

	@Override
	public int countOf(int key, Object tag, T value) {
		value.release();
		return value.getRefCount();
	}

	@Override
	public boolean isUpToDate(int key, Object tag, T value) {
		return value.isActive2();
	}

	@Override
	public boolean isReleased(int key, T value) {
		return value.isReleased();
	}

	@Override
	protected T transformValue(int key, Object tag, Object trans, int session, T orig) {
		// -1 means no session. A different session gets an unfiltered copy keyed with "-SES" and
		// the session, e.g. "X-5-SES2", stored under its own composite key.
		if (session == -1) {
			return orig;
		}
		if (orig.getIndex() == session) {
			return orig;
		}
		String cf = orig.getInfo().getView().getKey().toString();
		T nv = (T) orig.copyFor(null);
		nv.setIndex(session);
		nv.getInfo().getView().setKey(cf + "-SES" + session);
		super.putItem(key, super.createKey(tag, trans, session), nv);
		return nv;
	}

}
