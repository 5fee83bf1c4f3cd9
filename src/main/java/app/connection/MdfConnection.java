package app.connection;

import app.auth.Credentials;
import app.pipeline.IteratorConsumer;
import app.util.Selector;
import cache.Cache;
import cache.ObjectCache;
import com.valletro.struc.Market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A connection to the market-data service's schema records (the indicator definitions and the
 * like) for one market: the records added to it are kept in its cache, which it serves as a data
 * master, and the consumers of each schema are kept for its feed. It holds no data of its own: in
 * this build no schema source is fetched (the service's base URL is a fixed host).
 */
public class MdfConnection<M> implements Cache<M> {

    private final Properties properties;
    private final ObjectCache<M> cache;
    private final Map<String, List<IteratorConsumer<M, Void>>> consumers = new LinkedHashMap<>();
    private String baseUrl;
    private Market market;
    private Credentials credentials;
    private boolean started;

    public MdfConnection(Properties properties, ObjectCache<M> cache) {
        this.properties = properties;
        this.cache = cache;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public synchronized void addConsumer(String schema, IteratorConsumer<M, Void> consumer) {
        consumers.computeIfAbsent(schema, k -> new ArrayList<>()).add(consumer);
    }

    /** Logs in to one of the markets of the UBDG.markets setting. */
    public void login(Market market, Credentials credentials) {
        String markets = properties.getProperty("UBDG.markets", "");
        if (!markets.toLowerCase().contains(credentials.getAccount().toLowerCase())) {
            throw new IllegalArgumentException("Market not served by this connection: " + credentials.getAccount());
        }
        this.market = market;
        this.credentials = credentials;
    }

    public void start() {
        if (market == null) {
            throw new IllegalStateException("Not logged in");
        }
        started = true;
    }

    @Override
    public M findFirst(Selector<M, Boolean> selector) {
        return cache.findFirst(selector);
    }

    @Override
    public void add(M entry) {
        cache.add(entry);
    }

    @Override
    public Map<CharSequence, M> getEntries() {
        return cache.getEntries();
    }
}
