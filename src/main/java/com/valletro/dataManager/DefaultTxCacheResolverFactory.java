/*
 * Builds the transaction chart chain: a temporary TxL table, an LRU-wrapped TransactionChartCache
 * TxSP, and a TxView composite over TxL, the engine's table 0 and TxSP. The composite is returned
 * first, followed by TxL and TxSP.
 */
package com.valletro.dataManager;

import app.market.TickAppender;
import app.settings.Criteria;
import com.valletro.dataManager.IMDFCacheEngine.CacheTable;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DefaultTxCacheResolverFactory extends MDFCacheResolverFactoryBase<TickAppender, Criteria> {

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<CacheTable<? extends TickAppender, ? extends Criteria>> createChain( //
			IMDFCacheEngine cacheEngine, Map<Object, Object> props) {

		String basePath = super.getCachePath(props);
		
		CacheTable keyCache = cacheEngine.getTable(0);

		int txLSize = 1;
		AbstractCacheResolver<TickAppender, Criteria> txL = new TemporaryChartCache("TxL", txLSize);

		int txSpSize = 1;
		// With basePath /data on a system whose separator is /, base becomes /data/rt/tx/. The
		// part after the separator always uses forward slashes.
		String base = basePath + File.separator + "rt/tx/";
		CacheTable<TickAppender, Criteria> txSpTable = new TransactionChartCache("TxSP", base, null);
		AbstractCacheResolver<TickAppender, Criteria> txSp = new LruCache<>(txSpTable, txSpSize, true);

		int txVSize = 1;
		CompositeChartCache txV = //

				new CompositeChartCache("TxView", txVSize, txL, keyCache);
		// TxL and table 0 reach the view through its constructor; TxSP is attached afterwards
		// through addCache.
		txV.addCache(txSp);

		txV.setCacheType(1);
		txL.setCacheType(62);
		txSp.setCacheType(61);

		ArrayList<CacheTable<? extends TickAppender, ? extends Criteria>> list //
		= new ArrayList<>(3);
		list.add(txV);
		list.add(txL);
		list.add(txSp);

		return list;
	}

}
