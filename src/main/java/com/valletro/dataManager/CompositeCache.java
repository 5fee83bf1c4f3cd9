/*
 * Merged cache that, on a miss, reads one item for the key from each table in its list, combines
 * them into one item, and stores the result in its own LRU. Only primary answers createItem and
 * createArray. Locks nest in a fixed order in both take and invalidate: the composite's lock for
 * the key is taken first, then each table's lock in list order. Keeping that order in any new
 * method avoids two threads holding the same pair of locks in opposite order.
 */
package com.valletro.dataManager;

import java.util.ArrayList;
import java.util.List;
import app.settings.Criteria;

/**
 * Builds items by combining one item from each table in the list. primary is first in the list and
 * alone serves createItem and createArray.
 */
abstract class CompositeCache<T, S extends Criteria> extends LruCache2<T, S> {
	/**
	 * Index 0 is always primary, because the constructor adds it first; later addCache calls
	 * append in call order.
	 */
	private final List<IMDFCacheEngine.CacheTable<T, S>> caches;
	private final IMDFCacheEngine.CacheTable<T, S> primary;

	public CompositeCache(String portName, int poolSize, IMDFCacheEngine.CacheTable<T, S> primary) {
		super(portName, poolSize);
		caches = new ArrayList<IMDFCacheEngine.CacheTable<T, S>>(2);

		addCache(primary);
		this.primary = primary;
	}

	/**
	 * A table added here takes part in every later miss and invalidate; nothing rejects a table
	 * that is already in the list.
	 */
	public void addCache(IMDFCacheEngine.CacheTable<T, S> cache) {
		caches.add(cache);
	}

	public abstract T combine(T... items);

	@Override
	public T createItem(int criteria, Object timeBasis) {
		return primary.createItem(criteria, timeBasis);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void invalidate(int criteria, Object timeBasis, boolean dirty) {
		synchronized (super.lockFor(criteria, timeBasis)) {
			// LruCache2 drops the merged entry first; each table then receives the caller's dirty
			// flag unchanged.
			super.invalidate(criteria, timeBasis, dirty);
			int size = caches.size();
			for (int i = 0; i < size; i++) {
				IMDFCacheEngine.CacheTable<T, S> cache = caches.get(i);
				synchronized (cache.lockFor(criteria, timeBasis)) {
					cache.invalidate(criteria, timeBasis, dirty);
				}
			}
		}
	}

	@Override
	public T[] createArray(int size) {
		return primary.createArray(size);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T take(int criteria, Object timeBasis) {
		
		synchronized (super.lockFor(criteria, timeBasis)) {
			T T = super.take(criteria, timeBasis);
			if (T == null) {
				int size = caches.size();
				// primary.createArray(size) supplies the slot array, one slot per table.
				T items[] = createArray(size);
				for (int i = 0; i < size; i++) {
					IMDFCacheEngine.CacheTable<T, S> cache = caches.get(i);
					synchronized (cache.lockFor(criteria, timeBasis)) {
						items[i] = cache.take(criteria, timeBasis);
						// Each part gets countOf before combine and findIndex after it, both under
						// that table's lock; for a ValueCache part these calls retain and release
						// the part.
						cache.countOf(criteria, timeBasis, items[i]);
					}
				}
				T = combine(items);
				for (int i = 0; i < size; i++) {
					IMDFCacheEngine.CacheTable<T, S> cache = caches.get(i);
					synchronized (cache.lockFor(criteria, timeBasis)) {
						cache.findIndex(criteria, timeBasis, items[i]);
					}
				}
				// The combined item is stored under the same criteria and basis, so the next take
				// for this key is answered by super.take.
				putItem(criteria, timeBasis, T);
			}
			return T;
		}
	}
}
