package com.valletro.dataManager;

import java.util.ArrayList;

import app.filter.FieldFilter;
import app.filter.Filter2;
import app.filter.FilterChain;
import app.market.StockDataProvider;
import app.market.TickAppender;
import request.ModeRequest;
import app.settings.Criteria;
import app.trade.TxInfo;

/**
 * A chart cache of {@link TickAppender} values. New entries are filled from a
 * source cache, and filtered copies of cached series are created and stored
 * under their own keys.
 */
class CompositeChartCache extends AbstractTimedCache<TxInfo, TickAppender, Criteria> {

	/** The cache that supplies the source data for new entries. */
	private final IMDFCacheEngine.CacheTable<StockDataProvider, Criteria> sourceCache;

	/**
	 * Constructs a composite chart cache with a named key space.
	 *
	 * @param tablePrefix key space
	 * @param capacity    capacity
	 * @param targetCache target cache
	 * @param sourceCache source cache
	 */
	CompositeChartCache(String tablePrefix, int capacity,
			IMDFCacheEngine.CacheTable<TickAppender, Criteria> targetCache,
			IMDFCacheEngine.CacheTable<StockDataProvider, Criteria> sourceCache) {
		super(tablePrefix, capacity, targetCache);
		this.sourceCache = sourceCache;
	}

	/**
	 * Builds the default {@link Filter2} chain on the transaction volume, amount
	 * and type fields of the given value.
	 *
	 * @param value the series to generate a filter for
	 * @return composed filter chain
	 */
	static Filter2 createFilter(TickAppender value) {
	    // Builds two levels: an inner chain holding the volume filter and the amount filter in
	    // separate groups, and an outer chain with one group made of that inner chain plus the
	    // transaction-type filter.
	    TxInfo info = value.getInfo();
	    FieldFilter ff1 = new FieldFilter(info.getTxVol(), (byte) 0, 500000f);
	    FieldFilter ff2 = new FieldFilter(info.getTxAmount(), (byte) 0, 500000d);
	
	    ArrayList<Filter2> fg = new ArrayList<Filter2>();
	    fg.add(ff1);
	
	    ArrayList<Filter2> fg2 = new ArrayList<Filter2>();
	    fg2.add(ff2);
	
	    ArrayList<ArrayList<Filter2>> ffg = new ArrayList<ArrayList<Filter2>>();
	    ffg.add(fg);
	    ffg.add(fg2);
	
	    FieldFilter f3 = new FieldFilter(info.getTxType(), (byte) 3, (int) 'U');
	
	    ArrayList<Filter2> spd = new ArrayList<Filter2>();
	    spd.add(new FilterChain(ffg));
	    spd.add(f3);
	
	    ArrayList<ArrayList<Filter2>> xs = new ArrayList<ArrayList<Filter2>>();
	    xs.add(spd);
	
	    return new FilterChain(xs);
	}

	@Override
	protected void loadInto(int key, Object tag, TickAppender target) {
		// Fills the target from the source only once, because setSelected marks it as filled and
		// later takes skip this branch. A missing source leaves it unselected, so the next take
		// tries again.
		if (sourceCache != null && !target.isSelected()) {
			StockDataProvider source = sourceCache.take(key, null);
			if (source == null)
				return;
			target.setLabel(source.getDisplayName());
			target.getInfo().setThreshold(source.getDouble(100005));
			target.getInfo().setCount(source.getInt(30000));
			CharSequence lt = source.getLocalizedTitle();
			if (lt != null)
				target.getInfo().setLabel(lt.toString());
			// Container key is the cache name and key joined by a dash, e.g. name "X" and key 5
			// give "X-5".
			target.getInfo().getView().setKey(getName() + "-" + key);
			MdfUtils.copyFields(source, target);
			target.setSelected(true);
		} else if (!target.isSelected()) {
			target.setLabel(MdfUtils.toCode(key));
			target.setSelected(true);
		}
	}

	@Override
	public TickAppender combine(TickAppender... values) {
		// Needs at least one value. The last value is the base, and the others go to copyOf in
		// reverse order, e.g. [a, b, c] merges c with [b, a].
		TxInfo[] sources = new TxInfo[Math.max(0, values.length - 1)];
		for (int i = values.length - 2, j = 0; i >= 0; i--, j++) {
			sources[j] = values[i].getInfo();
		}
		TxInfo mi = values[values.length - 1].getInfo().copyOf(true, sources);
		TickAppender tc = new TickAppender(mi);
		tc.attachSourceList(values);
		return tc;
	}

	@Override
	protected TickAppender transformValue(int key, Object tag, Object trans, int session, TickAppender orig) {
		if (orig.isDataEqual(trans)) {
			return orig;
		}

		// a filter, or the LOCK marker for the default filter, yields a filtered copy
		Filter2 f = null;
		if (trans == null || trans != ModeRequest.LOCK) {
			if (trans instanceof Filter2) {
				f = (Filter2) trans;
			}
		} else {
			f = createFilter(orig);
		}

		if (f != null) {
			// The copy is stored under the key built from tag, filter and session, so a later
			// lookup with the same filter finds it instead of copying again.
			TickAppender tp = (TickAppender) orig.copyFor(f);
			tp.setDataTag(trans);
			tp.getInfo().getView().setKey(orig.getInfo().getView().getKey() + "-" + trans);
			super.putItem(key, super.createKey(tag, trans, session), tp);
			return tp;
		}

		return orig;
	}

}
