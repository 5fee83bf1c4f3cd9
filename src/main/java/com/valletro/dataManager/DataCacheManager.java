/*
 * Registry that maps int table ids to cache tables and routes engine calls to them. keyResolver
 * turns a request or an item into a table id. Items handed out by get and fetchItems are stamped
 * with the table's cache type as key and with owner as group. flush, clear and close visit every
 * table and print each table's exception instead of passing it on, so one failing table does not
 * stop the rest. Patch values live in a PatchConfigStore that is created on first use and written
 * back only by close.
 */
package com.valletro.dataManager;

import com.valletro.util.ExceptionThrower;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.model3.AbstractModel;
import app.settings.Criteria;

public class DataCacheManager implements IMDFCacheEngine {

	/**
	 * Table id to table; filled only by register, which also tells each table its own id.
	 */
	private Map<Integer, CacheTable<?, ?>> caches = new HashMap<Integer, CacheTable<?, ?>>();
	private CacheKeyResolver keyResolver;
	private PatchConfigStore patchConfig;

	/**
	 * Group stamped on items handed out by get and fetchItems; it stays 0 until setOwner is
	 * called.
	 */
	private int owner;

	public DataCacheManager(CacheKeyResolver keyResolver) {
		this.keyResolver = keyResolver;
	}

	@Override
	public void flush() {
		for (CacheTable<?, ?> table : caches.values()) {
			try {
				table.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void close() {
		for (CacheTable<?, ?> table : caches.values()) {
			try {
				table.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (patchConfig != null) {
			patchConfig.save();
		}
	}

	@Override
	public void setOwner(int owner) {
		this.owner = owner;
	}

	@Override
	public int getOwner() {
		return owner;
	}

	@Override
	public void clear() {
		for (CacheTable<?, ?> table : caches.values()) {
			try {
				table.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void delete(int tableId, int code, Object key) {
		@SuppressWarnings("unchecked")
		CacheTable<Object, Criteria> table = (CacheTable<Object, Criteria>) caches.get(tableId);
		if (table != null) {
			table.delete(code, key);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(int tableId, int code, Object key) {
		@SuppressWarnings("unchecked")
		CacheTable<Object, Criteria> table = (CacheTable<Object, Criteria>) caches.get(tableId);
		if (table != null) {
			T item = (T) table.take(code, key);

			if (item instanceof AbstractModel) {
				((AbstractModel) item).setKey(table.getCacheType());
				((AbstractModel) item).setGroup(owner);
			}
			return item;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends AbstractModel, S extends Criteria> S load(List<T> items) {
		// Only the first item picks the table, so the list must be non-empty, since an empty list
		// makes get(0) throw; an unregistered id returns null.
		CacheTable<T, S> table = (CacheTable<T, S>) caches.get(keyResolver.resolveItemKey(items.get(0)));
		if (table != null) {
			return table.fromList(items);
		}

		return null;
	}

	@Override
	public int getPatchValue(String prefix, int code) {
		return getConfigStore().getValue(prefix, code);
	}

	@Override
	public synchronized <M extends Criteria> void register(int categoryID, CacheTable<?, M> table) {
		if (table != null) {
			// Registering an id a second time is rejected through ExceptionThrower; a null table
			// is skipped without any error.
			if (caches.containsKey(categoryID)) {
				ExceptionThrower.throwIllegalArgument(
						"The cache type has been already registered by this CR:" + caches.get(categoryID));
			}
			caches.put(categoryID, table);
			table.setCacheType(categoryID);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends AbstractModel, S extends Criteria> T[] fetch(short msgId, S kit) {
		int cacheKey = keyResolver.resolveKey(msgId, kit);
		// -1 from the resolver means that no table handles this message, and the caller gets null.
		if (cacheKey != -1) {
			return fetchItems(cacheKey, kit);
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractModel, S extends Criteria> T[] fetchItems(int cacheKey, S kit) {
		CacheTable<T, S> cache = (CacheTable<T, S>) caches.get(cacheKey);
		if (cache != null) {
			T[] modules = cache.resolveAll(kit);
			if (modules != null) {
				for (T m : modules) {
					// Null entries in the result are returned as they are, without a key or group.
					if (m != null) {
						m.setKey(cache.getCacheType());
						m.setGroup(owner);
					}
				}
			}
			return modules;
		}

		return null;
	}

	@Override
	public void setPatchValue(String prefix, int code, int value) {
		getConfigStore().setValue(prefix, code, value);
	}

	/**
	 * The store is created under the manager's lock, and its constructor reads the patch file at
	 * that moment; close saves it only if it was ever created.
	 */
	synchronized PatchConfigStore getConfigStore() {
		if (patchConfig == null) {
			patchConfig = new PatchConfigStore();
		}

		return patchConfig;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends AbstractModel, S extends Criteria> CacheTable<T, S> getTable(int tableId) {
		return (CacheTable<T, S>) caches.get(tableId);
	}

}
