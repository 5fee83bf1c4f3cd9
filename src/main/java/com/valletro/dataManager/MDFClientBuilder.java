/*
 * Builds a ClientContainer and has it create the base connector from the engine, resolver and
 * properties. Each cache provider may wrap that connector and supply a handler. The container
 * registers each provider's connector, or the base connector when the provider returns null,
 * together with its handler, and non-null handlers are also added to the resolver. The observer
 * under the "primaryObserver" property is attached to the base connector last.
 */
package com.valletro.dataManager;

import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import com.valletro.util.ExceptionThrower;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class MDFClientBuilder implements CacheCreator {
    List<CacheProvider> factories;

    public MDFClientBuilder(List<CacheProvider> factories) {
        if (factories == null) {
            ExceptionThrower.throwRuntime("Client factory list cannot be null!");
        }

        this.factories = factories;
    }

    @Override
    public final CacheManager createCache(IMDFCacheEngine engine, HandlerRegistry resolver, Map<Object, Object> props) throws URISyntaxException {
        CacheManager target = new ClientContainer();
        DataConnector connector = target.createClient(engine, resolver, props);

        // Every provider wraps the base connector, not the previous provider's wrapper, so
        // wrappers do not stack.
        for (final CacheProvider factory : factories) {
            DataConnector client = factory.wrapCache(engine, connector, resolver, props);
            DataHandler handler = factory.createHandler();
            // A null handler is still registered in the container, paired with its connector.
            target.register(client != null ? client : connector, handler);

            if (handler != null) {
                resolver.register(handler);
            }
        }

        //Finally attach observers:
        IMDFClient.ClientObserver listener = (IMDFClient.ClientObserver) props.get("primaryObserver");
        ((MDFClient) connector).addObserver(listener);
        return target;
    }
}
