package ubdg;

import app.market.StockDataProvider;
import sync.DataSyncManager;
import app.model3.DataRecord;
import cache.Listener;
import com.valletro.struc.Market;
import pipeline.StageException;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The UBDG data sync (the cache the daily refreshes apply) that UBDGCacheResolverFactoryV1
 * configures from the bundle settings and registers as the app's handler 18, under the loader's
 * names: a task id is the cache's code name, a lazy task is kept active with its arguments as
 * its sub-list, an indexed task full, and a task's view is the cache's map of it. As handler 18
 * it accepts every symbol and adds nothing to a provider, as the NullListener it replaces.
 */
public class UbdgTaskRegistry extends DataSyncManager implements Listener {

	private final Properties properties = new Properties();

	public Market getMarket(String market) {
		return toKey(market);
	}

	public void addTask(String market, String task) {
		registerType(market, task);
	}

	public void setTaskId(int id, String task) {
		putCodeName(id, task);
	}

	public void setLazy(String market, String task, boolean lazy) {
		setActive(market, task, lazy);
	}

	public void setIndexed(String market, String task, boolean indexed) {
		setFull(market, task, indexed);
	}

	public List<String> getLazyArgs(String market, String task) {
		return getSubList(market, task);
	}

	/** Whether the task is kept active (lazy): its view flushes changes to the task's client. */
	public boolean isLazy(String market, String task) {
		return isActiveAt(market, task);
	}

	/** Whether the task is kept full (indexed): its view is file backed. */
	public boolean isIndexed(String market, String task) {
		return isFullAt(market, task);
	}

	public Map<CharSequence, DataRecord> createView(String market, int viewId, boolean active, boolean full) {
		return getMap(market, viewId, active, full);
	}

	/**
	 * Keeps the registry's settings: markets, remote URI, essential and time-sensitive tasks; each
	 * market gets its client at the remote URI, which loads the market's tasks as it is added.
	 */
	public void applyProperties(Properties settings) {
		properties.putAll(settings);
		for (String market : properties.getProperty("UBDG.markets").split("\\|")) {
			addClient(getMarket(market), new UbdgClient(properties.getProperty("UBDG.remoteURI"), market,
					properties.getProperty("UBDG.essentialTasks")));
		}
	}

	public void refresh() throws StageException {
		applySubscriptions();
	}

	@Override
	public boolean accept(String key) {
		return true;
	}

	@Override
	public void onEvent(StockDataProvider provider) {
	}
}
