/*
 * Caches each mapping record in its market's linked cache, then binds the product code in field
 * 3_0001 to a futures trading profile code built from field 3_0004.
 */
package app.market.cache;

import com.valletro.struc.IpoListResponse;

import app.model3.DefaultSeries;

import trading.TradingProfile;

class AhftMappingHandler extends MarketDataCache.CacheHandler {
	final MarketDataCache outer;

	AhftMappingHandler(MarketDataCache outer, CharSequence marketCode, boolean linked) {
		outer.super(marketCode, linked);
		this.outer = outer;
	}

	@Override
	protected void consume(DefaultSeries item) {
		super.consume(item);
		String customProfileCode = outer.joinKey(IpoListResponse.FUTURES.toString(), item.getInt(3_0004));
		TradingProfile.putProfileCode(item.getInt(3_0001), customProfileCode);
	}
}
