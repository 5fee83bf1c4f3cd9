/*
 * Wraps a root IMDFClient in an MDFChartClient for chart data. It also hooks a listener that, when
 * the client opens, registers value collection for market and indicator messages using settings
 * from the cache engine. The range calculator is chosen from the mdf.chart.blocks.policy startup
 * property, and createHandler supplies a ChartHandler.
 */
package com.valletro.dataManager;

import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import com.valletro.util.ExceptionThrower;
import java.util.Map;

public class DefaultChartClientFactory implements CacheProvider {

	/**
	 * Each null or wrong-type input is passed to ExceptionThrower.throwRuntime with its own
	 * message. The policy unbound, in any case, selects createStock(); any other value, or none,
	 * selects createDefault(). The listener is added to the new MDFChartClient, not to the root
	 * connector.
	 */
	@Override
	public DataConnector<?, Criteria> wrapCache(IMDFCacheEngine engine, DataConnector<?, Criteria> connector, //
			HandlerRegistry handlerRegistry, Map<Object, Object> startupProps) {

		if (engine == null) {
			ExceptionThrower.throwRuntime("MDF Cache Engine cannot be null!");
		}

		if (connector == null) {
			ExceptionThrower.throwRuntime("Root MDFClient cannot be null!");
		}

		if (!(connector instanceof IMDFClient)) {
			ExceptionThrower.throwRuntime("Root MDFClient is not an instane of IMDFClient!");
		}

		Object policy = startupProps.get("mdf.chart.blocks.policy");
		ChartRangeCalculator chartCriteriaFactory = null;
		if (policy != null) {
			if ("unbound".equalsIgnoreCase(policy.toString())) {
				chartCriteriaFactory = ChartRangeCalculator.createStock();
			} else {
				chartCriteriaFactory = ChartRangeCalculator.createDefault();
			}
		} else {
			chartCriteriaFactory = ChartRangeCalculator.createDefault();
		}
		IMDFClient client; //
		MDFChartClient ret = new MDFChartClient(engine, (IMDFClient) connector, chartCriteriaFactory);

		client = ret;

		ret.addObserver(new SubscriptionListener(engine));

		return client;
	}

	private class SubscriptionListener implements IMDFClient.ClientObserver {

		IMDFCacheEngine engine;

		public SubscriptionListener(IMDFCacheEngine engine) {
			this.engine = engine;
		}

		/**
		 * Registers five collections for one message id, using ids 2, 0, 1, 6 and 8 in that order.
		 * Each CacheSettings pairs the id with the engine's patch value for the given prefix and
		 * that id.
		 */
		private void subscribeTopics(IMDFClient client, String topicPrefix, short msgId) {
			CacheSettings settings2 = new CacheSettings(2, this.engine.getPatchValue(topicPrefix, 2));
			CacheSettings settings0 = new CacheSettings(0, this.engine.getPatchValue(topicPrefix, 0));
			CacheSettings settings1 = new CacheSettings(1, this.engine.getPatchValue(topicPrefix, 1));
			CacheSettings settings6 = new CacheSettings(6, this.engine.getPatchValue(topicPrefix, 6));
			CacheSettings settings8 = new CacheSettings(8, this.engine.getPatchValue(topicPrefix, 8));

			client.collectValues(msgId, settings2);
			client.collectValues(msgId, settings0);
			client.collectValues(msgId, settings1);
			client.collectValues(msgId, settings6);
			client.collectValues(msgId, settings8);
		}

		@Override
		public void onOpen(IMDFClient client) {
			String prefix = "Market_";
			short msgId = 986;
			subscribeTopics(client, prefix, msgId);

			prefix = "Indicator_";
			msgId = 983;
			subscribeTopics(client, prefix, msgId);
		}

		@Override
		public void onFailure(IMDFClient client) {
		}

		@Override
		public void onClose(IMDFClient client) {

		}

		@Override
		public void onConnectFailed(IMDFClient client, int errorCode) {
		}

	}

	@Override
	public DataHandler<?, Criteria> createHandler() {
		return new ChartHandler();
	}
}
