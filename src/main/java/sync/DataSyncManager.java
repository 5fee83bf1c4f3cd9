package sync;

import app.market.cache.MarketDataCache;
import app.settings.Criteria;
import app.settings.ProgressTracker;

import client.SubscriptionClient;

import pipeline.StageException;

import java.util.ArrayList;
import java.util.List;

/**
 * The UBDG data sync: the reference-data cache (comm info, market info, holidays, associations)
 * the container holds at data master 18, whose subscriptions the Application's daily refreshes
 * apply again. startSync hands in the tracker each sync run reports its market clients to:
 * registered when the run starts, loaded once their subscriptions are sent, failed otherwise.
 */
public class DataSyncManager extends MarketDataCache {

    private static Criteria.ProgressMonitor progress;

    public static void startSync(ProgressTracker tracker) {
        progress = tracker;
    }

    @Override
    public synchronized void applySubscriptions() throws StageException {
        Criteria.ProgressMonitor monitor = progress;
        List<SubscriptionClient> clients = new ArrayList<>(getClients());
        if (monitor != null) {
            for (SubscriptionClient client : clients) {
                monitor.register(client);
            }
        }
        try {
            super.applySubscriptions();
        } catch (StageException | RuntimeException e) {
            if (monitor != null) {
                for (SubscriptionClient client : clients) {
                    monitor.markFailed(client, e);
                }
            }
            throw e;
        }
        if (monitor != null) {
            for (SubscriptionClient client : clients) {
                monitor.markLoaded(client);
            }
        }
    }
}
