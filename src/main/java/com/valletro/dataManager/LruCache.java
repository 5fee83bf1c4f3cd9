/*
 * Holds values in a concurrent map keyed by code and payload, in front of an optional delegate
 * table. take returns a cached value or loads one from the delegate when it is missing or no
 * longer up to date, and purgeEntries evicts entries the delegate reports as released, storing
 * each before clearing it. Most table methods forward to the delegate when it exists and otherwise
 * fall back to the base resolver, a fixed result or nothing. Per-key locks from lockFor guard
 * loads, puts and invalidations, while the map handles concurrent reads. close pushes every cached
 * value to the delegate and then closes it.
 */
package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;
import com.valletro.util.ExceptionThrower;
import com.valletro.util.ParseUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LruCache<T, S extends Criteria>
  extends AbstractCacheResolver<T, S> {
	/**
	 * Time of the last purge run; the elapsed milliseconds divided by 100 cap how many entries an
	 * automatic purge may remove.
	 */
	private long lastPurgeTime;
	private final Map<LruKey, T> cacheMap;
	/**
	 * Fraction of the entry count that an automatic purge removes at least; defaults to 0.1.
	 */
	private double minPurgeRatio;
	/**
	 * Fraction of the entry count that an automatic purge removes at most, unless the minimum is
	 * larger; defaults to 0.5.
	 */
	private double purgeFactor;
	/**
	 * May be null, which makes this a pass-through tier named PASS-LRU.
	 */
	private final IMDFCacheEngine.CacheTable<T, S> delegate;

	public LruCache(
	  IMDFCacheEngine.CacheTable<T, S> delegate, int cacheSize, boolean examine) {
		this(delegate, "", cacheSize, examine);
	}

	/**
	 * A null table gives "PASS-LRU", or "PASS-LRU-m" for a non-empty m; otherwise the name is
	 * "LRU-" plus the table's name and m is ignored.
	 */
	private static String makeName(IMDFCacheEngine.CacheTable t, String m) {
		StringBuilder builder = new StringBuilder();
		if (t == null) {
			builder.append("PASS-LRU");
			if (!ParseUtils.isEmptyString(m)) builder.append("-").append(m);
		} else builder.append("LRU-").append(t.getName());
		return builder.toString();
	}

	/**
	 * Rechecks release under the caller's lock, then stores and clears the value; true tells the
	 * caller to remove the entry from the map.
	 */
	private boolean purgeIfStale(LruKey key, T value) {
		int code = key.code;
		if (isReleased(code, value)) {
			store(code, value);
			clearItem(code, value);
			return true;
		}
		return false;
	}

	public void purge() {
		purgeEntries(-1);
	}

	/**
	 * Removes up to count released entries in the hash map's iteration order, not by access. For
	 * count -1 with 200 entries, the default ratios and 3000 ms since the last purge: ratioCount
	 * is 100, the time cap is 30, min gives 30, max with 20 gives 30. An empty map returns early
	 * without updating lastPurgeTime.
	 */
	public void purgeEntries(int count) {
		if (cacheMap.isEmpty()) return;
		Set<Map.Entry<LruKey, T>> entries = cacheMap.entrySet();
		Iterator<Map.Entry<LruKey, T>> iterator = entries.iterator();
		int current = 0;
		if (count == -1) {
			int ratioCount = (int) (entries.size() * purgeFactor);
			count = Math.max((int) (entries.size() * minPurgeRatio),
			  Math.min(ratioCount, (int) ((System.currentTimeMillis() - lastPurgeTime) / 100)));
		}
		while (iterator.hasNext()) {
			Map.Entry<LruKey, T> entry = iterator.next();
			if (current >= count) break;
			LruKey key = entry.getKey();
			// Checked once without the lock to skip busy entries cheaply, and again inside
			// purgeIfStale under the lock.
			if (isReleased(entry.getKey().code, entry.getValue())) {
				synchronized (super.lockFor(key.code, key.payload)) {
					if (purgeIfStale(entry.getKey(), entry.getValue())) {
						iterator.remove();
						++current;
					}
				}
			}
		}
		lastPurgeTime = System.currentTimeMillis();
	}

	/**
	 * Frees at most one released entry before adding, then puts under the key's lock, replacing
	 * any existing value.
	 */
	public void putEntry(int code, Object arg, T value) {
		purgeEntries(1);
		synchronized (super.lockFor(code, arg)) {
			LruKey key = newKey(code, arg);
			cacheMap.get(key);
			cacheMap.put(key, value);
		}
	}

	/**
	 * Hook for subclasses that need a different key type.
	 */
	protected LruKey newKey(int code, Object arg) {
		return new LruKey(code, arg);
	}

	/**
	 * Uses the delegate's code parsing when the delegate is a resolver, so both tiers read codes
	 * the same way.
	 */
	@Override
	protected int lookupIndex(CharSequence input) {
		if (delegate != null && delegate instanceof AbstractCacheResolver)
			return ((AbstractCacheResolver) delegate).lookupIndex(input);
		return MdfUtils.parseCode(input);
	}

	/**
	 * Sets purge defaults of 0.5 and 0.1; a negative cacheSize throws IllegalArgumentException.
	 */
	public LruCache(IMDFCacheEngine.CacheTable<T, S> delegate, String m, int cacheSize, boolean purge) {
		super(makeName(delegate, m));
		this.lastPurgeTime = System.currentTimeMillis();
		this.purgeFactor = 0.5d;
		this.minPurgeRatio = 0.1f;
		if (cacheSize < 0)
			throw new IllegalArgumentException("Invalid 'LRUCacheSize' in the arguments:" + cacheSize);
		this.delegate = delegate;
		this.cacheMap = new ConcurrentHashMap<>();
	}

	/**
	 * Values above 1 are rejected; there is no lower bound.
	 */
	public void setMaxPurgeRatio(double maxPurgeRatio) {
		if (maxPurgeRatio > 1) ExceptionThrower.throwIllegalArgument("The maximum value of min purge ratio is 1.0d");
		this.purgeFactor = maxPurgeRatio;
	}

	/**
	 * Values below 0.1 are rejected.
	 */
	public void setMinPurgeRatio(double minPurgeRatio) {
		if (minPurgeRatio < 0.1D) ExceptionThrower.throwIllegalArgument("The minimum value of min purge ratio is 0.1d");
		this.minPurgeRatio = minPurgeRatio;
	}

	/**
	 * With no delegate nothing happens. Each entry is stored on this tier and then on the delegate
	 * before the delegate is closed; the map itself is left as is.
	 */
	@Override
	public void close() {
		if (delegate == null) return;
		for (Map.Entry<LruKey, T> entry : cacheMap.entrySet()) {
			LruKey key = entry.getKey();
			T value = entry.getValue();
			int code = key.code;
			super.store(code, value);
			delegate.store(code, value);
		}
		delegate.close();
	}

	/**
	 * Without a delegate every value counts as released, so a purge may remove any entry.
	 */
	@Override
	public boolean isReleased(int code, T value) {
		if (delegate != null) return delegate.isReleased(code, value);
		return true;
	}

	@Override
	public void write(int code, Object key) {
		if (delegate != null) delegate.write(code, key);
	}

	@Override
	public void delete(int code, Object key) {
		if (delegate != null) delegate.delete(code, key);
	}

	@Override
	public int countOf(int code, Object value, T key) {
		if (delegate != null) return delegate.countOf(code, value, key);
		return super.countOf(code, value, key);
	}

	/**
	 * The map is emptied first, then clearItem runs on each value taken from the copy.
	 */
	@Override
	public void reset() {
		Map clr = new HashMap(this.cacheMap);
		this.cacheMap.clear();
		for (Map.Entry entry : (Set<Map.Entry>) clr.entrySet()) {
			clearItem(((LruKey) entry.getKey()).code, (T) entry.getValue());
		}
	}

	@Override
	public T createItem(int code, Object arg) {
		if (delegate != null) return delegate.createItem(code, arg);
		return null;
	}

	/**
	 * Stores on this tier and then on the delegate, if any.
	 */
	@Override
	public void store(int code, T key) {
		super.store(code, key);
		if (delegate != null) delegate.store(code, key);
	}

	@Override
	public void clearItem(int code, T key) {
		if (delegate != null) delegate.clearItem(code, key);
		else super.clearItem(code, key);
	}

	@Override
	public boolean replace(int code, Object arg, T value) {
		if (delegate != null) return delegate.replace(code, arg, value);
		else return super.replace(code, arg, value);
	}

	@Override
	public S fromList(List args) {
		if (delegate != null) return delegate.fromList(args);
		return null;
	}

	/**
	 * The base invalidation always runs. Only a key that is cached here goes further: the delegate
	 * is invalidated, then the value is either handed back to the delegate through replace when
	 * shouldKeep holds, or removed here and cleared.
	 */
	@Override
	public void invalidate(int code, Object arg, boolean flag) {
		super.invalidate(code, arg, flag);
		synchronized (super.lockFor(code, arg)) {
			LruKey key = newKey(code, arg);
			T value = cacheMap.get(key);
			if (value != null) {
				if (delegate != null) delegate.invalidate(code, arg, flag);
				if (shouldKeep(code, arg, value)) {
					if (delegate != null) delegate.replace(code, arg, value);
				} else {
					cacheMap.remove(key);
					clearItem(code, value);
				}
			}
		}
	}

	@Override
	public T[] createArray(int size) {
		if (delegate != null) return delegate.createArray(size);
		return null;
	}

	@Override
	public boolean hasItem(int code, Object key) {
		if (delegate != null) return delegate.hasItem(code, key);
		return false;
	}

	@Override
	public void removeItem(int code, Object key) {
		if (delegate != null) delegate.removeItem(code, key);
	}

	@Override
	public T[] resolveAll(S request) {
		this.purge();
		return super.resolveAll(request);
	}

	@Override
	public boolean shouldKeep(int code, Object key, T value) {
		if (delegate != null) return delegate.shouldKeep(code, key, value);
		return super.shouldKeep(code, key, value);
	}

	@Override
	public int findIndex(int code, Object str, T p) {
		if (delegate != null) return delegate.findIndex(code, str, p);
		return super.findIndex(code, str, p);
	}

	/**
	 * Under the key's lock, a miss or a value that is not fresh reloads from the delegate. A null
	 * load is not cached. Before a load from the delegate, one stale entry is purged, outside the
	 * key's lock and before the new value, released until its caller retains it, is stored.
	 */
	@Override
	public T take(int code, Object arg) {
		// Unlocked read that only decides whether to purge one entry before a likely load.
		T cached = cacheMap.get(newKey(code, arg));
		if (delegate != null && (cached == null || !isUpToDate(code, arg, cached))) purgeEntries(1);
		synchronized (super.lockFor(code, arg)) {
			LruKey key = newKey(code, arg);
			// Read again under the lock, since another thread may have loaded or removed the value
			// meanwhile.
			T value = cacheMap.get(key);
			if (value == null) value = loadAndStore(key, code, arg);
			else if (!isUpToDate(code, arg, value)) {
				cacheMap.remove(key);
				clearItem(code, value);
				value = loadAndStore(key, code, arg);
			}
			return value;
		}
	}

	/**
	 * Without a delegate cached values always count as current, so take never reloads them.
	 */
	@Override
	public boolean isUpToDate(int code, Object arg, T key) {
		if (delegate != null) return delegate.isUpToDate(code, arg, key);
		return true;
	}

	/**
	 * A non-null delegate value is cached, and when it is an AbstractModel its user data is set to
	 * the key's lock object. A null is returned without caching, so the next take asks the
	 * delegate again.
	 */
	private T loadAndStore(LruKey key, int code, Object arg) {
		T value = (delegate != null) ? delegate.take(code, arg) : null;
		if (value != null) {
			cacheMap.put(key, value);
			if (value instanceof AbstractModel) ((AbstractModel) value)
				                                    .setUserData(super.lockFor(code, arg));
		}
		return value;
	}

	/**
	 * Map key made of a code and a payload; equal when codes match and the payloads are both null
	 * or equal.
	 */
	protected static class LruKey {
		int code;
		Object payload;

		LruKey(int header, Object payload) {
			this.code = header;
			this.payload = payload;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof LruKey) {
				LruKey rKey = (LruKey) o;
				return (this.code == rKey.code &&
				          (this.payload == null && rKey.payload == null || (
				            this.payload != null && this.payload.equals(rKey.payload))));
			}
			return false;
		}

		/**
		 * Code XOR payload hash, with 1 standing in for a null payload, so code 5 with a null
		 * payload hashes to 4.
		 */
		@Override
		public int hashCode() { return this.code ^ (this.payload == null ? 1 : payload.hashCode()); }

		@Override
		public String toString() {
			return new StringBuilder(20).append("RKey:[").append(this.code)
			                            .append(',').append(this.payload).append("]").toString();
		}
	}
}
