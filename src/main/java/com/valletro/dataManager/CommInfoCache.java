/*
 * Resolves stock info providers by symbol for one data group. Numeric codes and symbols are
 * converted both ways through MdfUtils. Only symbols that legacy data master 18 accepts are
 * served. Each provider is kept in one of two bounded caches, one for realtime delivery and one
 * for delayed delivery, and is built on a miss by createInfo, which also notifies legacy
 * listeners. fromList turns providers back into a LevelRequest, and resolveAll reads such a
 * request back into providers.
 */
package com.valletro.dataManager;

import collections.BoundedCache;
import app.core.App;
import app.core.AppHolder;
import app.market.QuoteData;
import app.market.SecurityTypeBase;
import app.market.StockDataProvider;
import app.market.TextModel;
import app.settings.Criteria;
import cache.Listener;
import cache.ListenerInterface;
import cache.TextProvider;
import com.valletro.calculator.cbbc.CBBCTechData;
import com.valletro.calculator.warrant.WarrantTechData;
import com.valletro.struc.Market;
import com.valletro.util.SymbolClassifier;
import request.LevelRequest;

import java.util.ArrayList;
import java.util.List;

class CommInfoCache extends AbstractCacheResolver<StockDataProvider, Criteria> {
    WarrantTechData warrantData = new WarrantTechData();
    CBBCTechData cbbcData = new CBBCTechData();
    /**
     * getInfo uses this cache for a null or REALTIME mode and uses delayedCache for any other
     * mode.
     */
    private BoundedCache<StockDataProvider> realtimeCache;
    private BoundedCache<StockDataProvider> delayedCache;

    public CommInfoCache(String groupId, String instId) {
        super("CommInfo");

        synchronized (CommInfoCache.class) {
            realtimeCache = new BoundedCache<StockDataProvider>(5);
            delayedCache = new BoundedCache<StockDataProvider>(5);
        }
    }

    @Override
    public StockDataProvider[] createArray(int size) {
        return new StockDataProvider[size];
    }

    @Override
    public StockDataProvider createItem(int code, Object param) {
        SymbolClassifier classifier = com.valletro.util.SymbolClassifierFactory.getInstance();
        CharSequence code2 = MdfUtils.toCode(code);
        boolean finidx = classifier.isNonStockCode(code2);
        boolean stockIdx = classifier.isIndexCode(code2);
        return new StockDataProvider(true, !finidx, true, stockIdx, finidx);
    }

    /**
     * Builds an uncached provider: the symbol goes on a new quote, a new text model and string
     * slots 4 and 6. The provider then goes to legacy data master 18 and the quote to master 17,
     * and slot 210009 is filled last with master 13's split of the symbol.
     */
    StockDataProvider createInfo(final String symbol) {
        StockDataProvider prov = new StockDataProvider();
        QuoteData quote = new QuoteData();
        TextModel text = new TextModel();

        quote.setSymbol(symbol);
        text.setText(symbol);
        prov.setQuote(quote);
        prov.setConfig(text);
        prov.setString(4, symbol);
        prov.setString(6, symbol);
        Market mkt = Market.UNDEFINED;
        App app = AppHolder.currentApp();
        // The listener sees the provider before slot 210009 is set, so its onEvent handling runs
        // without that slot filled.
        Listener listener = (Listener) app.getLegacyDataMaster(18, mkt);
        listener.onEvent(prov);
        ListenerInterface udpater2 =
                (ListenerInterface) AppHolder.currentApp().getLegacyDataMaster(17, mkt);
        udpater2.onUpdate(quote);
        TextProvider txtParser = (TextProvider) AppHolder.currentApp().getLegacyDataMaster(
                13, mkt);
        prov.setObject(210009, txtParser.splitText(symbol));
        return prov;
    }

    @Override
    public StockDataProvider take(int code, final Object param) {
        final String symbol = MdfUtils.toCode(code).toString();
        Listener msgHandler = (Listener) AppHolder.currentApp().getLegacyDataMaster(18, Market.UNDEFINED);

        if (msgHandler.accept(symbol)) {
            return getInfo(symbol, param instanceof Criteria.Delivery ? (Criteria.Delivery) param : null);
        }

        return null;
    }

