/*
 * Serves chart models for a code and a time basis by stitching per-day charts into one merged
 * model, kept in its own LRU keyed by code and date list. On a miss, loadChart reads the period's
 * start day from a today table and each other date from a historical table, retains every part,
 * copies the first day's info with the rest as views, and wraps it through the subclass's
 * createChart. invalidate drops the merged entry along with the matching day entries in both
 * tables. DefaultChartCache wraps indicator charts; CompositeChartCache wraps stock charts in
 * observers and binds indicator data on each take.
 */
package com.valletro.dataManager;

import app.chart3.IndicatorChartInfo;
import app.chart3.StockChartInfo;
import app.chart3.TimedChartInfo;
import com.valletro.util.DateUtils;
import java.util.Date;
import java.util.List;
import app.market.ChartInfoModel;
import app.market.ChartInfoObserver;
import request.ChartRequest;
import app.settings.Criteria;

abstract class TimedChartCache<M extends ChartInfoModel> extends LruCache2<M, Criteria> {

    /**
     * Per-day source for the current period's start day; it is always read and invalidated with a
     * null basis, whatever the date.
     */
    private final IMDFCacheEngine.CacheTable<M, Criteria> todayCache;
    /**
     * Per-day source for every other date, keyed by the Date itself.
     */
    private final IMDFCacheEngine.CacheTable<M, Criteria> historicalCache;
    /**
     * Optional; when it is set, bindChart asks it for an indicator table on every call.
     * DefaultChartCache passes null.
     */
    private AbstractCacheResolver.Producer keyBuilder = null;

    TimedChartCache(String portName, IMDFCacheEngine.CacheTable<M, Criteria> todayCache,
                    IMDFCacheEngine.CacheTable<M, Criteria> historicalCache, AbstractCacheResolver.Producer producer) {
        // Uses LruCache2's default pool size for the merged entries.
        super(portName);
        this.todayCache = todayCache;
        this.historicalCache = historicalCache;
        setKeyBuilder(producer);
    }

    /**
     * Merged entries are keyed by DateListKey, so a List basis matches another List element by
     * element as Dates, in order.
     */
    @Override
    protected LruCache.LruKey newKey(int code, Object timeBasis) {
        return new DateListKey(code, timeBasis);
    }

    public M[] createTodayArray(int size) {
        return todayCache.createArray(size);
    }

    public M createTodayItem(int criteria, Object timeline) {
        return todayCache.createItem(criteria, timeline);
    }

