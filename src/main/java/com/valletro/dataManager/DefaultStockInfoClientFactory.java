/*
 * Chooses between the given connector and an MDFCommInfoSimulator based on the mdf.stock.simulator
 * system property, and makes createHandler follow the same choice.
 */
package com.valletro.dataManager;

import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import java.util.Map;

public class DefaultStockInfoClientFactory implements CacheProvider {

	/**
	 * Set only by wrapCache in simulator mode. In that mode createHandler returns it, so it is
	 * null if wrapCache has not run.
	 */
	private MDFCommInfoSimulator dataHandler;

	@Override
	public DataConnector<?, Criteria> wrapCache(IMDFCacheEngine cacheEngine, //
			DataConnector<?, Criteria> connector, HandlerRegistry handlerRegistry, //
			Map<Object, Object> startUpProps) {
		DataConnector<?, Criteria> ret = connector;

		// The simulator is used only when system property mdf.stock.simulator is exactly "1". It
		// then replaces the connector and is kept for createHandler.
		String mdfStockSimulator = System.getProperty("mdf.stock.simulator");
		if (mdfStockSimulator != null && mdfStockSimulator.equals("1")) {

			MDFCommInfoSimulator simulator = new MDFCommInfoSimulator(cacheEngine);
			ret = simulator;
			dataHandler = simulator;
		}
		return ret;
	}

	@Override
	public DataHandler<?, Criteria> createHandler() {
		DataHandler<?, Criteria> ret;

		// The property is read again here rather than remembered. Both calls must see the same
		// value for the handler to match the connector; otherwise a QuoteMessageHandler is used.
		String mdfStockSimulator = System.getProperty("mdf.stock.simulator");
		if (mdfStockSimulator != null && mdfStockSimulator.equals("1")) {
			ret = dataHandler;
		} else {
			ret = new QuoteMessageHandler();
		}
		return ret;
	}
}
