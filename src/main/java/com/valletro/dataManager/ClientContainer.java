/*
 * Holds the data-server connectors: one main client built lazily from a configuration map, plus
 * other connectors that are registered, each with an optional data handler for lookup.
 * createClient and configure both turn the map into a Connection through buildSocketConfig. That
 * method picks a direct NIO link or an HTTP/SOCKS proxy, and resolves an "auto" type from the
 * default ProxySelector and then the standard proxy system properties. configure must follow
 * createClient: it stops every connector, rewires the main client and then restarts them. The
 * stop, start, shutdown and cache-size calls reach the main client first and then each registered
 * connector.
 */
package com.valletro.dataManager;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import com.valletro.util.ParseUtils;
import app.net.connect.Connection;
import app.net.connect.ConnectionFactory;

class ClientContainer implements CacheManager {

    /**
     * Connectors added by register. getCaches, isConnected and the lifecycle methods walk this
     * list, and the main client is not in it unless it was registered as well. It is a plain
     * ArrayList, while clientsByRequest is a ConcurrentHashMap.
     */
    List<DataConnector<?, Criteria>> clients;
    /**
     * Last count given to setCacheSize, which is pushed to the connectors as their clock id.
     */
    private int level;
    /**
     * Set once by createClient and reused after that. It is null until then: the lifecycle methods
     * check for null, but setCacheSize and configure dereference it directly.
     */
    protected DataConnector<?, Criteria> mainClient;
    /**
     * Maps a data handler to the connector that serves it. register fills it and getCache reads
     * it; an unknown handler gives null.
     */
    ConcurrentHashMap<DataHandler<?, Criteria>, DataConnector<?, Criteria>> clientsByRequest;

    public ClientContainer() {
        clients = new ArrayList<DataConnector<?, Criteria>>(10);
        clientsByRequest = new ConcurrentHashMap<DataHandler<?, Criteria>, DataConnector<?, Criteria>>(10);
    }

