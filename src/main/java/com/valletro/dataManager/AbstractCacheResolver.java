package com.valletro.dataManager;

import collections.EntryVisitor;
import collections.IntKeyMap;
import app.market.SecurityTypeBase;
import app.model3.AbstractModel;
import app.settings.Criteria;
import app.settings.ParamStore;
import com.valletro.util.BitFlags;
import com.valletro.util.ParseUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import app.resource.Revalidatable;

/**
 * This abstract class is used for implementing a cache provider for the
 * {@link IMDFCacheEngine}. It provide a sets of lifecycle methods for syncing
 * data with the underline data store.
 * 
 * @param <T>
 *            the type of value
 * @param <S>
 *            the return type of results
 */
abstract class AbstractCacheResolver<T, S extends Criteria> implements IMDFCacheEngine.CacheTable<T, S> {

	private int cacheType;
	private byte status;
	private List<IMDFCacheEngine.CacheTable<T, S>> listeners;
	private final String name;
	private ConcurrentHashMap<Integer, Object> keyCache;
	private IntKeyMap<Object> cacheStore;
	private Object lock;

	public AbstractCacheResolver(String name) {
		this.cacheType = -99;
		this.status = -1;
		this.listeners = new ArrayList<IMDFCacheEngine.CacheTable<T, S>>(0);
		this.keyCache = new ConcurrentHashMap<Integer, Object>(1);
		this.cacheStore = null;
		this.lock = new Object();
		// A null or empty name falls back to "CacheResolver".
		this.name = ParseUtils.isEmptyString(name) ? "CacheResolver" : name;
	}

	protected final void logSession(String section, int sid) {
		logSessionParam(section, sid, null);
	}

	protected final void logSessionParam(String section, int sid, Object params) {
		StringBuilder sb = new StringBuilder();
		sb.append("SID: ").append(sid);
		if (params != null) {
			sb.append(" OBJECT/PARAM:").append(params.toString());
		}
		MdfUtils.logDebug(name, section, sb.toString());
	}

	protected final void logMessage(String section, String msg) {
		MdfUtils.logDebug(name, section, msg);
	}
	
	public final void flushCache(){
		// The lock covers both the writes and the clear. A delete cannot add an entry between them
		// that would be cleared without being written.
		synchronized (lock) {
			if (cacheStore != null) {
				cacheStore.forEach(new EntryVisitor<Object>() {
					@Override
					public boolean visit(int k, Object v) {
						write(k, v);
						return true;
					}
				});
				cacheStore.clear();
			}
		}
	}

	protected T adjustValue(int key, Object lookup, Object organizationKey, int option,T value) {
		return value;
	}
	
	/**
	 * Subclass can override this for tailored processing
	 */
	protected T finishValue(int key, Object lookup, Object organizationKey, int option,int flag, T value) {
		// An AbstractModel is retained only when BitFlags reports bit 2 of the flag as set.
		if(BitFlags.isSet(flag, 2)){
			if(value instanceof AbstractModel){
				((AbstractModel)value).retain();
			}
		}
		return value;
	}

	/**
	 * Delivery value transform function
	 */
	protected T transformValue(int key, Object lookup, Object organizationKey, int option, T value) {
		return value;
	}

	/**
	 * Get code text representation
	 * @param key code number
	 * @return code text
	 */
	protected final CharSequence getCodeText(int key){
		return MdfUtils.toCode(key);
	}
	
	/**
	 * Code text resolution....
	 * @param cd code text
	 * @return code number.
	 */
	protected int lookupIndex(CharSequence cd){
		return MdfUtils.parseCode(cd);
	}
	
	/**
     * Writes and removes a pending item if it is present.
     */
    protected final boolean evictIfPresent(int key,Object item){
    	// The write and the removal happen under one lock, so a concurrent flushCache cannot write
    	// the same item a second time.
    	synchronized(lock){
    		if(hasItem(key, item)){
    			write(key,item);
    			removeItem(key,item);
    			return true;
    		}else{
    			return false;
    		}
    	}
    }

	@Override
	public final int getCacheType() {
		return cacheType;
	}

