/*
 * Keeps a reference-counted working set of values indexed by message id, security id, the hash of
 * a key object and a window id, and runs incoming stream requests on the target's thread pool.
 * Each level below the top map is an IntKeyMap. Callers take the working-set lock only to find or
 * create a message map, then do all deeper reads and writes under that message map's own lock.
 * addValuesWithTimeout, releaseValues and the lookups share this path, while reset detaches the
 * whole top level at once. Timeout entries are checked by a background monitor that calls
 * onTimeout in subclasses, and handleStream caps direct submissions with a counter and queues the
 * excess for a single dispatcher.
 */
package app.settings;

import com.valletro.dataManager.BufferPool;
import com.valletro.dataManager.IMDFCacheEngine;
import com.valletro.dataManager.MdfUtils;
import com.valletro.util.Logger2;
import com.valletro.util.ParseUtils;

import collections.EntryVisitor;
import collections.IntKeyMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class WorkingSetHandler<S> implements DataHandler<S, Criteria> {

    // Maps a key object to its third-level slot. Null goes to 0, so a null key and any key whose
    // hashCode is 0 share one slot, as do distinct keys with equal hash codes.
    private final int hashKey(Object cacheObj)
    {
        return (cacheObj == null) ? 0 : cacheObj.hashCode();
    }

    // The get and the put form one step only while the caller holds the lock guarding parent, as
    // every caller here does.
    private final IntKeyMap getOrCreateChild(IntKeyMap parent, int id) {
        IntKeyMap child = (IntKeyMap) parent.get(id);
        if (child == null) {
            child = new IntKeyMap();
            parent.put(id, child);
        }

        return child;
    }

    // Called only with the workingSet lock held, because it may insert a new empty message map
    // into the top level.
    private final IntKeyMap getMsgMap(short msgid) {
        // First level map, keyed by message id
    	return getOrCreateChild(workingSet, msgid);
    }

    // Counts requests accepted by handleStream and not yet finished, whether running or queued;
    // each finally block decrements it.
    private AtomicInteger activeCount = new AtomicInteger(0);
    // The 1000 is only an initial capacity; PriorityBlockingQueue grows without bound.
    protected Queue<PendingRequest>  pendingQueue = 
            new PriorityBlockingQueue<PendingRequest>(1000);
    private Future<?> dispatchFuture;
    // Guards queue offers and polls together with the dispatching flag, so a queued request is
    // either drained by the running dispatcher or starts a new one.
    private Object queueLock = new Object();
    // Set under queueLock when a dispatcher is submitted, and cleared by that dispatcher when it
    // finds the queue empty.
    private volatile boolean dispatching = false;
    // Scanned by TimeoutMonitor; additions and iteration both synchronize on the list itself.
    protected List<TimeoutEntry> timeoutEntries = new
            ArrayList<TimeoutEntry>();
            
    // Orders the monitor's empty-list exit against addTimeoutEntry's start check, so an entry
    // added after the monitor decides to stop starts a new monitor.
    private Object monitorLock = new Object();
    private Future<?> monitorFuture;
    
    // Zero-length template for List.toArray, which then allocates an Object[] sized to the list.
    private static final Object[] EMPTY_ARRAY = new Object[0];

    // Holds every argument handleFull needs, so the dispatcher can run the request later.
    class PendingRequest implements Comparable<PendingRequest> {
    	final S target;
        final IMDFCacheEngine engine;
        final short msgid;
        final ByteBuffer param;
        final ByteBuffer buffer;
        final Criteria callback;
        final int priority;
        
        PendingRequest(S target, IMDFCacheEngine engine, short msgid, 
        		ByteBuffer param, ByteBuffer buffer, Criteria callback, int priority) {
            this.target = target;
            this.engine = engine;
            this.msgid = msgid;
            this.param = param;
            this.buffer = buffer;
            this.callback = callback;
            this.priority = priority;        
            
        }

        /**
         * Lower priority values come out first. Ties return 1 rather than 0, so requests of equal
         * priority are not kept in arrival order, and every request created here is at 0.
         */
        @Override
        public int compareTo(PendingRequest that) {
            return this.priority < that.priority ? -1 : 1;
        }
    }      
    
    // Created lazily by getExecutor; it runs the timeout monitor, while stream requests go to the
    // target's own pool.
    protected ScheduledThreadPoolExecutor executor;

    private final String name;
    protected Logger2 logger;
	// Gates only the ADDWSET, ADD-DUP and GETWSET debug logs; releases and removals always log.
	public static boolean logEnabled = false;
	
	// An empty name falls back to "Handler". The name labels both this handler's logger and every
	// logEvent line.
	public WorkingSetHandler(String name) {
		if (ParseUtils.isEmptyString(name))
			name = "Handler";
        this.name = name;
        logger = Logger2.create(name);
    }
	
    protected final void logMessage(String message) {
        logEvent(null, message);
    }

    // All message helpers end here, passing the handler name as the source to MdfUtils.logDebug.
    protected final void logEvent(String type, String message) {
        MdfUtils.logDebug(name, type, message);
    }

    protected final void logWithIds(String tag, String message, short msgid, byte winid, int cacheObjUID) {
        logWithParam(tag, message, msgid, winid, cacheObjUID, null);
    }

    // The given param goes into logDetails's cacheObj slot, so it prints under Cache/UsrObject
    // while Param prints null.
    protected final void logWithParam(String tag, String message, short msgid, byte winid, int cacheObjUID,
    		Object param) {
        logDetails(tag, message, msgid, winid, cacheObjUID, null, param);
    }

    // Builds one line with the ids and the string forms of param and cacheObj, printing null for
    // either when absent.
    protected final void logDetails(String lType, String message, short msgid, byte winid, int cacheObjUID,
    		Object param, Object cacheObj) {
        logEvent(lType, message + " MSGID: " + msgid + " WINID: "
                + winid + " CacheObjUID: " + cacheObjUID + " Param:" + (param == null ? "null" :
                    param.toString()) + " Cache/UsrObject:" + (cacheObj == null ?
                    "null" : cacheObj.toString()));
    }

    protected final void logMsg(String message, short msgid, byte winid, int cacheObjUID) {
        logWithIds(null, message, msgid, winid, cacheObjUID);
    }

    // Registers connObj with the progress monitor stored in callback under cb.progress. A callback
    // without that key is ignored, but callback itself must be non-null.
    protected void notifyProgress(S target, IMDFCacheEngine engine, short msgid, Criteria callback, Object connObj) {
        Criteria.ProgressMonitor monitor = (Criteria.ProgressMonitor) callback.getByKey("cb.progress");

        if (monitor != null)
            monitor.register(connObj);
    }

    // Top level, keyed by message id. Its own monitor guards only this level; each message map is
    // locked separately for the deeper levels.
    private final WorkingSetMap workingSet = new WorkingSetMap();

    private final IntKeyMap auxiliaryMap = new IntKeyMap();

    // Creates an entry keyed by the first security id in values, so values must hold at least one
    // id, and stores key as the entry's param. A monitor is started when the list is empty or the
    // previous run has finished. monitorFuture is read only after the list has been non-empty, and
    // by then a monitor has been submitted.
    protected final void addTimeoutEntry(S target, IMDFCacheEngine engine, short msgid, 
    		int[] values,
    		Object key, byte winid, Object param, long timeoutMillis) {
		
    	TimeoutEntry entry = 
        		new TimeoutEntry(target, engine, msgid, winid, values[0], key, timeoutMillis);
        
    	synchronized (monitorLock) {
    		if (timeoutEntries.isEmpty() || monitorFuture.isDone()) {
    			logger.debug("TIMEMON", "Starting monitor:" + values[0]);
    			monitorFuture = getExecutor().submit(new TimeoutMonitor());
    		}
            synchronized (timeoutEntries) {
            	timeoutEntries.add(entry);
            }
        }
    }
    
	// Work item for TimeoutMonitor. key holds a security id, and param holds the working-set key
	// object that getValue hashes.
	class TimeoutEntry {
    	final S target;
    	final IMDFCacheEngine engine;
    	final short msgid;
    	final byte winid;
        final int key;
        final Object param;
        final long timeoutMs;
        
    	TimeoutEntry(S target, IMDFCacheEngine engine, short msgid, 
        		byte winid, int key, Object param, long timeoutMillis) {
            this.target = target;
            this.engine = engine;
            this.msgid = msgid;
        	this.winid = winid;
            this.key = key;
            this.param = param;
            this.timeoutMs = timeoutMillis;
    	}

    	
    	/**
    	 * Compares the ids by value but param by reference, so entries built from equal but
    	 * distinct key objects are unequal.
    	 */
    	@Override
    	public boolean equals(Object other) {
    		TimeoutEntry that = (TimeoutEntry) other;
    		return msgid == that.msgid && winid == that.winid && key == that.key
    				&& param == that.param;
    	}
    }

	// Called on the monitor thread, inside the timeoutEntries lock, once a value's idle time
	// exceeds its timeout. The entry is dropped afterwards, and the returned byte is not examined.
	public abstract byte onTimeout(S target, IMDFCacheEngine engine, short msgid, 
    		int securityID, Object key, byte winid, 
    		Object obj);
	
    protected final byte nextSequence() {
        return MdfUtils.nextSequence();
    }

    protected final int getIdByName(String code) {
        return MdfUtils.parseCode(code);
    }

    // Searches every window under msgid, securityID and the key's hash for a user object equal to
    // value, removes the first match and returns its window id widened to int, or -1 when nothing
    // matches. Emptied key and security maps are pruned, but the message map stays registered even
    // when empty.
    protected final int removeWorkingSetValue(short msgid, int securityID,
            Object key, Object value) {
        IntKeyMap map;

        // First level
        synchronized (workingSet) {
            map = (IntKeyMap) workingSet.get(msgid);

            if ((map == null) || map.isEmpty())
                return -1;
        }

        synchronized (map) {
            // Second level
            IntKeyMap map2 = (IntKeyMap) map.get(securityID);

            if (map2 != null) {
                // third level
                IntKeyMap map3 = (IntKeyMap) map2.get(hashKey(key));
                
                if (map3 != null) {
                    int[] ks = map3.keys();
                    Object[] vs = map3.values();

                    for (int k = 0, len = ks.length; k < len; k++) {
                        RefCountedValue rcObj = ((RefCountedValue) vs[k]);

                        if (rcObj.userObject.equals(value)) {
                            logWithIds("REMOVEWSET", "", msgid, (byte) ks[k],
                                securityID);

                            map3.remove(ks[k]);

                            if (map3.isEmpty())
                            	map2.remove(hashKey(key));

                            if (map2.isEmpty())
                                map.remove(securityID);

                            return ks[k];
                        }
                    }
                }
            }

            return -1;
        }
    }

    // Decrements the count of the value at each security id for this window and key, and returns
    // the ids whose count reached zero or below; those values are removed and emptied maps are
    // pruned upward. With peekOnly set nothing changes, and the result lists the ids a release
    // would free. Example: a value added twice has count 2. The first release leaves 1 and omits
    // the id; the second drops it to 0, removes it and returns the id.
    protected int[] releaseValues(short msgid, byte winid, int[] securityIDs, Object key,
            boolean peekOnly) {
        IntKeyMap tmpMap;

        // First level
        synchronized (workingSet) {
            tmpMap = (IntKeyMap) workingSet.get(msgid);

            if (tmpMap == null || tmpMap.isEmpty())
                return new int[0];
        }

        int[] arrRet;

        synchronized (tmpMap) {
            boolean firstTime = tmpMap.isEmpty();
            int[] released = !firstTime ? new int[securityIDs.length] : null;
            int k = 0;

            for (int securityID : securityIDs) {
                // Second level
                IntKeyMap itemMap = (IntKeyMap) tmpMap.get(securityID);

                if (itemMap == null)
                    continue;

                // Third level
                int hash = hashKey(key);
                IntKeyMap valueMap = (IntKeyMap) itemMap.get(hash);

                if (valueMap == null)
                    continue;

                RefCountedValue rcObj = (RefCountedValue) valueMap.get(winid);

                if (rcObj == null)
                    continue;

                int refCount;

                // A real release logs the new count; a peek only computes the count a release
                // would leave.
                if (!peekOnly) {
                    refCount = rcObj.release();
                    logDetails("DECREWSET", "RefCount:" + rcObj.getRefCount(), msgid, winid,
                            securityID, key, rcObj);
                } else {
                    // Only check whether a release would drop the last reference
                    refCount = rcObj.peekRelease();
                }

                if (refCount <= 0) {
                    if (!peekOnly) {
                        valueMap.remove(winid);
                        logDetails("REMOVEWSET", "RefCount:" + rcObj.getRefCount(), msgid, winid,
                                securityID, key, rcObj);

                        if (valueMap.isEmpty())
                            itemMap.remove(hash);

                        if (itemMap.isEmpty())
                            tmpMap.remove(securityID);
                    }

                    released[k++] = securityID;
                }
            }

            // Removes the message map only if it is still the one registered for msgid, so a newer
            // map made by a concurrent add stays. The lock order is message map then workingSet,
            // the same as in addValuesWithTimeout.
            synchronized (workingSet) {
                if (tmpMap.isEmpty() && workingSet.get(msgid) == tmpMap)
                    workingSet.remove(msgid);
            }

            if (!firstTime) {
                arrRet = new int[k];
                System.arraycopy(released, 0, arrRet, 0, k);
            } else {
                arrRet = securityIDs;
            }
        }

        return arrRet;
    }

    // Empties the message map but leaves it registered in the working set. The result is -1
    // whether or not anything was cleared.
    protected final int clearMessage(short msgid) {
        IntKeyMap tmpMap;

        synchronized (workingSet) {
            tmpMap = (IntKeyMap) workingSet.get(msgid);

            if (tmpMap == null || tmpMap.isEmpty())
                return -1;
        }

        synchronized (tmpMap) {
            tmpMap.clear();
            return -1;
        }
    }

    protected final boolean releaseValue(short msgid, byte winid, int securityID) {
        return releaseValueForKey(msgid, winid, securityID, null);
    }

    // True when the single id was freed, meaning its count reached zero or below and its value was
    // removed.
    protected final boolean releaseValueForKey(short msgid, byte winid, int securityID, Object key) {
        int[] released = releaseValues(msgid, winid, new int[] { securityID }, key, false);
        return released != null && released.length != 0;
    }

    // Runs on the executor and scans all entries every 1.5 seconds until the list is empty.
    private class TimeoutMonitor implements Runnable {
    	@Override
    	public void run() {
    		
    		while (true) {
    			// Check no more entries stop immediately
    			synchronized (monitorLock) {
    				if (timeoutEntries.isEmpty()) {
    					logEvent("TIMEMON", "Rest: No more timeout");
    					break;
    				}
    			}

	            // The whole scan holds the list lock, so addTimeoutEntry waits until a pass ends;
	            // getAccessTime and onTimeout run inside this lock.
	            synchronized (timeoutEntries) {
	            	Iterator<TimeoutEntry> iterator = timeoutEntries.iterator();

	            	while (iterator.hasNext()) {
	            		TimeoutEntry entry = iterator.next();
	            		S target = entry.target;
	            		IMDFCacheEngine engine = entry.engine;
	            		short msgid = entry.msgid;
	            		int key = entry.key;
	            		Object param = entry.param;
	            		byte winid = entry.winid;
	            		
	                    long currentTimeMillis = System.currentTimeMillis();
	                    // The default getAccessTime returns the current time, so the elapsed time
	                    // is about zero. Entries then time out only when a subclass reports a real
	                    // access time.
	                    long accessTime = getAccessTime(target, engine, msgid, 
	                    		key, param, winid);

	                    logWithIds("TIMEMON", "CHECK TIMEOUT: lAccess:" + accessTime
	                            + ", current: " + currentTimeMillis + " timeout:"
	                            + entry.timeoutMs, msgid, winid, key);

	                    // param fills getValue's key-object argument and key fills its security
	                    // id. A value already released is no longer found, and its entry is
	                    // dropped.
	                    Object cacheObj = getValue(msgid, winid, param, key);

	                    if (cacheObj == null) {
	                        iterator.remove();
	                    } else if ((currentTimeMillis - accessTime) > entry.timeoutMs) {
	                    	WorkingSetHandler.this.onTimeout(target, engine, msgid, 
	                    			key, param, winid, cacheObj);
	                        iterator.remove();
	                    }
	                }
	            }
    			
    			try {
					Thread.sleep(1500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					Thread.currentThread().interrupt();
					return;
				}
    		}
    	}
    }


    // Wraps a working-set value with a count. addValuesWithTimeout acquires once per add and
    // releaseValues releases once per call, removing the value at zero or below.
    public static class RefCountedValue {
        private int refCount = 0;
        private Object userObject;

        public RefCountedValue(Object userObject) {
            this.userObject = userObject;
        }

        public final int release() {
            return --refCount;
        }

        public final int getRefCount() {
            return refCount;
        }

        public final int acquire() {
            return ++refCount;
        }

        /**
         * Returns the count a release would leave without changing it; releaseValues uses it in
         * peek mode.
         */
        final int peekRelease() {
            return refCount - 1;
        }

        public final void setUserObject(Object userObj) {
            this.userObject = userObj;
        }

        /**
         * Omits the user object when it is null or the wrapper itself, which keeps a
         * self-referencing wrapper from recursing into this method.
         */
        @Override
        public String toString() {
            return "RCObj: [" + "Ref:" + refCount
                    + (((userObject == null) || (userObject == this)) ? ""
                                                                      : userObject.toString()) +
                "]";
        }
	}

    // Typed top level: message id to security id to key hash to window id to RefCountedValue.
    @SuppressWarnings("serial")
	private class WorkingSetMap extends IntKeyMap<IntKeyMap<IntKeyMap<RefCountedValue>>> {};
	
    /**
     * Clear the WorkingSet
     */
    @Override
    public final void reset() {
        // The top level is detached first. Each message map is then cleared under its own lock,
        // so a message map held by another thread is left empty too.
        final int[] msgids;
        final Object[] msgMaps;

        synchronized (workingSet) {
        	msgids = workingSet.keys();
        	msgMaps = workingSet.values();
        	logEvent("WSETCLEAR", "WorkingSet");
        	workingSet.clear();
        }

        for (int i = 0; i < msgids.length; i++) {
        	final int msgid = msgids[i];
        	final IntKeyMap map2 = (IntKeyMap) msgMaps[i];

        	synchronized (map2) {
        			
        			// Clears every window map, then each key map, then the message map. A thread
        			// that already holds this message map and rechecks its identity finds it
        			// detached and empty.
        			map2.forEach(new EntryVisitor() {
        				@Override
        				public boolean visit(int key, Object param) {
        					final int securityID = key;
        					IntKeyMap map3 = (IntKeyMap) param;
        					
        					map3.forEach(new EntryVisitor() {
        						@Override
        						public boolean visit(int key2, Object value2) {
        							((IntKeyMap) value2).clear();
        							return true;
        						}
        					});
        					
        					map3.clear();
        			        logEvent("WSETCLEAR", "Security ID Map:" + securityID);
        					return true;
        				}
        			});
        			
        			map2.clear();
    		        logEvent("WSETCLEAR", "MsgMap: " + msgid);
        	}
        }
        	
    }

    // Wraps one security id. The result holds that id when it got a new entry or the message map
    // was empty, and is otherwise empty.
    protected final int[] addValue(short msgid, int securityID, final Object key, byte winid,
            Object value) {
        
        return addValues(msgid, new int[] { securityID }, key, winid, value);
    }
    
    protected final int[] addValues(short msgid, int[] values, final Object key, byte winid,
            Object value) {
        return addValuesWithTimeout(msgid, values, key, winid, value, -1);
    }

    // Adds value at each security id under this window and key hash, and returns the ids that got
    // a new entry; when the message map was empty on entry, the input array itself is returned. An
    // existing entry only gains a reference, so it needs as many releases as adds. Example: adding
    // ids {5,7} where 5 already holds a value returns {7}, and 5's count rises by one.
    protected final int[] addValuesWithTimeout(short msgid, int[] values, final Object key, byte winid,
            Object value, long timeoutMillis) {
    	
		final IntKeyMap tmpMap;

        synchronized (workingSet) {
			tmpMap = getMsgMap(msgid);
        }

		boolean firstTime = false;

        // Lock order is message map then workingSet, matching releaseValues.
        synchronized (tmpMap){
            IntKeyMap current;

            synchronized (workingSet) {
                current = (IntKeyMap) workingSet.get(msgid);
            }

            // A message map dropped from the working set meanwhile is not used
            if (current != tmpMap)
                return addValuesWithTimeout(msgid, values, key, winid, value, timeoutMillis);

            if (tmpMap.isEmpty())
                firstTime = true;

            // When firstTime is set, the caller's array is returned as is. Otherwise new ids are
            // collected here and trimmed to length k at the end.
            int[] arrRet = firstTime ? values : new int[values.length];
            int k = 0;
   
            for (int j = 0, length = values.length; j < length; j++) {
				final int securityID = values[j];
				
                IntKeyMap secMap = getOrCreateChild(tmpMap, securityID);
				IntKeyMap itemMap = getOrCreateChild(secMap, hashKey(key));
				
				RefCountedValue obj = (RefCountedValue) itemMap.get(winid);

				// Duplicate work in progress
				if (obj != null) {
					obj.acquire();

					if (logEnabled) {
						logDetails("ADD-DUP", "RefCount:" + obj.getRefCount(), msgid,
                            winid, values[j], key, value);
                    }
                }
                else {
                    // Add fresh value to the map
                    RefCountedValue rcobj = null;

                    if (!firstTime)
                        arrRet[k++] = values[j];

                    // A RefCountedValue passed in is stored as is, so it shares one count with any
                    // other slot holding the same wrapper.
                    if (value instanceof RefCountedValue)
                        rcobj = (RefCountedValue) value;
                    else {
						rcobj = new RefCountedValue(value);

						// Without a user object the wrapper references itself
                        if (value == null)
                            rcobj.setUserObject(rcobj);
                    }

                    // A fresh entry starts at count 1.
                    rcobj.acquire();
                    if (logEnabled)
                        logDetails("ADDWSET", "RefCount:" + rcobj.getRefCount(),
                            msgid, winid, values[j], key, value);

                    itemMap.put(winid, rcobj);
                }
            }

			if (!firstTime) {
				int[] added = new int[k];

				System.arraycopy(arrRet, 0, added, 0, k);
				arrRet = added;
            }

            return arrRet;
        }
	}

	// Subclasses override this to report real access times. This default makes the monitor measure
	// zero idle time.
	public long getAccessTime(S target, IMDFCacheEngine engine, short msgid,
			int key, Object param, byte winid) {
		return System.currentTimeMillis();
	}

    protected final boolean containsValue(short msgid,
            int securityID, final Object connObj, Object value) {
        return containsValueUsing(msgid, securityID, connObj, value, null);
    }
    
    // Searches all windows under msgid, securityID and connObj's hash for a user object matching
    // value, using cmp when given and value.equals otherwise. value must be non-null when cmp is
    // null.
    protected final boolean containsValueUsing(short msgid,
            int securityID, final Object connObj, Object value,
            Comparator cmp) {
        IntKeyMap map;

        // First level
        synchronized (workingSet) {
            if (workingSet == null)
                return false;

            map = (IntKeyMap) workingSet.get(msgid);

            if (map == null)
                return false;
        }

        // Second level
        synchronized (map) {
			IntKeyMap map2 = (IntKeyMap) map.get(securityID);

            if(map2==null)
            	return false;
            // Third level
			IntKeyMap map3 = (IntKeyMap) map2.get(hashKey(connObj));

            if (map3 == null)
            	return false;

            for (Object obj : map3.values()) {
				Object rptObj = ((RefCountedValue) obj).userObject;

				if (cmp != null) {
					if (cmp.compare(value, rptObj) == 0)
						return true;
				}
				else if (value.equals(rptObj))
					return true;
            }

            return false;
        }
    }

    // Relative read that advances the buffer's position by one.
    protected final byte readByte(ByteBuffer buffer)
    {
        return buffer.get();
    }

    protected void writeByte(ByteBuffer buffer, byte uchar_)
    {
        buffer.put(uchar_);
    }

	// Counts the request and runs it directly on the target's thread pool while the count stays
	// below five; otherwise it queues the request for a single dispatcher. Example: with four
	// requests still counted, the next call gets active 5 and is queued. Queued requests stay
	// counted until handled, so new calls keep queueing while the backlog drains. target must be a
	// DataConnector whose pool is an AbstractExecutorService.
	@Override
	public void handleStream(final S target, final IMDFCacheEngine engine, 
			final short msgid, final ByteBuffer param, 
			final ByteBuffer buffer, final Criteria callback,
			final BufferPool bufferPool) {
		final boolean supported = isSupported(msgid);

        if (msgid == 82)
            System.out.println("Test");

        int active = activeCount.incrementAndGet();

		AbstractExecutorService executor =
			(AbstractExecutorService) ((DataConnector) target).getThreadPool();

        if (active < 5) {
			executor.submit(new Runnable() {
				@Override public void run() {
		            try {
		            	handleFull(target, engine, msgid, param, buffer, 
		            			callback);
		            } catch (Exception e1) {
						e1.printStackTrace();
		            }
		            finally {
	                    // The buffer goes back to bufferPool only for supported message ids, and
	                    // only after handleFull returns, so handleFull can use it throughout.
	                    activeCount.decrementAndGet();

	                    if (supported && bufferPool != null)
	                        bufferPool.release(buffer);
		            }
		        }
		    });
		}
		else {
			// Add to queue
			PendingRequest pending = 
		        new PendingRequest(target, engine, msgid, param, buffer, callback, 0);

			synchronized (queueLock) {
				pendingQueue.offer(pending);

				// dispatchFuture is null only before the first dispatcher; after that the flag
				// alone decides whether to start one.
				if ((dispatchFuture == null) || !dispatching) {
					// Start a dispatcher that drains the queue
					dispatching = true;

					Runnable runnable = new Runnable() {
			            @Override public void run() {
		            		PendingRequest pending;

		            		while (true) {
				                synchronized (queueLock) {
				                    pending = pendingQueue.poll();

			            			// Clearing the flag under queueLock means a concurrent offer
			            			// is either polled by this loop or sees the flag false and
			            			// starts a new dispatcher.
			            			if (pending == null) {
				                        dispatching = false;
				                        return;
				                    }
				                }

				                try {
				                	handleFull(pending.target, pending.engine, 
				                		pending.msgid, 
				                		pending.param, pending.buffer, 
				                		pending.callback);
				                } catch (Exception e1) {
				                	e1.printStackTrace();
				                }
				                finally {
		                            activeCount.decrementAndGet();

		                            if (supported && bufferPool != null)
		                                bufferPool.release(pending.buffer);
				                }
		            		}
			            }
			        };

			        dispatchFuture = executor.submit(runnable);
				}
			}
		}
	}
	
	// Returns 1 without reading its arguments.
	@Override
	public byte handleRange(S target, IMDFCacheEngine engine, short msgid, ByteBuffer param, 
			ByteBuffer buffer, 
			Criteria callback,
			long lastPrioritySetTime, long offset) {
		return 1;
	}
	
	// Returns null when the message map is absent or empty. Otherwise it returns the user objects
	// found for each security id at this window and connObj's hash, in input order. Ids with no
	// entry are skipped, so the result may be shorter than the input or empty.
	protected final Object[] getWorkingSetValues(short msgid, byte resWinId,
            Object connObj, int... securityIDs) {
		IntKeyMap tmpMap;
		
        // First level
        synchronized (workingSet) {
			tmpMap = (IntKeyMap) workingSet.get(msgid);

			if (tmpMap == null || tmpMap.isEmpty())
	            return null;
        }

		synchronized (tmpMap) {
            int len = securityIDs.length;

			List<Object> retValues = new ArrayList<Object>(len / 2);
   
            for (int k = 0; k < len; k++) {
                int securityID = securityIDs[k];

                // Second level
				IntKeyMap itemMap = (IntKeyMap) tmpMap.get(securityID);

				if (itemMap == null)
                    continue;

                // Third level
				IntKeyMap valueMap = 
						(IntKeyMap) itemMap.get(hashKey(connObj));
				
				if (valueMap == null)
                    continue;

				RefCountedValue rcv;

				if ((rcv = (RefCountedValue) valueMap.get(resWinId)) != null) {
					if (logEnabled)
                    	logDetails("GETWSET", "", msgid, resWinId, securityID, connObj, rcv);

					retValues.add(rcv.userObject);
                }
            }
   
			return retValues.toArray(EMPTY_ARRAY);
        }
	}

	// A value added as null comes back as its RefCountedValue wrapper, because the wrapper then
	// references itself. A null result means nothing is stored.
	protected final Object getValue(short msgid, byte resWinId,
            Object connObj, int securityID) {
   
		Object[] retVal = getWorkingSetValues(msgid, resWinId, connObj, securityID);
   
		return (retVal == null || retVal.length == 0) ? null : retVal[0];
	}
   
	// Looks only in the slot of a null key, whose hash is 0.
	protected final Object getFirstValue(short msgid, byte resWinId,
            int securityID) {
   
		Object[] retVal = getWorkingSetValues(msgid, resWinId, null, securityID);
   
		return (retVal == null || retVal.length == 0) ? null : retVal[0];
	}

	// True when a slot exists for the window, including a slot whose value was added as null.
	protected final boolean hasEntry(short msgid, byte resWinId,
        int securityID, final Object connObj) {
		IntKeyMap tmpMap;
            
        synchronized (workingSet) {
            if (workingSet == null)
                return false;
            
			tmpMap = (IntKeyMap) workingSet.get(msgid);
            
            if (tmpMap == null)
                return false;
        }
            
        synchronized (tmpMap) {
			IntKeyMap itemMap = (IntKeyMap) tmpMap.get(securityID);
            
            if (itemMap == null)
                return false;
            
			IntKeyMap valueMap = 
					(IntKeyMap) itemMap.get(hashKey(connObj));
            
            if (valueMap == null)
                return false;
            
			return valueMap.hasKey(resWinId);
        }
	}
	
	// Created on first call with two threads; here it runs the timeout monitor.
	public ScheduledThreadPoolExecutor getExecutor() {
        if (executor == null)
            executor =
                (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(2);

        return executor;
	}
}
