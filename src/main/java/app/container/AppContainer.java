/*
 * Keeps a registry of views, each bound to a view controller and an update listener, and drives
 * them through the lifecycle of a market data session. initialize builds the default controller,
 * then the session through the abstract createConnection, then the default listener through
 * createDefaultListener, and finally registers ConnectionListener as the session's observer. On
 * each session start, the listener drains the controllers and deactivates views through
 * suspendViews. It then closes the session, resetting it first after a disconnect, restarts views
 * through activateViews and wakes callers blocked in waitForReady. The mode bytes, the binding map
 * and the controller list are shared by these paths, so initialize must run before startup or any
 * binding that relies on the defaults.
 */
package app.container;

import app.anim.ViewController;
import app.anim.ViewManager;
import app.anim.ViewUpdateHandler;
import app.controller.ProtocolResolver;
import app.core.AppHolder;
import app.resource.Revalidatable;
import app.util.Checks;
import app.view.ActivatableView;
import app.view.BaseStreamingTask;
import app.view.ScopedView;
import app.view.View;
import com.valletro.dataManager.MDFComponentFactory;
import com.valletro.dataManager.MDFSession;
import com.valletro.util.ExceptionThrower;
import com.valletro.util.Logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public abstract class AppContainer
        implements Revalidatable {

    /**
     * Maps each bound view to its binding (initial capacity 5, load factor 1.0, concurrency level
     * 16). Because the map is concurrent, viewIterator can be walked while views are bound or
     * destroyed elsewhere without a ConcurrentModificationException.
     */
    private final Map<View, ViewBinding> viewBindings = new ConcurrentHashMap<>(5, 1.0f, 16);
    /**
     * Holds one entry per bound view, so a controller shared by several views, such as the default
     * controller, appears once for each of them. registerView adds one occurrence and destroyView
     * removes one. The list is copy-on-write, so activateViews and the listener tasks can iterate
     * it while bindings change.
     */
    private final List<ViewManager> managedControllers = new CopyOnWriteArrayList<>();
    private Properties properties;
    private ViewManager defaultController;
    private ViewUpdateHandler defaultListener;
    /**
     * Start mode 0 makes suspendViews call flushClient on the connection. Stop mode 1 makes
     * activateViews flush pending views; any other value clears them. onStart sets both modes to 0
     * on the first start and after a disconnect.
     */
    private byte startMode = 1;
    private byte stopMode = 1;

    /**
     * Set by initialize from createConnection and nulled by clearResource.
     */
    protected MDFSession connection;
    private MDFComponentFactory dataManager;
    protected Logger2 log = Logger2.create("AppContainer");
    /**
     * Added as the session's observer in initialize. Its flags decide whether startup resets the
     * session before closing it and whether waitForReady reports ready.
     */
    private final ConnectionListener connectionListener = new ConnectionListener();
    private List<Future<?>> pendingTasks = new ArrayList<>(1);
    /**
     * Monitor that waitForReady waits on and that the start task notifies once ready is set.
     */
    private Object readyLock = new Object();
    protected ProtocolResolver protocol;

    public AppContainer(boolean preloadDefaults) {
    }

    /**
     * The binding is removed first, so a second call for the same view does nothing. The
     * controller's pending views are then flushed and one of its listings is dropped. The binding
     * clears its resource only after that, because ViewBinding.clearResource checks whether the
     * controller is still listed.
     */
    public void destroyView(View v) {
        ViewBinding bind = viewBindings.remove(v);

        if (bind != null) {
            if (v instanceof ScopedView
                    && ((ScopedView) v).getKind() != ScopedView.Kind.SHARED) {
                ScopedView.Kind kind = ScopedView.Kind.GROUP;
            }

            bind.controller.flushPendingViews();
            log.debug("DESTROY", "Managed view: " + v);

            if (managedControllers.remove(bind.controller)) {
                log.debug("DESTROY", "Managed view controller: " + bind.controller);
            }

            bind.clearResource();
        }
    }

    /**
     * Runs the same suspend, close and activate sequence as the start task, but does not drain
     * controllers or change the modes. After a disconnect the session is reset before it is
     * closed. connection must already be set by initialize.
     */
    public void startup() {
        suspendViews();

        if (!connectionListener.isDisconnected()) {
            connection.close();
        } else {
            connection.reset();
            connection.close();
        }

        activateViews();
    }

    /**
     * Package-private so that ConnectionListener's start task can switch both modes to 0; that
     * task is the caller within this class.
     */
    void setModes(byte startMode, byte stopMode) {
        this.startMode = startMode;
        this.stopMode = stopMode;
    }

    /**
     * connection is read once into a local, so a concurrent clearResource cannot null it between
     * the check and setState. State 1 is set, and nothing happens before initialize.
     */
    public void enableRealtime() {
        MDFSession conn = connection;
        if (conn != null) {
            conn.setState((byte) 1);
        }
    }

    /**
     * Returns at once if the listener is already ready. Otherwise it waits up to timeout
     * milliseconds on readyLock for the start task's notifyAll and then rechecks the flag, so a
     * timeout, a spurious wakeup or an interrupt all report the current ready state. The timeout
     * must be positive, as checked by Checks.checkArgument.
     */
    public boolean waitForReady(long timeout) {
        Checks.checkArgument(timeout > 0L, "AppContainer#waitForReady timeout must greater than zero!");
        // ready is checked inside the same monitor that the notifier enters after setting ready. A
        // notify that comes after this check therefore cannot be missed: the notifier blocks until
        // wait releases the monitor.
        synchronized (readyLock) {
            if (connectionListener.isReady()) {
                return true;
            }

            try {
                readyLock.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return connectionListener.isReady();
        }
    }


    /**
     * Calls setState only when the session is not already in state 1.
     */
    public void ensureRealtime() {
        if (connection.getState() != 1) {
            connection.setState((byte) 1);
        }
    }

    /**
     * Drops the session and the protocol; after this, enableRealtime and disableRealtime do
     * nothing until initialize runs again.
     */
    public void clearResource() {
        connection = null;
        protocol = null;
    }

    /**
     * Starts every bound view, then visits each listed controller: it flushes the controller's
     * views, then flushes its pending views in stop mode 1 and clears them for any other mode. A
     * controller listed for several views is processed once per listing.
     */
    public void activateViews() {
        Iterator<View> it = viewIterator();
        while (it.hasNext()) {
            View v = it.next();
            startView(v);
        }

        List<ViewManager> curRegs = getControllers();

        for (ViewManager mgr : curRegs) {
            mgr.flushViews();
            if (stopMode == 1) {
                mgr.flushPendingViews();
            } else {
                mgr.clearPending();
            }
        }
    }

    /**
     * Views of neither type are left as they are; deactivateView mirrors this dispatch with the
     * stopping calls.
     */
    protected void startView(View v) {
        if (v instanceof ActivatableView) {
            ((ActivatableView) v).start();
        } else if (v instanceof BaseStreamingTask) {
            ((BaseStreamingTask) v).startStreaming();
        }
    }

    public void bindView(View v,
                         ViewManager controller,
                         ViewUpdateHandler listener) {
        registerView(v, controller, listener, -1);
    }

    /**
     * A null controller or listener falls back to the defaults from initialize, and the view's
     * controller is set before the listener is checked. Pairing the default controller with any
     * other listener is refused, because that controller's listener is shared by every view bound
     * to it; for example, bindView(v, null, custom) ends in throwIllegalArgument.
     */
    public void registerView(View v,
                             ViewManager controller,
                             ViewUpdateHandler listener,
                             int timeout) {
        if (v == null) {
            ExceptionThrower.throwNullPointer("Missing 'view' in the arguments");
        }

        controller = ((controller == null)
                ? defaultController
                : controller);

        v.setController(controller);

        listener = ((listener == null)
                ? defaultListener
                : listener);

        if (controller == defaultController && listener != defaultListener) {
            ExceptionThrower.throwIllegalArgument("Illegal overrding default 'viewController' listener to: "
                    + listener);
        } else {
            controller.setListener(listener);
        }

        // put returns the view's earlier binding, if it had one. Removing that binding's
        // controller listing before adding the new one keeps exactly one listing per bound view.
        ViewBinding previous = viewBindings.put(v, new ViewBinding(controller, listener));
        if (previous != null) {
            managedControllers.remove(previous.controller);
        }
        managedControllers.add(controller);
    }

    /**
     * Initializes the connection and the default view controller from given properties.
     *
     * @param props connection properties
     * @param iInitialConnectionMode Connection mode
     * @return Always return 0
     */
    public int initialize(Properties props,
                          byte iInitialConnectionMode) {
        // The default controller exists before createConnection runs, and the session exists
        // before createDefaultListener receives it; DefaultAppContainer also sets protocol in that
        // call.
        defaultController = createViewController();
        connection = createConnection(props);
        defaultListener = createDefaultListener(connection);
        connection.addObserver(connectionListener);

        // The mode is checked only after the session has been built and observed; any value other
        // than 0 or 1 goes to throwIllegalArgument.
        if (iInitialConnectionMode != 1
                && iInitialConnectionMode != 0) {
            ExceptionThrower.throwIllegalArgument("Invalid 'iInitialConnectionMode' in the arguments");
        }
        connection.setState(iInitialConnectionMode);

        defaultController.setListener(defaultListener);
        return 0;
    }

    /**
     * Called from initialize, which uses the returned session immediately, so it must not return
     * null.
     */
    public abstract MDFSession createConnection(Properties props);

    /**
     * Returns a fresh ViewController on each call: initialize uses one as the default controller,
     * and CachedAppContainer.bindView uses one per view.
     */
    public ViewManager createViewController() {
        return new ViewController(50);
    }

    /**
     * Receives the session that was just created; the result becomes the listener of every binding
     * that does not supply its own.
     */
    public abstract ViewUpdateHandler createDefaultListener(MDFSession conn);

    protected void deactivateView(View v) {
        if (v instanceof ActivatableView) {
            ((ActivatableView) v).deactivate();
        } else if (v instanceof BaseStreamingTask) {
            ((BaseStreamingTask) v).stopStreaming();
        }
    }

    /**
     * In start mode 0 the session's client is flushed before any view stops; every bound view is
     * then deactivated, in no set order.
     */
    public void suspendViews() {
        if (startMode == 0) {
            connection.flushClient();
        }

        Iterator<View> it = viewIterator();
        while (it.hasNext()) {
            View v = it.next();
            deactivateView(v);
        }
    }

    public MDFSession getConnection() {
        return connection;
    }

    /**
     * Returns the live list rather than a copy, so callers see later registrations.
     */
    public List<ViewManager> getControllers() {
        return managedControllers;
    }

    public List<ViewManager> getControllersByIndex(int i) {
        return managedControllers;
    }

    public MDFComponentFactory getDataManager() {
        return dataManager;
    }

    public Properties getProperties() {
        return properties;
    }

    public void disableRealtime() {
        MDFSession conn = connection;
        if (conn != null) {
            conn.setState((byte) 0);
        }
    }

    /**
     * The iterator over the concurrent map's keys is weakly consistent: it never throws
     * ConcurrentModificationException and may or may not show views bound during the walk.
     */
    public Iterator<View> viewIterator() {
        return viewBindings.keySet().iterator();
    }

    /**
     * Session callbacks are not acted on directly: onStart and onStop post Runnables to the
     * current app, and the flags below are written inside those tasks.
     */
    protected class ConnectionListener implements MDFSession.SessionListener {

        /**
         * Set by the stop task and not cleared in this class, so every later start resets the
         * session before closing it.
         */
        private boolean disconnected = false;

        /**
         * Stays true until the first start task finishes, which forces both modes to 0 on that
         * first start.
         */
        private boolean initializing = true;

        /**
         * Volatile because waitForReady reads it on its callers' threads while the posted start
         * and stop tasks write it.
         */
        private volatile boolean ready = false;

        @Override
        public void onStart(MDFSession iConnection) {
            final MDFSession session = iConnection;
            AppHolder.currentApp().post(new Runnable() {
                @Override
                public void run() {
                    // Both modes become 0 here, so suspendViews flushes the session's client and
                    // activateViews clears pending views instead of flushing them.
                    if (initializing || disconnected) {
                        setModes((byte) 0, (byte) 0);
                    }

                    List<ViewManager> curRegs =
                            getControllersByIndex(session.getTimeout());

                    // Every controller is drained before the views are suspended.
                    for (ViewManager mgr : curRegs) {
                        mgr.drainAll();
                    }

                    suspendViews();

                    if (!disconnected) {
                        session.close();
                    } else {
                        session.reset();
                        session.close();
                    }

                    activateViews();

                    // initializing and ready are set before notifyAll, so woken waiters see ready
                    // as true.
                    initializing = false;
                    ready = true;

                    synchronized (readyLock) {
                        readyLock.notifyAll();
                    }
                }
            });
        }

        boolean isReady() {
            return ready;
        }

        /**
         * Drains every listed controller, then marks the session as disconnected and not ready; a
         * waitForReady call made after this task waits for the next start.
         */
        @Override
        public void onStop(MDFSession iConnection) {
            AppHolder.currentApp().post(new Runnable() {
                @Override
                public void run() {
                    List<ViewManager> curRegs =
                            getControllers();

                    for (ViewManager mgr : curRegs) {
                        mgr.drainAll();
                    }

                    disconnected = true;
                    ready = false;
                }
            });
        }

        @Override
        public void onReset(MDFSession iConnection) {
            // Nothing here
        }

        boolean isDisconnected() {
            return disconnected;
        }
    }

    /**
     * Pairs a view's controller with its listener; destroyView calls clearResource only after
     * dropping the controller's listing.
     */
    private class ViewBinding
            implements Revalidatable {

        ViewManager controller;
        ViewUpdateHandler listener;

        ViewBinding(ViewManager controller,
                    ViewUpdateHandler listener) {
            this.controller = controller;
            this.listener = listener;
        }

        @Override
        public void clearResource() {
            // The default controller is shared by many bindings, so its listener is left in place,
            // as is the listener of a controller still bound to other views.
            if (controller != defaultController && !managedControllers.contains(controller)) {
                controller.setListener(null);
            }

            controller = null;
            listener = null;
        }
        
    }
}