    /**
     * The whole lookup-and-build runs under the merged table's lock for this key, and each per-day
     * read takes that table's own lock nested inside it.
     */
    public M loadChart(int criteria, Object timeBasis) {
        M model;
        synchronized (super.lockFor(criteria, timeBasis)) {
            model = super.lookup(criteria, timeBasis);
            if (model == null) {
            	
        		// aimDate is the start of the period derived from criteria; a date on that same
        		// day is served from the today table.
        		Date aimDate = MdfUtils.getStartCalendar(MdfUtils.periodOf(criteria)).getTime();
                Date[] dates = IndicatorHelper.toDates(timeBasis);
                
                // A basis that converts to no dates falls back to the single aimDate, which then
                // goes to the today table.
                if (dates == null || dates.length == 0)
                	dates = new Date[] { aimDate };
                
                int total = Math.max(0, dates.length);
                
                // model1 keeps the per-day models for attachSources, and markets keeps their infos
                // for the merge, index for index with dates.
                ChartInfoModel model1[] = new ChartInfoModel[total];
                TimedChartInfo[] markets = new TimedChartInfo[total];
                boolean inquiredFresh = false;

                ((LruCache) historicalCache).purge();
                ((LruCache) todayCache).purge();
                
                // Both per-day tables are purged just before this loop.
                for (int i = 0; i < total; i++) {

                	Date d = dates[i];
                	// BASE_DATE is matched by reference, so only that exact object, or a date on
                	// aimDate's day, goes to the today table.
                	if (d != ChartRequest.BASE_DATE && !DateUtils.isSameDay(aimDate, d)) {
                		synchronized (historicalCache.lockFor(criteria,  dates[i])) {
                        	// The code relies on take returning a model for every date; its info
                        	// becomes this slot of markets.
                        	markets[i] = (model1[i] = historicalCache.take(criteria, dates[i])).getInfo();
                            // Each part is retained as it is read, while the inner table's lock is
                            // still held.
                            model1[i].retain();
                        }
                	} else {
                		synchronized (todayCache.lockFor(criteria,  null)) {
                        	// Remembers that at least one part is today's data, which decides the
                        	// tag below.
                        	inquiredFresh = true;
                            markets[i] = (model1[i] = todayCache.take(criteria, null)).getInfo();
                            model1[i].retain();
                        }
                	}
                }

                // Example: three dates fill markets[0..2]; views then holds markets[1] and
                // markets[2], and markets[0] is copied with them. With a single date, views is
                // empty.
                TimedChartInfo[] views = new TimedChartInfo[markets.length - 1];
                System.arraycopy(markets, 1, views, 0, views.length);
                TimedChartInfo subject = markets[0].copyOf(true, views);
                
                // The view key joins the cache name with the first and last dates as date ints;
                // dates keep the order of the basis, so these two need not be the earliest and
                // latest.
                subject.getView().setKey(getName() + "-" + DateUtils.toDateIntFromDate(dates[0]) + "-"
                        + DateUtils.toDateIntFromDate(dates[dates.length - 1]));

                // The subclass decides the model type; CompositeChartCache, for one, requires a
                // StockChartInfo here.
                model = createChart(subject);
                
                // The merged model keeps references to every per-day model it was built from.
                model.attachSources(model1, false);
                // The tag is null when any part came from the today table, and the basis itself
                // otherwise.
                if (inquiredFresh) {
                	model.setTag(null); // today's data is included
                } else {
                	model.setTag(timeBasis);
                }
                
                // Stored under the original basis, so later lookups compare against it through
                // DateListKey.
                super.putItem(criteria, timeBasis, model);
            }
        }
        return model;
    }

    /**
     * Gives the raw-typed subclasses access to LruCache2.resolveAll, which purges before
     * resolving.
     */
    public M[] getAllByKey(Criteria k) {
        return super.resolveAll(k);
    }

    /**
     * LRU hook, reached through LruCache2's callbacks: an entry counts as released when its model
     * reports so.
     */
    public boolean isReleased(int criteria, M T) {
        return T.isReleased();
    }

    /**
     * LRU hook run when an entry is cleared: it frees the model's resources.
     */
    public void clearItem(int criteria, M T) {
        T.clearResource();
    }

    void setKeyBuilder(AbstractCacheResolver.Producer producer) {
        this.keyBuilder = producer;
    }

    <T extends TimedChartInfo> ChartInfoModel<T> bindChart(int criteria, ChartInfoModel<T> filler) {
        // Fills filler in place and returns it: if the producer yields a CacheTable, indicator
        // data comes from that table; no producer, or any other result, gets the defaults.
        Object payload = null;
        boolean applied = false;
        if (keyBuilder != null) {
            // create() runs on every bind, and its result is not kept.
            payload = this.keyBuilder.create();
            if (payload instanceof IMDFCacheEngine.CacheTable) {
                IndicatorHelper.populateChartInfo(criteria, filler,
                        (IMDFCacheEngine.CacheTable<ChartInfoObserver, Criteria>) payload);
                applied = true;
            }
        }
        if (!applied) {
            IndicatorHelper.applyDefaults(criteria, filler);
        }
        return filler;
    }

    /**
     * LRU freshness hook: an entry is current only while its model's isActive2 holds.
     */
    public boolean isUpToDate(int criteria, Object timeBasis, M T) {
        return T.isActive2();
    }

