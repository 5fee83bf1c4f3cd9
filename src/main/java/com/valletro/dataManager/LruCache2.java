/*
 * Cache resolver whose entries live in a private LruCache; lookup, putItem, the purge ratios and
 * reset go straight to it, and take is a plain lookup. The LruCache is an anonymous subclass that
 * calls back into this object for key creation, release checks, clearing, replace, keep and
 * freshness decisions. Subclasses therefore shape eviction by overriding those hooks here, and
 * they build items on a miss themselves before calling putItem.
 */
package com.valletro.dataManager;

import app.settings.Criteria;

abstract class LruCache2<T, S extends Criteria> extends AbstractCacheResolver<T, S> {
	private final LruCache<T, S> lru;

	/**
	 * Without an explicit pool size, the LRU is built with a pool size of 3.
	 */
	public LruCache2(String portName) {
		this(portName, 3);
	}

	/**
	 * Subclass hook: returning null makes the LRU fall back to its own default key.
	 */
	protected LruCache.LruKey newKey(int criteria, Object timeBasis) {
		return null;
	}

	public T lookup(int criteria, Object timeBasis) {
		return lru.take(criteria, timeBasis);
	}

	public void putItem(int criteria, Object timeBasis, T T) {
		lru.putEntry(criteria, timeBasis, T);
	}

	public void setMaxPurgeRatio(double maxPurgeRatio) {
		lru.setMaxPurgeRatio(maxPurgeRatio);
	}

	public void setMinPurgeRatio(double minPurgeRatio) {
		lru.setMinPurgeRatio(minPurgeRatio);
	}

	@Override
	public void reset() {
		lru.reset();
	}

	@Override
	public void clearItem(int criteria, T T) {
		super.clearItem(criteria, T);
	}

	/**
	 * The dirty argument is ignored, and the entry is always invalidated with false.
	 */
	@Override
	public void invalidate(int criteria, Object timeBasis, boolean dirty) {
		lru.invalidate(criteria, timeBasis, false);
	}

	@Override
	public T[] resolveAll(S criteriaItem) {
		// The LRU is purged before every full resolve, so the resolve runs after that purge.
		lru.purge();
		return super.resolveAll(criteriaItem);
	}

	@Override
	public T take(int criteria, Object timeBasis) {
		return lookup(criteria, timeBasis);
	}

	public LruCache2(String portName, int poolSize) {
		// The resolver name gets the PASS-LRU- prefix, while the LruCache itself receives the bare
		// portName.
		super("PASS-LRU-" + portName);
		lru = new LruCache<T, S>(null, portName, poolSize, true) {
			@Override
			protected LruKey newKey(int criteria, Object timeBasis) {
				LruCache.LruKey datum = LruCache2.this.newKey(criteria, timeBasis);
				if (datum != null) {
					return datum;
				}

				return super.newKey(criteria, timeBasis);
			}

			@Override
			public boolean isReleased(int criteria, T itemT) {
				return LruCache2.this.isReleased(criteria, itemT);
			}

			@Override
			public void clearItem(int criteria, T itemT) {
				// LruCache's own cleanup runs first, then the outer resolver's clearItem hook.
				super.clearItem(criteria, itemT);
				LruCache2.this.clearItem(criteria, itemT);
			}

			@Override
			public boolean replace(int criteria, Object itemT3, T itemT2) {
				return LruCache2.this.replace(criteria, itemT3, itemT2);
			}

			@Override
			public boolean shouldKeep(int criteria, Object itemT2, T itemT3) {
				return LruCache2.this.shouldKeep(criteria, itemT2, itemT3);
			}

			@Override
			public boolean isUpToDate(int criteria, Object itemT2, T itemT3) {
				return LruCache2.this.isUpToDate(criteria, itemT2, itemT3);
			}
		};
	}
}
