/*
 * Operations for placing models and views on numbered channels and for queueing and flushing
 * Criteria updates to one ViewUpdateHandler; ViewController is an implementation.
 */
package app.anim;

import java.util.List;

import app.model3.AbstractModel;
import app.settings.Criteria;
import app.view.ModelView;

public interface ViewManager {
    void flushViews();
    void addView(ModelView v, int channel);
    void addModel(AbstractModel m, int channel);

    void removeView(ModelView view, int channel);

    void clearPending();

    void drainAll();

    boolean hasPendingView(int index);

    void addDeferredView(Criteria s, int modelChannelID);

    void flushPendingViews();

    void setListener(ViewUpdateHandler listener);

    List<AbstractModel> getModelsCopy(int modelChannelID);

    void setUpdateMode(UpdateMode updateMode);

    void addPendingView(Criteria s, int modelChannelID);

    void flushChannel(int ii);

    /**
     * NONE leaves queued updates until they are flushed explicitly; IMMEDIATE makes ViewController
     * flush after each add.
     */
    public static enum UpdateMode {
        NONE,
        IMMEDIATE;

        private UpdateMode() {
        }
    }

    List<AbstractModel> drainModels(int modelChannelID);
}