    /**
     * Invalidates the merged entry with the caller's value. The per-day tables are always given false,
     * whatever dirty says. A List basis must hold only Date elements for the array conversion to
     * succeed.
     */
    @Override
    public void invalidate(int criteria, Object timeBasis, boolean dirty) {
        // LruCache2 drops the merged entry first; the day entries follow.
        super.invalidate(criteria, timeBasis, dirty);
       
        Date aimDate = MdfUtils.getStartDate(MdfUtils.periodOf(criteria));
        Date[] dates = { aimDate };
        // Only a Date array or a List is used as given; any other basis, null included,
        // invalidates just the today entry.
        if (timeBasis instanceof Date[]) {
        	dates = (Date[])timeBasis;
        } else if (timeBasis instanceof List) {
        	dates = (Date[]) ((List) timeBasis).toArray(new Date[0]);
        }
        
        for (Date d : dates) {
        	// A date on aimDate's day maps to the single today entry with a null basis; any other
        	// date drops its own historical entry.
        	if (!DateUtils.isSameDay(aimDate, d)) { 
		        historicalCache.invalidate(criteria, d, false);
		    } else {
		    	todayCache.invalidate(criteria,  null, false);
		    }
		}
    }

    /**
     * Wraps the merged info into the model type this cache stores.
     */
    abstract M createChart(TimedChartInfo T);

    /**
     * Extends the raw type, so each override takes Object and casts to ChartInfoModel before
     * calling the typed method. Items and arrays come from the today table, it has no producer,
     * and take returns loadChart's result with no binding.
     */
    static class DefaultChartCache extends TimedChartCache {
        DefaultChartCache(String name, IMDFCacheEngine.CacheTable<ChartInfoModel<IndicatorChartInfo>, Criteria> todayCache,
                          IMDFCacheEngine.CacheTable<ChartInfoModel<IndicatorChartInfo>, Criteria> historicalCache) {
            super(name, todayCache, historicalCache, null);
        }

        @Override
        public ChartInfoModel<IndicatorChartInfo> createChart(TimedChartInfo chart) {
            return new ChartInfoModel<>((IndicatorChartInfo) chart);
        }

        @Override
        public boolean isReleased(int criteria, Object itemT) {
            return super.isReleased(criteria, (ChartInfoModel) itemT);
        }

        @Override
        public Object createItem(int criteria, Object timeBasis) {
            return super.createTodayItem(criteria, timeBasis);
        }

        @Override
        public void clearItem(int criteria, Object itemT) {
            super.clearItem(criteria, (ChartInfoModel<IndicatorChartInfo>) itemT);
        }

        @Override
        public Object[] createArray(int size) {
            return super.createTodayArray(size);
        }

        @Override
        public Object[] resolveAll(Criteria k) {
            return super.getAllByKey(k);
        }

        @Override
        public Object take(int criteria, Object timeBasis) {
            return super.loadChart(criteria, timeBasis);
        }

        @Override
        public boolean isUpToDate(int criteria, Object timeBasis, Object itemT) {
            return super.isUpToDate(criteria, timeBasis, (ChartInfoModel<IndicatorChartInfo>) itemT);
        }
    }

    /**
     * take binds the chart on every call, including cache hits. invalidate also reaches the failover
     * table when one is set.
     */
    static class CompositeChartCache extends TimedChartCache {
        /**
         * May be null; only invalidate uses it, always passing false.
         */
        private final IMDFCacheEngine.CacheTable<ChartInfoModel<IndicatorChartInfo>, Criteria> failoverCache;

        CompositeChartCache(String portName,
                            IMDFCacheEngine.CacheTable<ChartInfoObserver, Criteria> todayCache,
                            IMDFCacheEngine.CacheTable<ChartInfoObserver, Criteria> historicalCache,
                            IMDFCacheEngine.CacheTable<ChartInfoModel<IndicatorChartInfo>, Criteria> failoverCache,
                            AbstractCacheResolver.Producer producer) {
            super(portName, todayCache, historicalCache, producer);
            this.failoverCache = failoverCache;
        }

