/*
 * Supplies chart parts for a cache setup: wrapCache checks its inputs and wraps the root client
 * together with the cache engine in an MDFTxChartClient, while createHandler returns a new
 * TxChartHandler each time. The registry and env arguments are not read.
 */
package com.valletro.dataManager;

import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import com.valletro.util.ExceptionThrower;
import java.util.Map;

class DefaultTxChartClientFactory implements CacheProvider {

    @Override
    public DataConnector<?, Criteria> wrapCache(IMDFCacheEngine cacheEngine, DataConnector<?, Criteria> root,
                                                HandlerRegistry registry, Map<Object, Object> env) {
        // Each check hands its message to ExceptionThrower.throwRuntime before the root is cast to
        // IMDFClient.
        if (cacheEngine == null) {
            ExceptionThrower.throwRuntime("MDF Cache Engine cannot be null!");
        }
        if (root == null) {
            ExceptionThrower.throwRuntime("Root MDFClient cannot be null!");
        }
        if (!(root instanceof IMDFClient)) {
            ExceptionThrower.throwRuntime("Root MDFClient is not an instane of IMDFClient!");
        }
        return new MDFTxChartClient(cacheEngine, (IMDFClient) root);
    }

    @Override
    public DataHandler<?, Criteria> createHandler() {
        return new TxChartHandler();
    }
}