    @Override
    public StockDataProvider[] resolveAll(final Criteria request) {
        // Symbols are read from the request's column list; a null list yields an empty array
        // rather than null.
        String[] codes = request.getColumns();

        if (codes == null) {
            return new StockDataProvider[0];
        }

        int size = codes.length;
        Listener listener = (Listener) AppHolder.currentApp().getLegacyDataMaster(18, Market.UNDEFINED);
        StockDataProvider[] providers = new StockDataProvider[size];
        int realSize = 0;

        // Rejected symbols leave no gaps, because realSize is both the count of accepted symbols
        // and the next free slot. For example, with columns A, B, C where B is rejected, A and C
        // land at indices 0 and 1 and the array is trimmed to length 2.
        for (int i = 0; i < size; ++i) {
            if (listener.accept(codes[i])) {
                Criteria.Delivery mode = (Criteria.Delivery) request.getAttributeAt(codes[i], i, "data.quality");
                // A missing attribute counts as realtime, and any other mode is normalised to
                // DELAY.
                if (mode == null || mode == Criteria.Delivery.REALTIME) {
                    mode = Criteria.Delivery.REALTIME;
                } else {
                    mode = Criteria.Delivery.DELAY;
                }

                providers[realSize] = getInfo(codes[i], mode);
                ++realSize;
            }
        }

        // Copies only when something was rejected; otherwise the full-size array is returned as
        // built.
        if (realSize != size) {
            StockDataProvider[] temp = new StockDataProvider[realSize];
            System.arraycopy(providers, 0, temp, 0, realSize);
            providers = temp;
        }

        return providers;
    }

    /**
     * The same code can hold two separate providers, one per cache. setDelivery runs on hits as
     * well as misses, so a provider reused from a cache takes the mode of the latest request, and
     * a null mode is stored as null even though the realtime cache was used.
     */
    StockDataProvider getInfo(final String symbol, Criteria.Delivery mode) {
        int code = MdfUtils.parseCode(symbol);
        BoundedCache<StockDataProvider> collection;
        if (mode == null || mode == Criteria.Delivery.REALTIME) {
            collection = realtimeCache;
        } else {
            collection = delayedCache;
        }

        StockDataProvider prov = collection.get(code);
        if (prov == null) {
            prov = createInfo(symbol);
            collection.put(code, prov);
        }

        prov.setDelivery(mode);
        return prov;
    }

    @Override
    public boolean isReleased(int code, final StockDataProvider value) {
        return value.isReleased();
    }

    @Override
    public void close() {
    }

    @Override
    public void reset() {
        // After a reset, the next lookup for any symbol rebuilds its provider through createInfo
        // and notifies the legacy listeners again.
        realtimeCache.clear();
        delayedCache.clear();
    }

    @Override
    public Criteria fromList(final List list) {
        if (list != null && !list.isEmpty()) {
            int n = list.size();
            Criteria result = createResult();
            List<String> syms = new ArrayList<String>(n);
            List<String> fields = new ArrayList<String>(n);
            List<Object> values = new ArrayList<Object>(n);
            List<Criteria.Delivery> modes = new ArrayList<Criteria.Delivery>(n);

            for (int i = 0; i < n; ++i) {
                if (list.get(i) instanceof SecurityTypeBase) {
                    SecurityTypeBase prov = ((SecurityTypeBase) list.get(i));

                    if (prov.getDisplayName() != null) {
                        syms.add(prov.getDisplayName().toString());
                        fields.add(((StockDataProvider) prov).getString(301));
                        values.add(prov.getTag());
                        modes.add(prov.getDataQuality());
                    }
                }
            }

            int size = syms.size();
            // All three arrays share this size, which keeps keys, columns and values aligned by
            // index.
            result.setKeys(syms.toArray(new String[size]));
            result.setColumns(fields.toArray(new String[size]));
            result.setValues(values.toArray(new Object[size]));

            for (int i = 0; i < size; ++i) {
                Criteria.Delivery value = modes.get(i);
                // Only DELAY is recorded. A missing "data.quality" attribute is read back as
                // realtime in resolveAll.
                if (value == Criteria.Delivery.DELAY) {
                    result.putAttributeAt(syms.get(i), i, "data.quality", value);
                }
            }
            return result;
        }

        return null;
    }

    @Override
    public Criteria createResult() {
        return new LevelRequest();
    }
}