    /**
     * Builds the Connection from the map. Host and port are read through the feed copy, but any
     * proxy host, port and credentials that are found are written back into args itself, where the
     * proxy branch below reads them.
     */
    private Connection buildSocketConfig(final Map<Object, Object> args) throws URISyntaxException {
        // The feed setting: the system properties mdf.CCSHost, mdf.CCSPort and
        // mdf.CCSConnectionType, when set, win over the container's own values (the caller's map
        // keeps its own: the chart-server switch compares the host it set).
        final Map<Object, Object> feed = new HashMap<Object, Object>(args);
        // Empty properties are ignored, so an empty mdf.CCSPort keeps the port from the map.
        for (final String key : new String[] {"CCSHost", "CCSPort", "CCSConnectionType"}) {
            final String setting = System.getProperty("mdf." + key);
            if (!ParseUtils.isEmptyString(setting)) {
                feed.put(key, setting);
            }
        }
        final String mdfSvrUrl = (String) feed.get("CCSHost");
        // Defaults to 443 when the port is missing or cannot be parsed.
        final int socketPort = ParseUtils.parseIntOrDefault((String) feed.get("CCSPort"), 443);
        ParseUtils.parseIntOrDefault((String) args.get("socketTimeout"), 60000);
        ParseUtils.parseIntOrDefault((String) args.get("socketRetryInterval"), 1500);
        ParseUtils.parseIntOrDefault((String) args.get("socketMaxRetry"), 999999);
        String connectionType = (String) feed.get("CCSConnectionType");
        boolean findProxy;

        // Only "auto" triggers discovery. Any other value is used as given: "http" or "socks"
        // expect CCSProxyHost and CCSProxyPort to be in args already, and anything else, null
        // included, yields a direct connection.
        if ("auto".equalsIgnoreCase(connectionType)) {
            Proxy proxy = null;
            final ProxySelector proxySelector = ProxySelector.getDefault();
            final List<Proxy> proxies = proxySelector.select(new URI("socket://" + mdfSvrUrl + ":" + socketPort));

            // Starts from a direct connection; only a non-DIRECT answer or a set proxy system
            // property changes it.
            connectionType = "direct";
            findProxy = false;
            if (!proxies.isEmpty()) {
                proxy = proxies.iterator().next();
                final Proxy.Type proxyType = proxy.type();

                if (proxyType != Proxy.Type.DIRECT) {
                    final InetSocketAddress proxyAddr = (InetSocketAddress) proxy.address();
                    args.put("CCSProxyHost", proxyAddr.getHostName());
                    args.put("CCSProxyPort",
                            String.valueOf(proxyAddr.getPort()));

                    if (proxyType == Proxy.Type.SOCKS) {
                        connectionType = "socks";
                    } else if (proxyType == Proxy.Type.HTTP) {
                        connectionType = "http";
                    } else {
                        // An unrecognised proxy type is logged but still counted as found, so the
                        // connection stays direct and the system-property fallback is skipped.
                        MdfUtils.logWarning("ClientContainer", "Unidentified proxy type:" + proxyType);
                    }
                    findProxy = true;
                }
            }
            // Fall back to the HTTP and then the SOCKS proxy system properties.
            if (!findProxy) {
                final String httpProxy = System.getProperty("http.proxyHost");
                // The port defaults to 8080 when http.proxyPort is unset.
                final String httpProxyPort = System.getProperty("http.proxyPort", "8080");

                if (!ParseUtils.isEmptyString(httpProxy)) {
                    args.put("CCSProxyHost", httpProxy);
                    args.put("CCSProxyPort",
                            httpProxyPort);
                    // Asks the installed Authenticator for proxy credentials. If it has none, an
                    // empty user and password are stored, so the proxy branch always reads
                    // non-null strings.
                    final PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(httpProxy, null,
                            ParseUtils.parseIntOrDefault(httpProxyPort, 8080), "http",
                            "", "", null, Authenticator.RequestorType.PROXY);
                    if (pa != null) {
                        args.put("CCSProxyPassword", new String(pa.getPassword()));
                        args.put("CCSProxyUserID", pa.getUserName());
                    } else {
                        args.put("CCSProxyPassword", "");
                        args.put("CCSProxyUserID", "");
                    }
                    connectionType = "http";
                    findProxy = true;
                }

                if (!findProxy) {
                    final String socksProxyHost = System.getProperty("socksProxyHost");
                    // The port defaults to 1080 when socksProxyPort is unset.
                    final String socksProxyPort = System.getProperty("socksProxyPort", "1080");
                    if (!ParseUtils.isEmptyString(socksProxyHost)) {
                        args.put("CCSProxyHost",
                                socksProxyHost);
                        args.put("CCSProxyPort",
                                socksProxyPort);
                        connectionType = "socks";
                        findProxy = true;
                    }
                }
            }

            if (findProxy) {
                MdfUtils.logWarning("MDFClientContainer", "Using proxy: " + proxy);
            }
        }

        // The comparison ignores case, so "HTTP" also selects the proxy path; after "auto" the
        // value is always one of direct, http or socks.
        final boolean proxySupport =
                "http".equalsIgnoreCase(connectionType)
                        || "socks".equalsIgnoreCase(connectionType);

        final Connection handler;
        if (proxySupport) {
            final Proxy.Type proxyType = ("http".equalsIgnoreCase(connectionType)) ? Proxy.Type.HTTP
                    : Proxy.Type.SOCKS;
            final String proxyHost = (String) args.get("CCSProxyHost");
            // Falls back to 443 when the proxy port is absent or cannot be parsed.
            final int proxyPort = ParseUtils.parseIntOrDefault((String) args.get("CCSProxyPort"), 443);
            final String proxyUserID = (String) args.get("CCSProxyUserID");
            final String proxyPassword = (String) args.get("CCSProxyPassword");

            int proxyTimeout = ParseUtils.parseIntOrDefault((String) args.get("proxyTimeout"), 10000);

            // Proxy timeouts below 33 seconds are raised to 33000 ms. The 10000 ms default
            // therefore always ends up as 33000, while a configured 45000 stays as it is.
            final int DEFAULT_PROXY_TIMEOUT = 33 * 1000;
            if (proxyTimeout < DEFAULT_PROXY_TIMEOUT) {
                MdfUtils.logWarning(
                        "ClientContainer", "Use minimum proxy time-out:" + DEFAULT_PROXY_TIMEOUT);

                proxyTimeout = DEFAULT_PROXY_TIMEOUT;
            }

            handler = ConnectionFactory.getInstance().createProxy(proxyType, proxyHost, proxyPort, proxyUserID, proxyPassword, mdfSvrUrl,
                    socketPort, proxyTimeout);
        } else {
            // Direct connection to the server, with -1 passed as the third argument.
            handler = ConnectionFactory.getInstance().createNio(mdfSvrUrl, socketPort, -1);
        }
        return handler;
    }

    /**
     * Create a data server connection to specify owner, the default is main
     * client probably be created if configuration is ready.
     */
    @Override
    public synchronized DataConnector<?, Criteria> createClient(final IMDFCacheEngine engine,
                                                          final HandlerRegistry handlerManager, final Map<Object, Object> configArgs)
            throws URISyntaxException {
        // Idempotent: once the main client exists, later calls return it and ignore the engine,
        // the registry and configArgs.
        if (mainClient != null) {
            return mainClient;
        }

        final int timeoutInMillis = ParseUtils.parseIntOrDefault((String) configArgs.get("socketTimeout"), 60000);
        // socketRetryInterval feeds setRetryInterval, socketTimeout feeds setTimeout and
        // socketMaxRetry feeds setMaxReconnects; configure uses the same mapping. The thread pool is
        // read from the key "treadPool" exactly as spelled.
        final int resendRequestCount = ParseUtils.parseIntOrDefault((String) configArgs.get("socketRetryInterval"), 1500);
        final int maximumSocketReconnect = ParseUtils.parseIntOrDefault((String) configArgs.get("socketMaxRetry"), 999999);
        final Connection connect = buildSocketConfig(configArgs);
        final ThreadPoolExecutor threadPool = (ThreadPoolExecutor) configArgs.get("treadPool");
        final ScheduledThreadPoolExecutor scheduledThreadPool = (ScheduledThreadPoolExecutor) configArgs.get("scheduledThreadPool");

        try {
            // mainClient is assigned before the setters run. If one of them throws, the partly
            // configured client stays in place and later calls return it.
            mainClient = new MDFClient(connect, handlerManager, engine, threadPool,
                    scheduledThreadPool, null);
            mainClient.setRetryInterval(resendRequestCount);
            mainClient.setTimeout(timeoutInMillis);
            mainClient.setMaxReconnects(maximumSocketReconnect);
            mainClient.setName("CCS");

        } catch (Exception ex) {
            MdfUtils.logWarning("ClientContainer",
                    "Unable to connect the MDF server: " + ex);
            throw ex;
        }
        return mainClient;
    }