        @Override
        public ChartInfoObserver createChart(TimedChartInfo itemTemplate) {
            // The merged info must be a StockChartInfo, or this cast throws; it is marked for
            // reload before it is wrapped.
            StockChartInfo chart = (StockChartInfo) itemTemplate;
            chart.setReloadRequired(true);

            return new ChartInfoObserver(chart);
        }

        @Override
        public ChartInfoObserver take(int criteria, Object timeBasis) {
            ChartInfoObserver observer = (ChartInfoObserver) super.loadChart(criteria, timeBasis);
            super.bindChart(criteria, observer);
            return observer;
        }

        @Override
        public boolean isReleased(int criteria, Object itemT) {
            return super.isReleased(criteria, (ChartInfoObserver) itemT);
        }

        @Override
        public Object createItem(int criteria, Object timeBasis) {
            return super.createTodayItem(criteria, timeBasis);
        }

        @Override
        public void clearItem(int criteria, Object t) {
            super.clearItem(criteria, (ChartInfoObserver) t);
        }

        @Override
        public void invalidate(int criteria, Object key, boolean dirty) {
            super.invalidate(criteria, key, dirty);
           
            // The failover table is invalidated after both per-day tables, with the same code and
            // basis.
            if (this.failoverCache != null) {
            	this.failoverCache.invalidate(criteria, key, false);
            }
        }

        @Override
        public Object[] createArray(int size) {
            return super.createTodayArray(size);
        }

        @Override
        public Object[] resolveAll(Criteria k) {
            return super.getAllByKey(k);
        }

        @Override
        public boolean isUpToDate(int criteria, Object timeBasis, Object itemT) {
            return super.isUpToDate(criteria, timeBasis, (ChartInfoObserver) itemT);
        }
    }

    /**
     * LRU key pairing a code with a time basis. A List basis compares element by element as Dates;
     * any other basis compares with equals.
     */
    protected static class DateListKey extends LruCache.LruKey {
        /**
         * Integer.MIN_VALUE marks a hash that has not been computed yet. Because the hash is
         * computed once, a List basis must not change after the key is first hashed.
         */
        private int cachedHash = Integer.MIN_VALUE;

        DateListKey(int criteria, Object payload) {
            super(criteria, payload);
        }

        /**
         * Two Lists match only with equal size and equal elements at each index, and every element
         * of lhs must be a Date. A List against a non-List falls through to equals, and two nulls
         * match.
         */
        static boolean sameKey(Object lhs, Object rhs) {
            if (lhs instanceof List && rhs instanceof List) {
                List bound = (List) lhs;
                List items = (List) rhs;
                if (bound.size() != items.size()) {
                    return false;
                }

                for (int i = 0, len = bound.size(); i < len; i++) {
                    if (!((Date) bound.get(i)).equals(items.get(i))) {
                        return false;
                    }
                }
                return true;
            }
            if (lhs != null && rhs != null) {
                return lhs.equals(rhs);
            } else if (lhs == null && rhs == null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean equals(Object o) {
            // Only another DateListKey with the same code can match; the two payloads then go
            // through sameKey.
            if (o instanceof DateListKey) {
                DateListKey key = (DateListKey) o;
                if (code == key.code) {
                    return sameKey(payload, key.payload);
                }
            }
            return false;
        }

        /**
         * Example: code 5 with list elements hashing to 3 and 6 gives 5 ^ 3 ^ 6 = 0. XOR ignores
         * order and equals does not, but equal keys still hash alike. Any non-List basis, null
         * included, hashes as the code XOR a fixed constant, leaving equals to tell such keys
         * apart.
         */
        @Override
        public int hashCode() {
        	if (cachedHash == Integer.MIN_VALUE) {
        		long ret = code;
            	Object timeBasis = payload;
                if (timeBasis != null && timeBasis instanceof List) {
                    List list = (List) timeBasis;
                    for (Object obj : list) {
                        ret ^= obj.hashCode();
                    }
                } else {
                    ret ^= 0x4ab664d3L;
                }
                // A result that happens to equal Integer.MIN_VALUE is simply recomputed on the
                // next call.
                cachedHash = (int) ret;
        	}
            return cachedHash;
        }

    }
}
