package app.controller;

import app.anim.ViewManager;
import app.anim.ViewUpdateHandler;
import app.model3.AbstractModel;
import app.settings.Criteria;

import com.valletro.dataManager.MDFSession;
import com.valletro.util.ExceptionThrower;
import com.valletro.util.Log2;
import com.valletro.util.Logger2;

import java.util.List;

/**
 * Data request controller helps retrieving data from the data manager and render it
 * onto the view.
 */
public class DataRequestController implements ViewUpdateHandler {

    private Logger2 logger = Logger2.create(getClass().getSimpleName());
    /**
     * Shared zero-length array, so a null result can be iterated without allocating.
     */
    private static AbstractModel[] EMPTY_MESSAGES = new AbstractModel[0];
    private final MDFSession dataManager;
    private final ProtocolResolver protocol;

    /**
     * Required data manager.
     *
     * @param dataManager the data manager
     * @param protocol the protocol resolver
     */
    public DataRequestController(MDFSession dataManager, ProtocolResolver protocol) {
        // Fails fast on a null data manager; the protocol resolver is not checked.
        if (dataManager == null) {
            ExceptionThrower.throwNullPointer("The data manager is null");
        }
        this.dataManager = dataManager;
        this.protocol = protocol;
    }

    /**
     * Releases each non-null model. A null list or null entries are skipped.
     */
    private void recycleMessages(List<AbstractModel> messages) {
        if (messages == null) {
            return;
        }
        for (AbstractModel model : messages) {
            if (model != null) {
                model.release();
            }
        }
    }

    @Override
    public void onUpdateSync(Criteria criteria, ViewManager viewManager, int uiChannel, short reqId) {
        short protocolId = protocol.resolveProtocol(uiChannel, criteria);
        // Ascending criteria skip all model handling and go straight to onMessage.
        boolean dfm = criteria.isAscending();

        logger.debugFormat("REQUEST", "CHAN: %d MSGID %d MSG: %s DFM %s", uiChannel, protocolId,
                criteria, dfm);

        try {
            if (!dfm) {
                // The copy is taken before fetching, so the previous models can be released and
                // compared afterwards.
                List<AbstractModel> models = viewManager.getModelsCopy(uiChannel);
                criteria = dataManager.convert(criteria);
                onPrepareRequest(criteria, uiChannel);
                // The limit is saved so that a failed fetch leaves it as it was before.
                int count = criteria.getModelFlags();
                AbstractModel[] list;
                try {
                    criteria.setDepth(2);
                    list = dataManager.getCacheUnits(protocolId, criteria);
                } catch (Exception e) {
                    // restore the limit only when the request fails
                    criteria.setLimit(count);
                    throw e;
                }

                // Release the models previously attached to the channel
                recycleMessages(models);

                // Let subclasses handle the received models
                onMessagesReceived(criteria, uiChannel, list);

                // Subclasses in onMessagesReceived may still see null; the code below never does.
                if (list == null) {
                    list = EMPTY_MESSAGES;
                }
                int size = list.length;
                int modelCount = models == null ? 0 : models.size();

                // Register a deferred request if the channel has none pending
                if (!viewManager.hasPendingView(uiChannel)) {
                    // Built from the old model copy, before the new models are added.
                    Criteria dfmTemplate = dataManager.createRequest(models);
                    if (dfmTemplate != null) {
                        viewManager.addDeferredView(dfmTemplate, uiChannel);
                    }
                }

                boolean notify = false;
                // Model count changed: add all models and flush
                if (size != modelCount && size > 0) {
                    // Runs only when the counts differ and the result is non-empty. An empty
                    // result falls through to the loop below, which does not iterate.
                    for (int i = 0; i < size; i++) {
                        if (list[i] != null) {
                            viewManager.addModel(list[i], uiChannel);
                        }
                    }
                    notify = true;
                } else {
                    // Same count: flush only if a model differs from the previous ones in reverse order
                    for (int i = 0; i < size; i++) {
                        if (list[i] != null) {
                            viewManager.addModel(list[i], uiChannel);
                            // Compares list[i] with the old model at size - 1 - i; with 3 models,
                            // index 0 is checked against the old last. Reached only when size
                            // equals modelCount, so the index is in range.
                            notify |= (list[i] != models.get(size - i - 1));
                        }
                    }
                }
                // shouldRequestUpdate returns true by default, so the channel flushes on every
                // request unless a subclass overrides it.
                if (notify || shouldRequestUpdate()) {
                    viewManager.flushChannel(uiChannel);
                }
            }
            // Dispatch the final message instance
            dataManager.onMessage(protocolId, criteria);
        } catch (final Exception e) {
            // Any failure, including the rethrown fetch error, is logged and swallowed; onMessage
            // is then skipped.
            logger.logErrorTagged("EXCEPTION", "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdateAsync(Criteria criteria, ViewManager viewManager, int uiChannel, short reqId) {
        // This hook runs before the null check, so overrides may receive null criteria.
        onPrepareCancel(criteria, viewManager, uiChannel);
        if (criteria == null) {
            List<AbstractModel> models = viewManager.getModelsCopy(uiChannel);
            // Release the models of the channel
            recycleMessages(models);
            // Use a request built from the models if available
            Criteria dfmTemplate = dataManager.createRequest(models);
            // Stays null when no template can be built, and convert is then called with null.
            criteria = dfmTemplate == null ? criteria : dfmTemplate;
            criteria = dataManager.convert(criteria);
        }

        logger.debugFormat("CANCEL", "CHAN: %d MSGID %d MSG: %s", uiChannel, reqId, criteria);
        // Null here covers both a missing template and a null result from convert.
        if (criteria == null) {
            logger.debugFormat("CANCEL",
                    "Ignore: %d MSGID %d No message to cancel", uiChannel, reqId);
            return;
        }
        // Dispatch the cancel
        short protocolId = protocol.resolveProtocol(uiChannel, criteria);
        try {
            // Dispatch errors are only printed; onCancelled still runs.
            dataManager.onDispatch(protocolId, criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
        onCancelled(criteria, viewManager, uiChannel);
    }

    /**
     * Called after a cancel has been dispatched.
     */
    public void onCancelled(Criteria criteria, ViewManager viewManager, int uiChannel) {
        // Empty
    }

    /**
     * Handle the received model array.
     */
    public void onMessagesReceived(Criteria criteria, int uiChannel, AbstractModel[] models) {
    }

    /**
     * Preparing for cancelling handling.
     */
    public void onPrepareCancel(Criteria criteria, ViewManager viewManager, int uiChannel) {
    }

    /**
     * Preparing for request handling.
     *
     * @param criteria the request message
     * @param uiChannel the view id
     */
    public void onPrepareRequest(Criteria criteria, int uiChannel) {
        // Empty
    }

    /**
     * Retrieve the data manager used by this controller
     */
    public MDFSession getDataManager() {
        return dataManager;
    }

    protected boolean shouldRequestUpdate() {
        return true;
    }

    protected void logMessage(String channel, String message) {
        Log2.logWithTag(getClass().getSimpleName(), channel, message);
    }
}
