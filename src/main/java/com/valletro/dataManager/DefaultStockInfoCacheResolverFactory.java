/*
 * Builds the two stock-information tables and returns them in order: a one-entry result cache with
 * type 71, then a CommInfoCache with type 0.
 */
package com.valletro.dataManager;

import app.market.StockDataProvider;
import app.model3.AbstractModel;
import app.settings.Criteria;
import com.valletro.dataManager.IMDFCacheEngine.CacheTable;
import java.util.ArrayList;
import java.util.Map;

public class DefaultStockInfoCacheResolverFactory extends MDFCacheResolverFactoryBase<AbstractModel, Criteria> {

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<CacheTable<? extends AbstractModel, ? extends Criteria>> createChain(IMDFCacheEngine cacheEngine, Map<Object, Object> props) {

		// The CommInfo table is given the server host from the properties, not the cache path the
		// chart factories use.
		String basePath = super.getServerHost(props);

		ArrayList<CacheTable<? extends AbstractModel, ? extends Criteria>> list //
		= new ArrayList<>(1);
		
		int rsltCacheSize = 1;
		// Unlike the chart tables, this LruCache passes false as its third argument.
		LruCache rsltCache = new LruCache<>( // 
				new SimpleResultCache("CommInfoTRK") // 
				, rsltCacheSize, false);
		rsltCache.setCacheType(71);
		list.add(rsltCache);

		CacheTable<StockDataProvider, Criteria> infoCacheLocal = new CommInfoCache("CommInfo", basePath);
		infoCacheLocal.setCacheType(0);
		list.add(infoCacheLocal);

		return list;
	}

}
