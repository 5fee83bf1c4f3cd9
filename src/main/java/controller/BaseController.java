package controller;

import app.anim.ViewManager;
import app.core.AppHolder;
import app.model3.AbstractModel;
import app.model3.PropertyEvent;
import app.settings.Criteria;
import app.view.ModelView;
import app.view.View;
import app.view.ViewHost;

/**
 * A screen's link to the market-data container. start binds it to the container, which hands it a
 * view manager; it then listens on its channel. sendRequest queues a request there; the models
 * that answer arrive in modelPropertyInit, and each change to them in modelPropertyChange.
 */
public abstract class BaseController implements View, ModelView {

    private ViewManager viewManager;
    private int channelId;
    private volatile boolean running;

    protected BaseController() {
    }

    @Override
    public void setController(ViewManager controller) {
        this.viewManager = controller;
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /**
     * Binds to the current app's container (the first start) and listens on the channel.
     */
    public void start() {
        if (running) {
            return;
        }
        if (viewManager == null) {
            ((ViewHost) AppHolder.currentApp()).bindView(this);
        }
        viewManager.addView(this, channelId);
        running = true;
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        viewManager.removeView(this, channelId);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops and lets go of the container's view manager.
     */
    public void dispose() {
        stop();
        if (viewManager != null) {
            ((ViewHost) AppHolder.currentApp()).destroyView(this);
            viewManager = null;
        }
    }

    /**
     * Queues the request on the channel; it goes out when the view manager flushes its views.
     */
    protected void sendRequest(int channel, Criteria request) {
        viewManager.addPendingView(request, channel);
    }

    /**
     * Lets a subclass put a progress monitor on a request before it is sent.
     */
    protected void attachProgressListener(int channel, Criteria request) {
    }

    @Override
    public final void onModelEvent(PropertyEvent event) {
        modelPropertyChange(event);
    }

    @Override
    public final void onModelsFlushed(AbstractModel[] models) {
        modelPropertyInit(models);
    }

    public void modelPropertyChange(PropertyEvent event) {
    }

    public void modelPropertyInit(AbstractModel[] models) {
    }

    public void onChannelCompleted(int channel, Criteria request) {
    }

    public void onChannelTimeout(int channel, Criteria request) {
    }

    public void onChannelProgressUpdate(int channel, Criteria request, long done, long total, double percent) {
    }
}