    /**
     * Configure the main MDF client.
     */
    @Override
    public void configure(final Map<Object, Object> configArgs) throws URISyntaxException {
        // Requires createClient to have set mainClient first. Otherwise the inner block fails, and
        // the exception is logged and rethrown.
        try {
            // Try shutdown all connectors before abuse re-configuration.
            stopAll();

            final int timeoutInMillis = ParseUtils.parseIntOrDefault((String) configArgs.get("socketTimeout"), 60000);
            final int resendRequestCount = ParseUtils.parseIntOrDefault((String) configArgs.get("socketRetryInterval"), 1500);
            final int maximumSocketReconnect = ParseUtils.parseIntOrDefault((String) configArgs.get("socketMaxRetry"), 999999);
            // Runs before the inner try, so a URISyntaxException skips the warning log but still
            // reaches the finally block and the restart.
            final Connection connect = buildSocketConfig(configArgs);
            final ThreadPoolExecutor threadPool = (ThreadPoolExecutor) configArgs.get("treadPool");
            final ScheduledThreadPoolExecutor scheduledThreadPool = (ScheduledThreadPoolExecutor) configArgs.get("scheduledThreadPool");

            try {
                // Populate the main client.
                mainClient.setThreadPool(threadPool);
                mainClient.setScheduler(scheduledThreadPool);
                mainClient.setRetryInterval(resendRequestCount);
                mainClient.setTimeout(timeoutInMillis);
                // Installs the freshly built Connection. The other settings match createClient, so
                // a reconfigured client carries the same values a new one would.
                mainClient.setHandler(connect);
                mainClient.setMaxReconnects(maximumSocketReconnect);
                mainClient.setName("CCS");
            } catch (Exception ex) {
                MdfUtils.logWarning("ClientContainer", "Unable to re-configurate the MDF clent: "
                        + ex);
                throw ex;
            }

        } finally {
            // Take the contra for restart even the re-configuration get
            // failed.
            start();
        }
    }

    /**
     * Stores the count and pushes it as the clock id, first to the main client and then to each
     * registered connector. It needs createClient to have run, since mainClient is used without a
     * null check.
     */
    @Override
    public void setCacheSize(final int count) {
        level = count;
        mainClient.setClockId(level);
        for (final DataConnector handler : clients) {
            handler.setClockId(level);
        }
    }

    @Override
    public void register(final DataConnector<?, Criteria> client, final DataHandler<?, Criteria> request) {
        // The list does not check for duplicates, so a client registered twice receives each
        // lifecycle call twice.
        if (client != null) {
            clients.add(client);
        }

        // ConcurrentHashMap rejects null values, so a non-null request needs a non-null client.
        // Registering the same request again replaces its earlier connector.
        if (request != null) {
            clientsByRequest.put(request, client);
        }
    }

    @Override
    public DataConnector<?, Criteria>[] getCaches() {
        // Returns a fresh array copy of the registered connectors; the main client appears only if
        // it was also registered.
        final DataConnector[] cacheTables = new DataConnector[clients
                .size()];
        clients.toArray(cacheTables);
        return cacheTables;
    }

    @Override
    public DataConnector<?, Criteria> getDefaultCache() {
        return mainClient;
    }

    @Override
    public DataConnector<?, Criteria> getCache(final DataHandler<?, Criteria> dataHandler) {
        return clientsByRequest.get(
                dataHandler);
    }

    public void stopAll() {
        // The main client is stopped first, then the registered connectors in the order they were
        // registered; start and shutdown follow the same order.
        if (mainClient != null) {
            mainClient.stop();
        }

        for (final DataConnector dataConnector : clients) {
            dataConnector.stop();
        }
    }

    @Override
    public boolean isConnected() {
        // Starts as true, so with no registered connectors the container reports itself connected.
        // The main client's state counts only if it is in the list.
        boolean connected = true;
        for (final DataConnector client : clients) {
            if (!client.isConnected()) {
                connected = false;
                break;
            }
        }
        return connected;
    }

    /**
     * @see com.valletro.dataManager.CacheManager#shutdown()
     */
    @Override
    public void shutdown() {
        if (mainClient != null) {
            mainClient.shutdown();
        }

        for (final DataConnector dataConnector : clients) {
            dataConnector.shutdown();
        }
    }

    @Override
    public void start() {
        if (mainClient != null) {
            mainClient.start();
        }

        for (final DataConnector dataConnector : clients) {
            dataConnector.start();
        }
    }
}
