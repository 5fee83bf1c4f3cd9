/*
 * Keeps the mapping from short message codes to the data handlers that process them. register
 * files a handler under every code it declares and also keeps a flat list of all handlers.
 * findHandlers and findHandler look handlers up by code, and resolveCode maps a code through the
 * alias table or returns it unchanged.
 */
package com.valletro.dataManager;

import app.settings.Criteria;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import com.valletro.util.ExceptionThrower;
import com.valletro.util.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultHandlerResolver implements HandlerRegistry {
    private Logger2 log = Logger2.create("DefaultHandlerResolver");
    /**
     * Maps a code to the code it resolves to; a code with no entry resolves to itself.
     */
    private ConcurrentHashMap<Short, Short> aliases;
    /**
     * Each registered handler appears once, in registration order; membership is checked with
     * equals.
     */
    protected List<DataHandler<?, Criteria>> handlers;
    /**
     * Per-code handler lists, each in registration order and free of duplicates.
     */
    protected ConcurrentHashMap<Short, List<DataHandler<?, Criteria>>> handlersByMsgId;

    public DefaultHandlerResolver() {
        this.aliases = new ConcurrentHashMap<Short, Short>(5);
        this.handlers = new ArrayList<DataHandler<?, Criteria>>(5);
        this.handlersByMsgId = new ConcurrentHashMap<Short, List<DataHandler<?, Criteria>>>(10);
    }

    @Override
    public DataHandler<?, Criteria>[] getAllHandlers() {
        // A new array is filled on each call, so callers can change it without affecting the
        // registry.
        DataHandler<?, Criteria>[] array = new DataHandler[handlers.size()];
        handlers.toArray(array);
        return array;
    }

    @Override
    public List<DataHandler<?, Criteria>> findHandlers(short code, final Criteria criteria) {
        // Returns the stored list itself, so a caller that changes it changes the registry;
        // criteria is not consulted.
        List<DataHandler<?, Criteria>> handler = handlersByMsgId.get(code);

        if (handler != null) {
            return handler;
        }

        ExceptionThrower.throwRuntime("MDFDefaultResolver getHandler() failed! No handlers process the msg id " + code);
        return null;
    }

    @Override
    public void register(final DataHandler<?, Criteria> newHandler) {
        // A handler that is already registered is ignored entirely, so its codes are not re-read
        // even if getCodes now returns different ones.
        if (!handlers.contains(newHandler)) {
            short[] codes = newHandler.getCodes();

            // A handler without codes is logged and not registered at all, so it is also absent
            // from getAllHandlers.
            if (codes == null) {
                log.logErrorTagged("ADDHANDLER",  "No Msg ID to be handled for handler: " + newHandler);
                return;
            }

            // For example, codes {998, 997} add the handler to both lists, creating each list the
            // first time its code is seen.
            for (final short code : codes) {
                Short key = Short.valueOf(code);
                List<DataHandler<?, Criteria>> list = handlersByMsgId.get(key);

                if (list == null) {
                    list = new ArrayList<DataHandler<?, Criteria>>();
                    handlersByMsgId.put(key, list);
                }

                if (!list.contains(newHandler)) {
                    list.add(newHandler);
                }
            }

            // The handler joins the flat list only after all of its per-code lists are updated.
            handlers.add(newHandler);
        }
    }

    @Override
    public short resolveCode(short code) {
        Short alias = aliases.get(code);

        if (alias == null) {
            return code;
        }

        return alias;
    }

    @Override
    public short[] getCodes(short code) {
        ExceptionThrower.throwUnsupported("Will be removed at v3.3!");
        return null;
    }

    @Override
    public DataHandler<?, Criteria> findHandler(short code, final Criteria criteria) {
        // Picks the first handler registered for the code. An empty list gives null, while an
        // unknown code is reported by findHandlers.
        List<DataHandler<?, Criteria>> handlers = findHandlers(code, criteria);
        return handlers == null || handlers.isEmpty() ? null : handlers.get( 0 );
    }
}
