/*
 * Caches chart observers per code and period on top of CompositeCache. The entry under a null key
 * is the base chart, and charts for other periods are derived from it on demand through a shared
 * ChartTransformer, then stored under their period. On a miss, both the base chart and any derived
 * chart pass through persist. persist fills them from an optional producer's table or applies
 * defaults. Invalidating any key also invalidates the base entry.
 */
package com.valletro.dataManager;

import app.chart3.StockChartInfo;
import app.market.ChartInfoObserver;
import app.period.ChartTransformer;
import app.period.InvalidTransformException;
import app.period.PeriodType;
import app.settings.Criteria;
import request.ChartRequest;

import java.util.List;

class ViewDataCache extends CompositeCache<ChartInfoObserver, Criteria> {
    /**
     * Static, so all instances share one transformer.
     */
    private static ChartTransformer converter = new ChartTransformer();
    /**
     * When null, or when its product is not a CacheTable, persist applies defaults instead.
     */
    private AbstractCacheResolver.Producer listener = null;

    ViewDataCache(String groupId, int type, final IMDFCacheEngine.CacheTable<ChartInfoObserver, Criteria> table) {
        super(groupId + "-View", type, table);
    }

    /**
     * Calls release on the value and returns its result; countOf is the retain counterpart.
     */
    @Override
    public int findIndex(int code, Object key, final ChartInfoObserver value) {
        return value.release();
    }