	/**
	 * Spacific implementation to do resource cleansing
	 */
	@Override
	public void flush() {
	}

	/**
	 * Spacific implementation to release internal resources.
	 */
	@Override
	public void close() {
	}

	@Override
	public boolean isReleased(int key, T value) {
		return true;
	}

	@Override
	public final Object lockFor(final int code, final Object key) {
		// Two threads may race to create the lock object for the same combined key. putIfAbsent
		// keeps the first one stored, and the loser adopts it, so every caller gets one shared
		// object per combined key. resolveAll synchronizes on that object. Different id/key pairs
		// whose XOR is equal also share one object.
		final int newKey = code ^ (key == null ? 1 : key.hashCode());
		Object idObj = keyCache.get(newKey);
		if (idObj == null) {
			// With a null key and an id below 256, the stored object is the id shifted down by
			// 256. For example, id 5 gives combined key 5 ^ 1 = 4 and stored value -251. In all
			// other cases it is the combined key itself.
			idObj = (code < 256 && key == null) ? Integer.valueOf(code - 256) : new Integer(newKey);
			final Object idObj2 = keyCache.putIfAbsent(newKey, idObj);
			if (idObj2 != null) {
				idObj = idObj2;
			}
		}
		return idObj;
	}

	/**
	 * Spacific implementation to do Resource persistence
	 */
	@Override
	public void write(int key, Object obj) {
	}

