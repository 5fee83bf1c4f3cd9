/*
 * Supplies the handler registry, a client factory for each client type byte, new sessions built
 * from Properties, and the cache engine factory.
 */
package com.valletro.dataManager;

import app.settings.HandlerRegistry;

import java.util.Properties;

public interface MDFComponentFactory {
    HandlerRegistry getHandlerResolver();

    CacheCreator getClientFactory(byte clientType);

    MDFSession createSession(Properties props);

    CacheEngineFactory2 getCacheFactory();
}
