/*
 * Serves chart items from an inner cache table. Items are keyed by a requested period plus an
 * optional parameter, and the raw series is converted to that period on demand. On a miss,
 * getChartData takes and retains the raw item stored under the parameter alone and converts it
 * with the shared ChartTransformer when its period differs. It then stores and announces the
 * converted item and releases the raw item. loadAll first turns each code of a ChartRequest into a
 * PeriodParamKey, then reads them all. The two nested subclasses narrow the generic types and
 * route take and resolveAll into getChartData and loadAll.
 */
package com.valletro.dataManager;

import java.util.ArrayList;
import java.util.List;

import app.chart3.IndicatorChartInfo;
import app.chart3.StockChartInfo;
import app.chart3.TimedChartInfo;
import app.market.ChartInfoModel;
import app.market.ChartInfoObserver;
import app.period.ChartTransformer;
import app.period.InvalidTransformException;
import app.period.PeriodType;
import request.ChartRequest;
import app.settings.Criteria;

@SuppressWarnings("javadoc")
abstract class ChartDataView<I extends TimedChartInfo, T extends ChartInfoModel<I>, M extends Criteria> 
	extends CompositeCache<T, M> {

	/**
	 * Static, so one converter is shared by every view and every thread; getChartData uses it both
	 * to pick a mode and to convert.
	 */
	private static ChartTransformer transformer = new ChartTransformer();

	/**
	 * Consulted by notifyListener on every announcement; null until setListener runs, which makes
	 * every announcement fall back to defaults.
	 */
	private AbstractCacheResolver.Producer listener = null;

	ChartDataView(String name, int initialMaximumSize, IMDFCacheEngine.CacheTable<T, M> inner) {
		// The view's name is the given name with "-View" appended, so a name of Chart becomes
		// Chart-View.
		super(name + "-View", initialMaximumSize, inner);
	}

	/**
	 * Unwraps a CacheKey once, then returns the parameter half of a PeriodParamKey; any other key,
	 * including a bare Number, yields null, and getChartData then takes the raw item under a null
	 * parameter.
	 */
	private Object extractParam(Object o) {
		if (o instanceof AbstractCacheResolver.CacheKey) {
			o = ((AbstractCacheResolver.CacheKey) o).param;
		}

		if (o instanceof PeriodParamKey) {
			return ((PeriodParamKey) o).param;
		} 
		return null;
	}
	
	/**
	 * Same unwrapping as extractParam, but a bare Number also counts as a period: Integer 5 gives
	 * 5, and an unrecognised key gives -1.
	 */
	private int extractPeriod(Object o) {
		if (o instanceof AbstractCacheResolver.CacheKey) {
			o = ((AbstractCacheResolver.CacheKey) o).param;
		}

		if (o instanceof PeriodParamKey) {
			return ((PeriodParamKey) o).period;
		} else if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return -1;
	}

	/**
	 * Hook for the key type that prepareRequest builds once per request code.
	 */
	protected PeriodParamKey createPeriodKey(int period, Object param) {
		return new PeriodParamKey(period, param);
	}
	
	@Override
	public int findIndex(int tag, Object key, T currentItem) {
		// Releases one hold on the item and passes on the int that release returns, so each call
		// changes the item's hold state.
		return currentItem.release();
	}

	/**
	 * By default keys differ only by period; IndicatorChartDataView overrides this to return the
	 * indicator attribute of the current code.
	 */
	protected Object createRequestParam(M param) {
		return null;
	}

	@SuppressWarnings("unchecked")
	public T getChartData(int tag, Object orgKey) {
		final int newPeriod = extractPeriod(orgKey);
		final Object param = extractParam(orgKey), key = orgKey;
		// The outer lock is per tag and period, so lookups and conversions for the same period of
		// one tag run one at a time. Inside it this method nests the parameter lock and the
		// full-key lock, always inside the outer one.
		final Object rlock = super.lockFor(tag, newPeriod);

		T processedData = null;
		
		synchronized (rlock) {
			// Only converted items are ever stored under the full key here, so a hit skips the raw
			// data entirely.
			processedData = lookup(tag, key);
			if (processedData == null) {
				final T rawData;
				synchronized (super.lockFor(tag, param)) {
					// Taking and retaining under the parameter lock pairs with the release under
					// the same lock at the end, keeping the raw item held for the whole
					// conversion.
					rawData = super.take(tag, param);
					rawData.retain();
				}

				// Listeners see the raw item before any converted item built from it.
				notifyListener(tag, rawData);

				//transform to period
				transform: {
					int period = rawData.getInfo().getPeriod();
					// Conversion runs only when periods differ: a raw period of 1 with a requested
					// 5 reaches the transformer, while equal periods fall through and the raw item
					// is returned.
					if (period != newPeriod) {
						final byte mode = transformer.getTransformMode(newPeriod);
						// A mode of -1 means the transformer has no conversion to this period, so
						// the raw item is logged and returned unchanged.
						if (mode != -1) {
							synchronized (super.lockFor(tag, key)) {
								// stays on the raw data unless a transformed item has been stored
								processedData = rawData;
								// Stock series use transform and keep the observer as their
								// source; all other series use transformInfo with aggregators
								// chosen by indicator type and target period.
								if (rawData instanceof ChartInfoObserver) {
									final ChartInfoObserver rawdata = (ChartInfoObserver) rawData;
									final StockChartInfo src = (StockChartInfo) rawData.getInfo();
									try {
										final StockChartInfo target = transformer.transform(src, mode);
										if (target != null) {
											// The converted series gets a derived view key, so a
											// source key of ABC with period 5 becomes ABC_T5 and
											// stays distinct from the raw series.
											String key2 = rawData.getInfo().getView().getKey() + "_T" + newPeriod;
											target.getView().setKey(key2);

											target.setPeriod(newPeriod);
											final T result = wrap((I) target);
											result.attachSource(rawdata);

											// Stored under the full key, so the next lookup for
											// this tag and period returns it without converting
											// again.
											super.putItem(tag, key, result);
											processedData = result;

											//Notify outside to update based on result
											notifyListener(tag, result);
										}
									} catch (InvalidTransformException ex) {
										// After a failed conversion processedData is still the raw
										// item, and that is what the caller receives.
										ex.printStackTrace();
									}
									// Leaving the labelled block skips both the non-stock path and
									// the final raw fallback.
									break transform;
								}
								
								//Non-Stock data, no need to special handled
								try {
									final TimedChartInfo target = transformer.transformInfo(rawData.getInfo(), mode, 
											IndicatorHelper.getAggregators(rawData.getInfo().getIndicatorType(), newPeriod));
									// A null target leaves the raw item as the result, and nothing
									// is stored.
									if (target != null) {
										final String key2 = rawData.getInfo().getView().getKey() + "_T" + newPeriod;
										target.getView().setKey(key2);

										target.setPeriod(newPeriod);
										final T item = wrap((I) target); 
										item.attachSource(rawData);

										super.putItem(tag, key, item);
										processedData = item;

										//Notify outside to update based on result
										notifyListener(tag, item);
									}
								} catch (InvalidTransformException ex) {
									ex.printStackTrace();
								}
							}
							break transform;
						} else {
							super.logMessage("TRANSFORM", rawData.getInfo() + "No need to transform:" + mode);
						}
					}
					// Reached when periods already match or no mode exists for the requested
					// period.
					processedData = rawData;
				}
				synchronized (super.lockFor(tag, param)) {
					// Drops the hold taken above, after any converted item has already been
					// attached to its source.
					rawData.release();
				}
			}
		}
		
		return processedData;
	}

	/**
	 * Fills the request's item keys, reads them through resolveAll, then always clears them. r is
	 * assigned before the try so the finally still has a request if prepareRequest throws.
	 */
	@SuppressWarnings("unchecked")
	public T[] loadAll(M param) {
		ChartRequest r = (ChartRequest) param;
		try {
			r = (ChartRequest) prepareRequest(param);
			return super.resolveAll(param);
		} finally {
			r.setItems(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int countOf(int tag, Object key, T item) {
		// Counting retains the item once and passes on the value retain returns.
		return item.retain();
	}

	@Override
	public boolean shouldKeep(int tag, Object key, T item) {
		// An item is kept only while something depends on it, and a null item is never kept.
		return item != null && item.getDependentCount() > 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReleased(int tag, T key) {
		return key.isReleased();
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T combine(T... todo) {
		final int len = todo.length;
		// Every item after the first contributes its info as an extra: three items give a params
		// array of length 2 holding the second and third infos.
		I[] params = newArray(Math.max(0, todo.length - 1));
		for (int i = 0; i < len-1; i++) {
			params[i] = todo[i + 1].getInfo();
		}
		
		final I seed = todo[0].getInfo();
		// The first item's info seeds the copy, and the result lists every input, the seed
		// included, as its sources.
		final T result = wrap(seed.copyOf(true, params));
		result.attachSourceList(todo);
		
		return result;
	}

	protected T adjustValue(int item, Object costumer, Object row, int column, T value) {
		if (value.isDataEqual(value)) {
			return value;
		}

		value.getInfo();

		return value;
	}

	@SuppressWarnings("unchecked")
	protected T transformValue(int item, Object costumer, Object row, int column, T value) {
		// Column -1, or a value already at the requested column, comes back unchanged with nothing
		// stored.
		if (column == -1) {
			return value;
		}
		if (value.getIndex() == column) {
			return value;
		}
		
		final String series = value.getInfo().getView().getKey().toString();
		final T point = (T) value.copyFor(null);
		point.setIndex(column);
		// The copy's key is the series key plus -SES and the column, so PRICE at column 3 becomes
		// PRICE-SES3.
		point.getInfo().getView().setKey(series + "-SES" + column);
		
		// Stored under a key built from costumer, row and column, so the same cell later finds
		// this copy.
		super.putItem(item, super.createKey(costumer, row, column), point);
		return point;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean replace(int tag, Object key, T item) {
		// Empties the item's info in place and reports success in every case.
		item.getInfo().clear();
		return true;
	}

	void setListener(AbstractCacheResolver.Producer listener2) {
		listener = listener2;
	}

	void notifyListener(int flag, T item) {
		if (listener != null) {
			// When create() yields a cache table, the item is filled from that table; otherwise,
			// or with no listener at all, defaults are applied.
			final Object c = listener.create();
			if (c instanceof IMDFCacheEngine.CacheTable<?, ?>) {
				IndicatorHelper.populateChartInfo(flag, item, (IMDFCacheEngine.CacheTable<?, ?>) c);
				return;
			}
		}
		IndicatorHelper.applyDefaults(flag, item);
	}

	@SuppressWarnings("unchecked")
	protected M prepareRequest(M param) {
		final ChartRequest r = (ChartRequest) param;
		// The period is read once for the whole request, 0 when absent, so every code's key
		// carries the same period.
		int period = PeriodType.toPeriod(r.getIntGlobal("req.chart.period", 0));
		
		// A request already marked done keeps the items it has.
		if (!r.isDone()) {
			int numIx = r.codeArray.length;
			List<Object> items = new ArrayList<Object>(numIx);
			for (int i = 0; i < numIx; i++) {
				// The index must be set before each createRequestParam call, because overrides
				// read the current code through getIndex. It is reset to -1 afterwards.
				r.setIndex(i);
				items.add(createPeriodKey(period, createRequestParam(param)));
			}
			
			r.setItems(items);
			r.setIndex(-1);
		}
		return (M) r;
	}
	
	@Override
	public boolean isUpToDate(int flag, Object key, T value) {
		// Freshness is decided entirely by the item's isActive2 flag.
		return value.isActive2();
	}

	@SuppressWarnings("unchecked")
	@Override
	public M fromList(List param) {
		return (M) IndicatorHelper.buildRequest(param);
	}

	public abstract I[] newArray(int len);
	
	public abstract T wrap(I v);

	/**
	 * The invalidation is applied to the full key, to its subKey when it is a CacheKey, and to the
	 * extracted param, which is null for keys without one.
	 */
	@Override
	public void invalidate(int flag, Object key, boolean lock) {
		final Object subKey = extractParam(key);
		super.invalidate(flag, key, lock);
		if (key instanceof AbstractCacheResolver.CacheKey) {
			super.invalidate(flag, ((AbstractCacheResolver.CacheKey) key).param, lock);
		}
		super.invalidate(flag, subKey, lock);
	}
	
	/**
	 * Narrows the generic view to ChartInfoObserver items. take goes through getChartData and resolveAll
	 * goes through loadAll.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static class SecurityChartDataView extends ChartDataView {

		SecurityChartDataView(String name, int capacity, IMDFCacheEngine.CacheTable inner) {
			super(name, capacity, inner);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Object adjustValue(int i, Object a, Object b, int c, Object value) {
			return super.adjustValue(i, a, b, c, (ChartInfoObserver) value);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Object transformValue(int i, Object a, Object b, int c, Object value) {
			return super.transformValue(i, a, b, c, (ChartInfoObserver) value);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void addCache(IMDFCacheEngine.CacheTable cache) {
			super.addCache(cache);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object combine(Object[] todo) {
			// The array cast routes to the typed combine below, which also renames the result.
			return combine((ChartInfoObserver[]) todo);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ChartInfoModel wrap(TimedChartInfo info) {
			// Routes to the StockChartInfo overload, so items this view wraps are
			// ChartInfoObserver instances, the type getChartData tests for the stock path.
			return wrap((StockChartInfo) info);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void flush() {
			super.flush();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() {
			super.close();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isReleased(int flag, Object key) {
			return super.isReleased(flag, (ChartInfoObserver) key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void write(int flag, Object key) {
			super.write(flag, key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void delete(int flag, Object key) {
			super.delete(flag, key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getName() {
			return super.getName();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int findIndex(int tag, Object key, Object currentItem) {
			return super.findIndex(tag, key, (ChartInfoObserver) currentItem);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void reset() {
			super.reset();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ChartInfoObserver[] createArray(int size) {
			return new ChartInfoObserver[size];
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean replace(int tag, Object key, Object item) {
			return super.replace(tag, key, (ChartInfoObserver) item);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public StockChartInfo[] newArray(int len) {
			return new StockChartInfo[len];
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Criteria fromList(List param) {
			return super.fromList(param);
		}

		public ChartInfoObserver wrap(StockChartInfo v) {
			return new ChartInfoObserver(v);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void invalidate(int flag, Object key, boolean lock) {
			super.invalidate(flag, key, lock);
		}

		public ChartInfoObserver combine(ChartInfoObserver... todo) {
			final ChartInfoObserver result = (ChartInfoObserver) super.combine(todo);
			// Combined stock items are keyed Security followed by the stock id, so stock id 42
			// gives Security42.
			result.getInfo().getView().setKey("Security" + result.getInfo().getStockId());
			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasItem(int flag, Object key) {
			return super.hasItem(flag, key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void removeItem(int flag, Object key) {
			super.removeItem(flag, key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object[] resolveAll(Criteria param) {
			return super.loadAll(param);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean shouldKeep(int i, Object a, Object b) {
			return super.shouldKeep(i, a, (ChartInfoObserver) b);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int countOf(int i, Object a, Object b) {
			return super.countOf(i, a, (ChartInfoObserver) b);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object take(int i, Object a) {
			return super.getChartData(i, a);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isUpToDate(int i, Object a, Object b) {
			return super.isUpToDate(i, a, (ChartInfoObserver) b);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Criteria createResult() {
			return super.createResult();
		}
		
	}

	/**
	 * Indicator counterpart of SecurityChartDataView: it wraps infos as plain ChartInfoModel items
	 * and gives each request key the indicator attribute of its code.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static class IndicatorChartDataView extends ChartDataView {

		IndicatorChartDataView(String name, int capacity, IMDFCacheEngine.CacheTable inner) {
			super(name, capacity, inner);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Object adjustValue(int i, Object a, Object b, int c, Object value) {
			return super.adjustValue(i, a, b, c, (ChartInfoModel) value);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Object transformValue(int i, Object a, Object b, int c, Object value) {
			return super.transformValue(i, a, b, c, (ChartInfoModel) value);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setMaxPurgeRatio(double maxPurgeRatio) {
			super.setMaxPurgeRatio(maxPurgeRatio);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setMinPurgeRatio(double minPurgeRatio) {
			super.setMinPurgeRatio(minPurgeRatio);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void addCache(IMDFCacheEngine.CacheTable cache) {
			super.addCache(cache);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object combine(Object[] todo) {
			return combine((ChartInfoModel[]) todo);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ChartInfoModel wrap(TimedChartInfo info) {
			return wrap((IndicatorChartInfo) info);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Object createRequestParam(Criteria param) {
			final ChartRequest r = (ChartRequest) param;
			int i = r.getIndex();
			// Reads req.indicator for the code at the index prepareRequest has just set, pairing
			// each code's indicator with the request's period.
			return r.getAttributeAt(r.codeArray[i], i, "req.indicator");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void flush() {
			super.flush();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() {
			super.close();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isReleased(int flag, Object key) {
			return super.isReleased(flag, (ChartInfoModel) key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ChartInfoModel combine(ChartInfoModel... todo) {
			final ChartInfoModel result = super.combine(todo);
			((IndicatorChartInfo) result.getInfo()).getView().setKey("Indicator" + ((IndicatorChartInfo) result.getInfo()).getStockId());
			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void write(int flag, Object key) {
			super.write(flag, key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void delete(int flag, Object key) {
			super.delete(flag, key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getName() {
			return super.getName();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int findIndex(int tag, Object key, Object currentItem) {
			return super.findIndex(tag, key, (ChartInfoModel) currentItem);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void reset() {
			super.reset();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ChartInfoModel<IndicatorChartInfo>[] createArray(int size) {
			return new ChartInfoModel[size];
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean replace(int tag, Object key, Object item) {
			return super.replace(tag, key, (ChartInfoModel) item);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IndicatorChartInfo[] newArray(int len) {
			return new IndicatorChartInfo[len];
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Criteria fromList(List param) {
			return super.fromList(param);
		}

		public ChartInfoModel<IndicatorChartInfo> wrap(IndicatorChartInfo v) {
			return new ChartInfoModel<IndicatorChartInfo>(v);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void invalidate(int flag, Object key, boolean lock) {
			super.invalidate(flag, key, lock);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasItem(int flag, Object key) {
			return super.hasItem(flag, key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void removeItem(int flag, Object key) {
			super.removeItem(flag, key);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object[] resolveAll(Criteria param) {
			return super.loadAll(param);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean shouldKeep(int i, Object a, Object b) {
			return super.shouldKeep(i, a, (ChartInfoModel) b);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int countOf(int i, Object a, Object b) {
			return super.countOf(i, a, (ChartInfoModel) b);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object take(int i, Object a) {
			return super.getChartData(i, a);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isUpToDate(int i, Object a, Object b) {
			return super.isUpToDate(i, a, (ChartInfoModel) b);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Criteria createResult() {
			return super.createResult();
		}

	}
	
	/**
	 * Value key pairing a period with an optional parameter. Keys are equal when the periods match
	 * and the parameters are equal or both null.
	 */
	static class PeriodParamKey {
		
		private final int period;
		private final Object param;
		
		public PeriodParamKey(int period, Object param) {
			super();
			this.period = period;
			this.param = param;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof PeriodParamKey) {
				final PeriodParamKey c = (PeriodParamKey) obj;
				if (period == c.period) {
					if (param == null && c.param == null) {
						return true;
					}
					return param != null && param.equals(c.param);
				}
			}
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			// The hash is the period XOR the parameter's hash, so period 5 with a parameter
			// hashing to 3 gives 6; a null parameter leaves just the period, which matches equals.
			int hc = period;
			if (param != null) {
				hc ^= param.hashCode();
			}
			return hc;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			// A key for period 5 with parameter X prints as PeriodEntry:5,Param: X, and with no
			// parameter as PeriodEntry:5.
			builder.append("PeriodEntry:");
			builder.append(period);
			if (param != null) {
				builder.append(',');
				builder.append("Param: ");
				builder.append(param);
			}
			return builder.toString();
		}
	}
}
