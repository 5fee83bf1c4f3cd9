/*
 * Turns a fixed list of chain factories into a populated cache engine. Each create call makes a
 * new DataCacheManager over the shared key resolver and passes that engine and the properties to
 * every factory in list order. It then registers the tables each factory returns. Both the factory
 * list and the resolver must be non-null at construction.
 */
package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;
import com.valletro.util.ExceptionThrower;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds one engine per call. Every table from every chain factory is registered under its cache
 * type.
 */
class CacheEngineFactory implements CacheEngineFactory2 {
    List<CacheChainFactory<? extends AbstractModel, ? extends Criteria>> factories;
    CacheKeyResolver mapper;

    public CacheEngineFactory(List<CacheChainFactory<? extends AbstractModel, ? extends Criteria>> factories, CacheKeyResolver mapper) {
        if (factories == null || mapper == null) {
            ExceptionThrower.throwRuntime("The factory list and MsgIDAndMsgToCacheTypeMapper cannot be null!");
        }

        this.mapper = mapper;
        this.factories = factories;
    }

    @Override
    public final IMDFCacheEngine create(final Map<Object, Object> props) {
        IMDFCacheEngine engine = new DataCacheManager(mapper);
        resolveKey(props);

        for (final CacheChainFactory<? extends AbstractModel, ? extends Criteria> factory : factories) {
            // The raw cast requires every factory's createChain to return an ArrayList; any other
            // List type fails here with a ClassCastException.
            ArrayList<IMDFCacheEngine.CacheTable> tables = (ArrayList) factory.createChain(engine, props);

            for (final IMDFCacheEngine.CacheTable table : tables) {
                engine.register(table.getCacheType(), table);
            }
        }

        return engine;
    }

    final String resolveKey(final Map<Object, Object> props) {
        return null;
    }
}