    @Override
    public ChartInfoObserver take(int code, final Object key) {
        // The period comes from a CacheKey's param, which must be an Integer, or from the key
        // itself unboxed to int. Any other key type fails with a ClassCastException.
        int key2 = key instanceof AbstractCacheResolver.CacheKey ? (Integer) ((AbstractCacheResolver.CacheKey)key).param : (int) key;
        synchronized (super.lockFor(code, key2)) {
            ChartInfoObserver target = super.lookup(code, key2);
            if (target == null) {
                ChartInfoObserver source;
                // The fetch and the retain of the base chart happen together under the base
                // entry's lock, and the matching release happens under the same lock at the end.
                synchronized (super.lockFor(code, null)) {
                    source = super.take(code, null);
                    source.retain();
                }

                persist(code, source);
                int keyValue = key instanceof AbstractCacheResolver.CacheKey ? (Integer) ((AbstractCacheResolver.CacheKey)key).param : (int) key;
                target = source;

                // Build a chart for the requested period from the base chart
                if (source.getInfo().getPeriod() != keyValue) {
                    synchronized (super.lockFor(code, key)) {
                        byte mode = converter.getTransformMode(keyValue);

                        // A mode of -1 means no transform exists for this period. Then, as when
                        // transform returns null or throws, the base chart itself is returned.
                        if (mode != -1) {
                            try {
                                StockChartInfo transformedInfo = converter.transform(source.getInfo(), mode);

                                if (transformedInfo != null) {
                                    // A base view key K with period 5 gives K_T5.
                                    String key0 = source.getInfo().getView().getKey() + "_T" + keyValue;
                                    transformedInfo.getView().setKey(key0);
                                    transformedInfo.setPeriod(keyValue);
                                    target = new ChartInfoObserver(transformedInfo);
                                    target.attachSource(source);
                                    super.putItem(code, keyValue, target);
                                    persist(code, target);
                                }
                            } catch (InvalidTransformException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Balances the retain above on every miss path, including when the base chart
                // itself is returned.
                synchronized (super.lockFor(code, null)) {
                    source.release();
                }
            }

            return target;
        }
    }

    @Override
    public ChartInfoObserver[] resolveAll(final Criteria criteria) {
        ChartRequest cr = (ChartRequest) criteria;

        try {
            // The converted period sits on the request only for the super call and is cleared in
            // finally, even if that call throws.
            cr.setValue(PeriodType.toPeriod(cr.period));
            return super.resolveAll(cr);
        }finally {
            cr.setValue(null);
        }
    }

    @Override
    public int countOf(int code, Object key, final ChartInfoObserver value) {
        return value.retain();
    }

    @Override
    public boolean shouldKeep(int code, Object key, final ChartInfoObserver value) {
        // A chart is kept only while another chart depends on it; null is never kept.
        return value != null && value.getDependentCount() > 0;
    }

    @Override
    public boolean isReleased(int code, final ChartInfoObserver value) {
        return value.isReleased();
    }

    @Override
    public ChartInfoObserver combine(final ChartInfoObserver... values) {
        // At least one value is required, because values[0] supplies the base copy and the rest
        // become extra infos. For example, three values give an infos array of two, holding the
        // infos of values[1] and values[2]. The result is attached to all values, including the
        // first.
        StockChartInfo[] infos = new StockChartInfo[Math.max(0, values.length - 1)];

        for ( int i = 0, n = values.length - 1; i < n; ++i ) {
            infos[i] = values[i + 1].getInfo();
        }

        StockChartInfo mergedInfo = values[0].getInfo().copyOf(true, infos);
        ChartInfoObserver result = new ChartInfoObserver(mergedInfo);
        result.attachSourceList(values);
        return result;
    }

    @Override
    protected ChartInfoObserver adjustValue(int code, Object slot, Object key, int index, ChartInfoObserver value) {
        // Every path returns the same object it was given.
        if (value.isDataEqual(value)) {
            return value;
        }

        int keyValue = (Integer) slot;
        StockChartInfo targetInfo = value.getInfo();
        return value;
    }

    @Override
    protected ChartInfoObserver transformValue(int code, Object binKey, Object data, int slot, ChartInfoObserver value) {
        // Slot -1, or a value already at the slot, needs no copy. Otherwise a copy gets the slot,
        // and its view key K becomes K-SES plus the slot, for example K-SES2. The copy is then
        // stored under a key built from binKey, data and slot.
        if (slot == -1) {
            return value;
        } else if (value.getIndex() == slot) {
            return value;
        }

        String previous = value.getInfo().getView().getKey().toString();
        ChartInfoObserver target = (ChartInfoObserver) value.copyFor(null);
        target.setIndex(slot);
        StockChartInfo targetInfo = target.getInfo();
        String key = previous + '-' + "SES" + slot;
        targetInfo.getView().setKey(key);
        super.putItem(code, super.createKey(binKey, data, slot), target);
        return target;
    }

    @Override
    public boolean replace(int code, Object key, final ChartInfoObserver value) {
        // Clears the chart data in place and reports success, leaving the same observer in use.
        value.getInfo().clear();
        return true;
    }

    @Override
    public ChartRequest fromList(final List list) {
        return IndicatorHelper.buildRequest(list);
    }

    void setListener(AbstractCacheResolver.Producer listener) {
        this.listener = listener;
    }

    void persist(int code, ChartInfoObserver carrier) {
        // A fresh product is requested from the producer on every call, and it is used only when
        // it is a CacheTable.
        if (listener != null) {
            Object holder = listener.create();

            if (holder instanceof IMDFCacheEngine.CacheTable) {
                IndicatorHelper.populateChartInfo(code, carrier, (IMDFCacheEngine.CacheTable) holder);
            } else {
                IndicatorHelper.applyDefaults(code, carrier);
            }
        } else {
            IndicatorHelper.applyDefaults(code, carrier);
        }
    }

    @Override
    public boolean isUpToDate(int code, Object key, final ChartInfoObserver value) {
        // Freshness comes directly from the observer's isActive2 flag.
        return value.isActive2();
    }

    @Override
    public void invalidate(int code, Object key, boolean flag) {
        // Invalidates the given key, then the period inside a CacheKey, then the base entry under
        // null. Invalidating any derived period therefore also invalidates the base chart.
        super.invalidate(code, key, flag);

        if (key instanceof AbstractCacheResolver.CacheKey) {
            super.invalidate(code, ((AbstractCacheResolver.CacheKey) key).param, flag);
        }

        super.invalidate(code, null, flag);
    }
}