	@Override
	public void delete(int key, Object item) {
		// Deleted items are queued in a store that is created on first use. They are persisted
		// later by flushCache or evictIfPresent.
		synchronized(lock){
			if(cacheStore == null){
				cacheStore = new IntKeyMap<Object>();
			}
			cacheStore.put(key, item);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int findIndex(int key, Object lookup,T value) {
		return 0;
	}

	@Override
	public void reset() {
	}

	@Override
	public void store(final int key, final T value) {
	}

	@Override
	public void clearItem(int key, T value) {
		if(value instanceof Revalidatable){
			((Revalidatable) value).clearResource();
		}
	}

	@Override
	public boolean replace(int key, Object item, T value) {
		return false;
	}

	/**
	 * Map the result into required type
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public S fromList(List list) {
		// Returns null for a null or empty list. Entries that are not SecurityTypeBase are
		// skipped.
		if (list != null && !list.isEmpty()) {
			final int ss = list.size();
			final S s = createResult();
			for (int i = 0; i < ss; i++) {
				if (list.get(i) instanceof SecurityTypeBase) {
					final SecurityTypeBase template = (SecurityTypeBase) list
							.get(i);
					final CharSequence cd = template.getDisplayName();
					if (!ParseUtils.isEmpty(cd)) {
						s.addName(cd);
						s.putAttributeAt(cd, i, "param", template.getTag());
						final Object qu = template.getDataQuality();
						// Quality is recorded only for DELAY, and the match is by reference.
						if (qu == Criteria.Delivery.DELAY) {
							s.putAttributeAt(cd, i, "data.quality", qu);
						}
					}
					// The data source is set even when the display name is empty.
					s.putAttribute("datasource", template.feedSourceID());
				}
			}
			return s;
		} else {
			return null;
		}
	}

	@Override
	public void invalidate(int key, Object lookup, boolean flag) {
	}

	@Override
	public boolean hasItem(int key, Object lookup) {
		synchronized(lock){
			// Returns false until the first delete creates the store.
			return (cacheStore == null) ? false : cacheStore.containsKey(key);
		}
	}

	@Override
	public void removeItem(int key, Object lookup) {
		synchronized(lock){
			// Does nothing before the first delete creates the store.
			if(cacheStore==null){
				return ;
			}
			cacheStore.remove(key);
		}
	}

	@Override
	public final void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}

	/**
	 * Loading all the value as per requested by {@code S}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public T[] resolveAll(S cri) {
		final int size = cri.getColumns().length;
		T[] result = createArray(size);
		final boolean aType = cri.isDataReload();
		final int flag = cri.getModelFlags();
		for (int i = 0; i < size; i++) {
			final int key;
			final String[] dirtyTag = cri.getColumns();
			// Columns whose code parses to -1 are skipped, so their slot keeps whatever createArray
			// put there.
			if ((key = lookupIndex(dirtyTag[i])) != -1) {
				final Object item = cri.getValueAt(dirtyTag[i], i);
				final Object lookup = cri.getAt(i);
				final int opt = cri.getSessionId();
				final Object val2;
				final Criteria.Delivery qty = (Criteria.Delivery) cri
						.getAttributeAt(dirtyTag[i], i, "data.quality");
				// A bare item is used as the key only when there is no lookup and the option is
				// -1. In every other case the item, lookup and option are wrapped in a CacheKey.
				if ((lookup == null || lookup == Criteria.EMPTY_CRITERIA) && opt == -1) {
					val2 = item;
				} else {
					val2 = createKey(item, lookup, opt);
				}
				final T val;
				// Taking and finishing a value for the same key and key object is serialized on
				// the shared object returned by lockFor.
				synchronized (lockFor(key, val2)) {
					if (aType) {
						// The entry is invalidated before take, so take already sees it.
						invalidate(key,val2, aType);
					}
					final T tmp = take(key, val2);
					// An explicit take result wins over createItem. The value then passes through
					// adjustValue, then transformValue, then finishValue, in that order.
					val = finishValue(key,item, lookup, opt,flag,transformValue(key, item, lookup, opt,adjustValue(key, item, lookup, opt,(tmp == null) ? createItem(key, val2) : tmp)));

					if(qty!=null && val instanceof AbstractModel){
						((AbstractModel)val).setExtraTag(qty);
					}
					
				}
				result[i] = val;
			}
		}
		return result;
	}
	
	/**
	 * Empty implementation about loading the value , it is expected to sync with {@link #lockFor}
	 * @param key code in number format
	 * @param item key 
	 * @return value
	 */
	@Override
	public T take(int key, Object item){
		return null;
	}

	/**
	 * Empty implementation of shouldKeep
	 */
	@Override
	public boolean shouldKeep(int key, Object item, T value) {
		return false;
	}

	@Override
	public int countOf(int key, Object item, T value) {
		return 0;
	}

	@Override
	public boolean isUpToDate(int key, Object item, T value) {
		return true;
	}

	
	/**
	 * Create a unique key to object
	 */
	protected CacheKey createKey(Object code, Object k, int session) {
		return new CacheKey(code, k, session);
	}

	/**
	 * Key combining a parameter, a criteria and a session
	 * 
	 */
	protected static class CacheKey {

		final Object param;
		final Object criteria;
		final int session;

		CacheKey(Object param, Object criteria, int session) {
			this.param = param;
			this.criteria = criteria;
			this.session = session;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CacheKey)) {
				return false;
			}
			final CacheKey another = (CacheKey) obj;
			// Both directions are tried, and two null fields count as equal.
			final boolean eq1 = (param == null && another.param == null)
					|| (param != null && param.equals(another.param))
					|| (another.param != null && another.param.equals(param));

			if (!eq1) {
				return false;
			}
			final boolean eq2 = (criteria == null && another.criteria == null)
					|| (criteria != null && criteria.equals(another.criteria))
					|| (another.criteria != null && another.criteria
							.equals(criteria));
			if (!eq2) {
				return false;
			}

			return (session == another.session);
		}

		@Override
		public int hashCode() {
			// A null field hashes as 1. For example, null param, null criteria and session 0 give
			// 1 ^ 1 ^ (0 ^ 19) = 19.
			int hc = (param != null) ? param.hashCode() : 1;
			hc ^= (criteria != null) ? criteria.hashCode() : 1;
			return hc ^ (session ^ 19);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("KeyEntry:");
			sb.append('[');
			if (param != null) {
				sb.append("Param:").append(param.toString());
			}
			if (criteria != null) {
				sb.append(',').append("Criteria:").append(criteria.toString());
			}
			sb.append(',').append("Session:").append(session);
			return sb.toString();
		}

	}

	abstract static class Producer {
		public abstract Object create();
	}
	
	/**
	 * create a Criteria
	 */
	public S createResult(){
		return (S) ParamStore.create();
	}
	
}
