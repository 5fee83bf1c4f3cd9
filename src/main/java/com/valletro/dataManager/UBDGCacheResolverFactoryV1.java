/*
 * Configures a UbdgTaskRegistry from the config map and exposes it to the cache engine through one
 * resolver. createChain runs loadConfig first. loadConfig reads its settings with defaults and
 * registers a new registry with the current app under handler 18. For each market listed in
 * UBDG.markets it adds plain, lazy and indexed tasks and registers data-master views. It then
 * applies the collected properties and stores the registry. The resolver's flush refreshes
 * whatever registry is stored.
 */
package com.valletro.dataManager;

import app.container.CachedAppContainer;
import app.core.AppHolder;
import app.model3.AbstractModel;
import app.model3.DataRecord;
import app.settings.Criteria;
import ubdg.UbdgTaskRegistry;
import cache.IdKeyExtractor;
import cache.ObjectCache;
import com.valletro.struc.Market;
import com.valletro.util.ExceptionThrower;
import com.valletro.util.ParseUtils;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public final class UBDGCacheResolverFactoryV1 extends MDFCacheResolverFactoryBase<AbstractModel, Criteria> {

    /**
     * Assigned only at the end of a successful loadConfig. flush reads it.
     */
    private UbdgTaskRegistry rootClient;

    @Override
    public ArrayList<IMDFCacheEngine.CacheTable<? extends AbstractModel, ? extends Criteria>> createChain(IMDFCacheEngine cacheManager, Map<Object, Object> map) {
        // Runs on every chain creation, building and registering a new registry each time.
        this.loadConfig(map);

        ArrayList<IMDFCacheEngine.CacheTable<? extends AbstractModel, ? extends Criteria>> result = new ArrayList<IMDFCacheEngine.CacheTable<? extends AbstractModel, ? extends Criteria>>();
        result.add(
                new AbstractCacheResolver<AbstractModel, Criteria>("UBDGV1Adaptor") {

                    @Override
                    public AbstractModel[] createArray(int size) {
                        ExceptionThrower.throwUnsupported(this.getName() + " does not support create cache array!");
                        return null;
                    }

                    @Override
                    public AbstractModel createItem(int code, Object key) {
                        ExceptionThrower.throwUnsupported(this.getName() + " does not support create empty cache!");
                        return null;
                    }

                    @Override
                    public void flush() {
                        try {
                            // A failed refresh, including one with no registry stored yet, is
                            // printed and does not propagate.
                            rootClient.refresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        return result;
    }

    public void loadConfig(Map<Object, Object> config) {
        try {
            String key = "";
            // Each setting falls back to a built-in default when absent. For example, without
            // UBDG.markets the market list is "hk".
            String market = this.getStringOrDefault(config, "mdf.ubdgV1", "UBDG.markets", key, "hk");        
            String remote = this.getStringOrDefault(config, "mdf.ubdgV1", "UBDG.remoteURI", key, "http://data1.marketdata.example/ubdg/");
            String essentialTasks = this.getStringOrDefault(config, "mdf.ubdgV1", "UBDG.essentialTasks", key, "comminfo-sub|etfinfo|etfassociation|indicesinfo|indicesassociation|sectorinfo|sectorassociation|econcalendar|econcountryinfo");
            String timeSensitvieTasks = this.getStringOrDefault(config, "mdf.ubdgV1", "UBDG.timeSensitveTasks", key, "statinfo-sub");

            super.debugFormat("PARSE", "UBDG.markets - %s ", market);
            super.debugFormat("PARSE", "UBDG.remoteURI - %s ", remote);
            super.debugFormat("PARSE", "UBDG.essentialTasks - %s ", essentialTasks);
            super.debugFormat("PARSE", "UBDG.timeSensitveTasks - %s ", timeSensitvieTasks);

            // Collected here but applied only at the end, after every market's tasks and views are
            // registered.
            Properties userProperties = new Properties();
            userProperties.setProperty("UBDG.markets", market);
            userProperties.setProperty("UBDG.remoteURI", remote);
            userProperties.setProperty("UBDG.essentialTasks", essentialTasks);
            userProperties.setProperty("UBDG.timeSensitveTasks", timeSensitvieTasks);

            UbdgTaskRegistry clientObj = new UbdgTaskRegistry();
            CachedAppContainer appServer = (CachedAppContainer) AppHolder.currentApp();
            // Registered before any tasks are added, so the app holds the same object that the
            // loop below fills.
            appServer.registerHandler(18, clientObj);
            

            // Markets are separated by |, so "hk|us" runs the loop twice.
            TokenReader st = TokenizerFactory.createFor(market, "|");
            while (st.hasMoreTokens()) {
                String tkn = st.nextToken();
                String outlet = "UBDG.market." + tkn;
                
                String mrkTasks = this.getStringOrDefault(config, "mdf.ubdgV1", outlet, "tasks", "");
                TokenReader mrkSt = TokenizerFactory.createFor(mrkTasks, "|");
                // Used only to name and register this market's data-master views.
                Market mkt = clientObj.getMarket(tkn.toString());

                super.debugFormat("PARSE", "UBDG.market." + tkn + ".tasks - %s", mrkTasks);

                while (mrkSt.hasMoreTokens()) {
                    clientObj.addTask(tkn, mrkSt.nextToken());
                }
                mrkTasks = this.getStringOrDefault(config, "mdf.ubdgV1", outlet, "lazyTask", "");
                mrkSt = TokenizerFactory.createFor(mrkTasks, "|");
                
                while (mrkSt.hasMoreTokens()) {                    
                    String mrkTask = mrkSt.nextToken();
                    // Entries take the form name;id with optional ;arg,arg. For example,
                    // "quotes;7;a,b" gives task quotes id 7, marks it lazy and adds a and b as its
                    // lazy args. A missing id throws here and aborts the whole loadConfig.
                    String[] fields = mrkTask.split(";");
                    clientObj.setTaskId(ParseUtils.parseInt(fields[1]), fields[0]);
                    clientObj.setLazy(tkn, fields[0], true);

                    if (fields.length >= 3) {
                        TokenReader stx = TokenizerFactory.createFor(fields[2], ",");
                        while (stx.hasMoreTokens()) {
                            clientObj.getLazyArgs(tkn, fields[0]).add(stx.nextToken());
                        }
                    }
                }

                mrkTasks = this.getStringOrDefault(config, "mdf.ubdgV1", outlet, "indexTask", "");
                mrkSt = TokenizerFactory.createFor(mrkTasks, "|");
                while (mrkSt.hasMoreTokens()) {
                    String mrkTask = mrkSt.nextToken();
                    // Indexed entries are name;id, parsed the same way, and a missing id also
                    // aborts loadConfig.
                    String[] fields = mrkTask.split(";");
                    clientObj.setTaskId(ParseUtils.parseInt(fields[1]), fields[0]);
                    clientObj.setIndexed(tkn, fields[0], true);
                }

                mrkTasks = this.getStringOrDefault(config, "mdf.ubdgV1", outlet, "tasksToDataMaster", "");
                mrkSt = TokenizerFactory.createFor(mrkTasks, "|");
                super.debugFormat("PARSE", "UBDG.market." + tkn + ".tasksToDataMaster - %s ", mrkTasks);
                while (mrkSt.hasMoreTokens()) {
                    String dataMasterEntry = mrkSt.nextToken();
                    // Entries are task;id with an optional ;name. An unparsable id becomes -1, and
                    // the view is registered under the given name or else the task name.
                    String[] fields = dataMasterEntry.split(";");
                    String viewTask = fields[0];
                    // The lazy and indexed flags are read back from the loops above for this
                    // market, so those loops must run before views are created.
                    ObjectCache<DataRecord> view = new ObjectCache<DataRecord>(
                            new IdKeyExtractor(),
                            clientObj.createView(
                                            mkt.toString(),
                                            ParseUtils.parseIntOrDefault(fields[1], -1), 
                                            clientObj.isLazy(tkn, viewTask), 
                                            clientObj.isIndexed(tkn, viewTask))
                            );
                    String name = (fields.length > 2) ? fields[2] : viewTask;
                    super.debugFormat("REGISTER", "Data Master View: %s %s %s", name, fields[1], mkt);
                    appServer.setDataMaster(name, mkt, view);
                }
            }//End of MRK Extraction

            // Applied after all market tasks and views are in place.
            clientObj.applyProperties(userProperties);
            // Reached only when every earlier step succeeded. On an exception rootClient keeps its
            // previous value.
            rootClient = clientObj;   

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
