/*
 * Builds the chart dispatcher. wrapCache checks its arguments and takes executors from the config
 * or else from the running app. It then reads the block policy and instance list, and creates one
 * chart client per configured instance after a fallback client that wraps the root client. The
 * resulting list, fallback first, is passed with the instance list to MDFDevChartClient, which
 * indexes the two together. createHandler supplies the ChartHandler paired with it.
 */
package com.valletro.dataManager;

import app.core.AppHolder;
import app.net.connect.ConnectionFactory;
import app.settings.DataConnector;
import app.settings.DataHandler;
import app.settings.HandlerRegistry;
import app.settings.Criteria;
import com.valletro.util.ExceptionThrower;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Builds a chart client that dispatches requests to the configured chart instances.
 */
class MDFDevChartClientFactory extends ConfigReader implements CacheProvider {

    /**
     * Wraps the root client in an MDFChartClient without a range policy. Any construction failure
     * is printed and null is returned.
     */
    private IMDFClient createFallbackClient(IMDFCacheEngine cacheEngine, DataConnector<?, Criteria> master) {
        IMDFClient result = null;
        try {
            result = new MDFChartClient(cacheEngine, (IMDFClient) master);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private IMDFClient createChartClient(String host, int port, IMDFCacheEngine cacheEngine, DataConnector<?, Criteria> master, HandlerRegistry handlerRegistory, ThreadPoolExecutor executor, ScheduledThreadPoolExecutor scheduled, IMDFClient.ClientObserver watch, ChartRangeCalculator rangePolicy) {
        IMDFClient result = null;
        try {
            // Opens a direct connection to host:port, builds an MDFClient over it and wraps that
            // in an MDFChartClient with the range policy. On failure the trace is printed and null
            // is returned.
            result = new MDFChartClient(cacheEngine,
                    new MDFClient(
                            ConnectionFactory.getInstance().createDirect(host, port, -1),
                            handlerRegistory, cacheEngine, executor, scheduled, watch), rangePolicy);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public DataConnector<?, Criteria> wrapCache(IMDFCacheEngine cacheEngine, DataConnector<?, Criteria> master, HandlerRegistry handlerRegistory, Map<Object, Object> config) {
        if (cacheEngine == null) {
            ExceptionThrower.throwRuntime("MDF Cache Engine cannot be null!");
        }

        if (master == null) {
            ExceptionThrower.throwRuntime("Root MDFClient cannot be null!");
        }
        if (!(master instanceof IMDFClient)) {
            ExceptionThrower.throwRuntime("Root MDFClient is not an instane of IMDFClient!");
        }

        // The config keys are used exactly as spelled here. A missing executor falls back to the
        // app's shared pool on the next lines.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) config.get("treadPool");
        ScheduledThreadPoolExecutor scheduled = (ScheduledThreadPoolExecutor) config.get("scheduledThreadPool");

        executor = executor == null ? AppHolder.currentApp().getThreadPool() : executor;
        scheduled = scheduled == null ? AppHolder.currentApp().getScheduledExecutor() : scheduled;

        ChartRangeCalculator rangePolicy = this.resolveBlockPolicy(config);
        EntryListBase instanceProvider = this.resolveInstanceProvider(config);

        debug("REINIT", "MDFDirectChartClientFactory");

        // The order of entries fixes each instance client's position in chartClients, one after
        // the fallback.
        List<EntryListBase.Entry2> instances = instanceProvider.getEntries();

        List<IMDFClient> chartClients = new ArrayList<IMDFClient>();
        // The fallback goes first so that position 0 serves codes that no instance matches.
        chartClients.add(this.createFallbackClient(cacheEngine, master));

        final int iRetryPeriod = 30000;
        // A single heartbeat observer, built with period 30000, is shared by every instance
        // client.
        IMDFClient.ClientObserver watch = new HeartbeatObserver(iRetryPeriod);

        DataConnector<?, Criteria> instance = null;
        for (EntryListBase.Entry2 entry : instances) {
            try {
                // The entry's name and type id serve as host and port. If creation returns null,
                // the setName call below throws and the catch takes over.
                instance = createChartClient(entry.getName(), entry.getTypeId(), cacheEngine, master, handlerRegistory, executor, scheduled, watch, rangePolicy);
                instance.setName(entry.getCode());
                instance.setTimeout(-1);
                instance.setRetryInterval(1500);
                instance.setMaxReconnects(9999999);

                debug("U-CLIENT", instance.getName() + "[" + entry.getName() + ":" + entry.getTypeId() + "]");
            } catch (Exception e) {
                // The replacement is another wrapper around the root client, so codes routed to
                // this entry still reach master.
                instance = createFallbackClient(cacheEngine, master);
            }

            // A null client, for example from a failed fallback construction, is not added.
            if (null != instance) {
                chartClients.add((IMDFClient) instance);
            }
        }

        MDFDevChartClient chartDispatcher = new MDFDevChartClient(instances, chartClients);

        debug("INIT", "Success");

        return chartDispatcher;
    }

    @Override
    public DataHandler<?, Criteria> createHandler() {
        return new ChartHandler();
    }

    /**
     * Example: "unbound" in any letter case selects the stock calculator. Any other value, or a
     * missing key, gives the default.
     */
    protected ChartRangeCalculator resolveBlockPolicy(Map<Object, Object> config) {
        ChartRangeCalculator result = null;
        Object bp = config.get("mdf.chart.blocks.policy");
        if (bp != null) {
            result = "unbound".equalsIgnoreCase(bp.toString()) 
                    ? ChartRangeCalculator.createStock() 
                    : ChartRangeCalculator.createDefault();
        } else {
            result = ChartRangeCalculator.createDefault();
        }
        return result;
    }

    /**
     * Matching ignores case. A missing key counts as PROP, so by default the entries come from
     * this same config map through PropertyChartProvider.
     */
    protected EntryListBase resolveInstanceProvider(Map<Object, Object> config) {
        EntryListBase result = null;
        Object iProvider = config.get("mdf.chart.instance.provider");
        if (iProvider == null) {
            iProvider = "PROP";
        }
        if ("prop".equalsIgnoreCase(iProvider.toString())) {
            result = new PropertyChartProvider(config);
        } else if ("db".equalsIgnoreCase(iProvider.toString())) {
        
        }

        return result;
    }

}
