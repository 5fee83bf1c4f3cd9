/*
 * Keeps per-channel lists of models and views, and relays each model property event to the views
 * on every channel the model occupies. addModel makes this controller listen to a model and
 * records the channel in the model's slots; drainModels undoes both. Criteria updates wait in two
 * per-channel maps for a single ViewUpdateHandler: addPendingView entries are sent through
 * onUpdateSync by flushViews under a lock, and addDeferredView entries through onUpdateAsync by
 * flushPendingViews. In IMMEDIATE mode each add flushes at once. A static background thread hands
 * queued requests to their handlers.
 */
package app.anim;

import com.valletro.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import app.collections.IntByteHashMap;
import app.model3.AbstractModel;
import app.model3.PropertyEvent;
import app.settings.Criteria;
import app.view.ModelView;

public class ViewController extends ObserverBase implements ViewManager{
    /**
     * Shared by all instances and bounded at 100 entries, so a put blocks and an offer fails once
     * it is full; the static RequestQueue thread drains it.
     */
    private static ArrayBlockingQueue<QueuedUpdate> requestQueue = new ArrayBlockingQueue<QueuedUpdate>(100);
    private String name = "";
    /**
     * Built during field initialization, when name still holds the empty initializer value, so the
     * logger name ends right after the hyphen.
     */
    private Logger2 logger = Logger2.create("ViewController-" + getName());
    /**
     * Single receiver of pending and deferred updates; while null, flushes still run but send
     * nothing, and addDeferredView queues nothing.
     */
    ViewUpdateHandler listener = null;
    /**
     * Indexed by channel, with one inner list per channel created in the constructor, so valid
     * indices run from 0 to channelCount-1.
     */
    ArrayList<ArrayList<ModelView>> viewsByChannel = null;
    ArrayList<ArrayList<AbstractModel>> modelsByChannel = null;
    /**
     * Set by putPendingView and cleared at the start of each flushViewQueue pass. Because the lock
     * is reentrant, a put made from inside a listener callback sets it and forces another pass.
     */
    private volatile boolean dirty = false;
    /**
     * Guards pendingViews and the copy-and-clear of pendingImmediateViews; reentrant, so a handler
     * called during a flush can add views on the same thread.
     */
    private ReentrantLock lock = new ReentrantLock();
    private int channelCount = 0;
    /**
     * Scratch list used only inside dispatchModelEvent to skip channel indices already handled for
     * the current event; it is emptied at the end of every dispatch.
     */
    private ArrayList<Byte> pendingChannels = null;
    private ViewManager.UpdateMode updateMode = ViewManager.UpdateMode.NONE;
    /**
     * Latest Criteria per channel awaiting a synchronous send; LinkedHashMap keeps first-insertion
     * order, so replacing a channel's value does not move it in the send order.
     */
    private Map<Integer, Criteria> pendingViews;
    /**
     * Criteria per channel awaiting an asynchronous send; the first non-null value queued for a
     * channel stays until the next flush.
     */
    private Map<Integer, Criteria> pendingImmediateViews;
    /**
     * One byte per channel: 1 after a view is added or removed there, 0 after flushChannel pushes
     * the channel's models.
     */
    private IntByteHashMap channelFlags;
    static {
        // Runs once when the class loads and starts one thread that serves requestQueue for the
        // life of the process.
        new Thread() {
            {
                this.setName("RequestQueue");
            }

            public void run() {
                while(true) {
                    try {
                        // take() blocks until an entry arrives, so the loop waits instead of
                        // spinning.
                        QueuedUpdate q = requestQueue.take();
                        if (q != null) {
                            ViewUpdateHandler handler = q.handler;
                            if (handler != null) {
                                // syncMode 0, the default, routes to onUpdateSync and any other
                                // value to onUpdateAsync; the short argument is always 0.
                                if(q.syncMode == 0)
                                    handler.onUpdateSync(q.value, q.manager, q.channel, (short) 0);
                                else
                                    handler.onUpdateAsync(q.value, q.manager, q.channel, (short) 0);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is printed and the loop continues, so interrupting this
                        // thread does not stop it.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * One request for the background thread: which handler gets which Criteria, with which manager
     * and channel, and by which route.
     */
    private static class QueuedUpdate {
        Criteria value;
        ViewManager manager;
        ViewUpdateHandler handler;
        int channel;
        int syncMode = 0;
    }

    /**
     * Preallocates one empty view list and one empty model list per channel. Example: channelCount
     * 4 gives lists at indices 0 to 3, and any later get outside that range throws.
     */
    public ViewController(int channelCount) {
        viewsByChannel = new ArrayList<>(channelCount);
        for(int ii=0; ii<channelCount; ii++)
            viewsByChannel.add(new ArrayList<ModelView>(1));
        modelsByChannel = new ArrayList<>(channelCount);
        for(int ii=0; ii<channelCount; ii++)
            modelsByChannel.add(new ArrayList<AbstractModel>(1));
        pendingChannels = new ArrayList<>(channelCount);
        pendingViews = new LinkedHashMap<>();
        pendingImmediateViews = new HashMap<>();
        channelFlags = new IntByteHashMap(channelCount);
        this.channelCount = channelCount;
    }

    private boolean isValidChannel(int channel) {
        return true;
    }

    // Forwards the event once to the views of every channel the source model is attached to.
    private void dispatchModelEvent(PropertyEvent evnt) {
        // Each byte of the snapshot is treated as a channel index, and entries equal to -1 are
        // skipped.
        byte[] indices = ((AbstractModel)evnt.getSource()).getSnapshot();
        for(byte index : indices) {
            // contains boxes the byte to Byte, which matches the Bytes added below, so a channel
            // listed twice is dispatched once. Example: a snapshot {2, 2, -1} notifies the views
            // of channel 2 once.
            if(!pendingChannels.contains(index) && index != -1) {
                // The 0xFF mask reads the byte as unsigned. Example: byte -2 selects channel 254
                // rather than a negative index.
                List<ModelView> views = this.viewsByChannel.get(index & 0xFF);
                // One event object is shared across channels; its index is overwritten for each
                // channel before that channel's views are called.
                evnt.setIndex(index);
                for(ModelView view : views) {
                    // A failing view is printed and skipped, so the remaining views still get the
                    // event.
                    try {
                        view.onModelEvent(evnt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                pendingChannels.add(index);
            }
        }
        // Cleared so that the next event starts with no channel marked as handled.
        pendingChannels.clear();
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Returns the inner list itself, so changes a caller makes to it change this controller's
     * model list.
     */
    public List<AbstractModel> getModelsByChannel(int channelID) {

        if (this.isValidChannel(channelID)) {
            return this.modelsByChannel.get(channelID);
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * An out-of-range ID is printed and reported as empty instead of throwing.
     */
    public boolean isChannelEmpty(int viewChannelID) {
        try {
            return this.viewsByChannel.get(viewChannelID).isEmpty();
        }
        catch (IndexOutOfBoundsException e) {
            System.out.println("isEmptyViewByChannelID : Error! Invalid Channel ID:" + viewChannelID);
            return true;
        }
    }

    /**
     * Stores 1 for true and 0 for false.
     */
    public void setChannelFlag(int modelChannelID, boolean isModelArrived) {
        channelFlags.put(modelChannelID, (byte) (isModelArrived ? 1 : 0));
    }

    /**
     * IDs at or above channelCount are printed and ignored; a negative ID reaches the list lookup,
     * which throws.
     */
    public void addViewOnChannel(ModelView view, int viewChannelID, boolean needImmediateFlush) {

        if (viewChannelID >= channelCount) {
            System.out.println("addView : Error! Invalid Channel ID:" + viewChannelID);
        }
        else {
            List<ModelView> views = this.viewsByChannel.get(viewChannelID);
            // A view already on the channel is not added twice, but the optional flush and the
            // flag update still happen.
            if(!views.contains(view))
                views.add(view);

            if (needImmediateFlush) {
                this.flushModelToView(viewChannelID, view);
            }
            this.setChannelFlag(viewChannelID, true);
        }
    }

    /**
     * Sends the channel's current models to one view as a single array. An empty channel sends
     * nothing, and an ID past the model lists is only printed.
     */
    public void flushModelToView(int viewChannelID,ModelView view) {
        if(view == null)
            throw new NullPointerException("Unable to flush model to specific view due to null view.");

        if (viewChannelID < this.modelsByChannel.size()) {
            int size = this.modelsByChannel.get(viewChannelID).size();
            if (size > 0) {
                AbstractModel[] models;
                if(size == 1) { // just add it without looping
                    models = new AbstractModel[]{this.modelsByChannel.get(viewChannelID).get(0)};
                }else{
                    models = this.modelsByChannel.get(viewChannelID).toArray(new AbstractModel[size]);
                }
                // Exceptions from the view are printed so that the caller carries on.
                try {
                    view.onModelsFlushed(models);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            System.out.println("flushModelChannel : Erro ! Invalid Channel ID:" + viewChannelID);
        }
    }

    /**
     * Takes every deferred view out of the map, then sends each asynchronously. Emptiness is checked before
     * the lock is taken.
     */
    final void flushPendingViews2() {
        // The map is copied and cleared under the lock, so the loop iterates a private batch;
        // entries queued while it runs wait for the next flush.
        if(!pendingImmediateViews.isEmpty()) {
            this.lock.lock();
            try {
                Map<Integer, Criteria> batch = new HashMap<>(pendingImmediateViews);
                pendingImmediateViews.clear();
                Iterator<Map.Entry<Integer, Criteria>> iterator = batch.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<Integer, Criteria> e = iterator.next();
                    int modelChannelID = e.getKey();

                    try {
                        Criteria value = e.getValue();
                        ViewUpdateHandler l = this.listener;
                        if (l != null) {
                            // A null Criteria queued by removeView is passed through to the
                            // handler as it is.
                            l.onUpdateAsync(value, this, modelChannelID, (short) 0);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                this.lock.unlock();
            }
        }
    }

    // Repeats until no new pending view was queued while the listener was being notified.
    final void flushViewQueue(boolean keepContent) {
        this.lock.lock();
        try {
            do {
                // Cleared before sending, so only a put made during this pass triggers another
                // one.
                this.dirty = false;
                Set<Map.Entry<Integer, Criteria>> ep = pendingViews.entrySet();
                // Copied to an array so the listener can put into pendingViews during the loop
                // without disturbing the iteration.
                Map.Entry[] entries = ep.toArray(new Map.Entry[ep.size()]);
                int length = entries.length;
                // Records the exact value sent for each entry, for the conditional removal below.
                Object[] sent = new Object[length];

                int originalLength;
                for(originalLength = 0; originalLength < length; originalLength++) {
                    try {
                        int modelChannelID = (Integer) entries[originalLength].getKey();
                        Criteria value = (Criteria) entries[originalLength].getValue();
                        sent[originalLength] = value;
                        // Read for each entry, so a listener replaced during a flush is used from
                        // the next entry on.
                        ViewUpdateHandler l = this.listener;

                        if (l != null) {
                            l.onUpdateSync(value, this, modelChannelID, (short) 0);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Removes only the entries still holding the value sent in this pass.
                if(!keepContent) {

                    for(originalLength = 0; originalLength < length; originalLength++) {
                        final int modelChannelID = (Integer) entries[originalLength].getKey();
                        // remove(key, value) keeps an entry whose value changed during the pass.
                        // Example: channel 3 sends A and the listener then puts B for channel 3;
                        // the entry stays with B, and dirty makes the next pass send B.
                        pendingViews.remove(modelChannelID, sent[originalLength]);
                    }
                }
            } while(this.dirty);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * A newer Criteria replaces the one pending for the channel and keeps that channel's place in
     * the send order.
     */
    void putPendingView(Criteria criteria, int modelChannelID) {
        try {
            this.lock.lock();
            Criteria latest = pendingViews.get(modelChannelID);

            pendingViews.put(modelChannelID, criteria);

            this.dirty = true;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Keeps only the first value queued for a channel; later values are dropped until a flush
     * empties the map. A stored null reads as absent, so it can be replaced.
     */
    void putDeferredView(Criteria criteria, int modelChannelID) {
        Criteria latest = pendingImmediateViews.get(modelChannelID);
        if(latest == null)
            pendingImmediateViews.put(modelChannelID, criteria);
    }
    /**
     * Removes every model from the channel, last one first, stops listening to each and removes
     * the channel from its slots. Example: models [a, b, c] come back as [c, b, a]. IDs at or
     * above channelCount return null.
     */
    public ArrayList<AbstractModel> drainModels(int modelChannelID) {
        if (modelChannelID >= this.channelCount) {
            return null;
        }
        else {
            ArrayList<AbstractModel> models = this.modelsByChannel.get(modelChannelID);
            int size = models.size();
            ArrayList<AbstractModel> result = new ArrayList<>(size);

            for(int ii = size-1; ii >= 0; --ii) {
                AbstractModel md = models.remove(ii);
                result.add(md);
                this.detachFrom(md);
                this.detachModel(md, modelChannelID);
            }
            return result;
        }
    }

    /**
     * Locks on the model's slots object so concurrent slot changes do not interleave. The ID is
     * cast to a byte, so IDs above 127 become negative (200 becomes -56), which dispatchModelEvent
     * turns back into 200 with its mask.
     */
    public void detachModel(AbstractModel model, int modelChannelID) {
        synchronized(model.slots) {
            model.removeSlot((byte)modelChannelID);
        }
    }

    /**
     * Flushes only in IMMEDIATE mode; in NONE the entries wait for an explicit flush.
     */
    void flushPendingIfImmediate() {
        if(this.updateMode == ViewManager.UpdateMode.IMMEDIATE) {
            this.flushPendingViews();
        }
    }

    void flushViewsIfImmediate() {
            if(this.updateMode == ViewManager.UpdateMode.IMMEDIATE) {
                this.flushViews();
            }
    }

    /**
     * Adding the same model twice lists it twice on the channel.
     */
    public void addModel(AbstractModel model, int modelChannelID) {
        if (this.isValidChannel(modelChannelID)) {
            this.attachTo(model);
            this.modelsByChannel.get(modelChannelID).add(model);
            this.attachModelToChannel(model, modelChannelID);

        }

    }

    /**
     * When the last view leaves a channel, a null deferred update is queued for it. The flag is
     * set whether or not the view was found, and any exception, such as an invalid ID, is printed
     * and swallowed.
     */
    public void removeView(ModelView view, int viewChannelID) {
        try {
            List<ModelView> views = this.viewsByChannel.get(viewChannelID);
            boolean removed = views != null && views.remove(view);
            if (removed && this.isChannelEmpty(viewChannelID)) {
                this.addDeferredView(null, viewChannelID);
            }
            this.setChannelFlag(viewChannelID, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops deferred entries only; entries in pendingViews are kept.
     */
    public void clearPending() {
        if(pendingImmediateViews != null)
            pendingImmediateViews.clear();
    }


    /**
     * Drains channels 0 to channelCount-1 and discards the lists it gets back.
     */
    public void drainAll() {
        int i;
        for(i=0; i < channelCount; i++)
            drainModels(i);
    }

    /**
     * Looks only at the deferred map; a channel holding a null value reports false.
     */
    public boolean hasPendingView(int modelChannelID) {
        return pendingImmediateViews.get(modelChannelID) != null;
    }

    /**
     * Queues only while a listener is set, but the immediate-mode flush runs either way.
     */
    public void addDeferredView(Criteria criteria, int modelChannelID) {
        if(listener != null) {
            this.putDeferredView(criteria, modelChannelID);
        }
        this.flushPendingIfImmediate();
    }

    public void flushPendingViews() {
        flushPendingViews2();
    }

    public final void setListener(ViewUpdateHandler l) {
        this.listener = l;
    }

    /**
     * Returns the same inner list as getModelsByChannel, not a new one.
     */
    public List<AbstractModel> getModelsCopy(int channelID) {
        if (this.isValidChannel(channelID)) {
            return getModelsByChannel(channelID);
        }
        return new ArrayList<AbstractModel>();
    }

    public final void setUpdateMode(ViewManager.UpdateMode mode) {
        this.updateMode = mode;
    }

    /**
     * Stores the update, then in IMMEDIATE mode sends every pending update synchronously at once.
     */
    public void addPendingView(Criteria criteria, int modelChannelID) {
        this.putPendingView(criteria, modelChannelID);
        this.flushViewsIfImmediate();
    }

    /**
     * Pushes an array of the channel's models to every view on it, then sets the channel's flag to
     * 0. An ID past the model lists is only printed.
     */
    public void flushChannel(int viewChannelID) {
        if(this.modelsByChannel.size() > viewChannelID) {
            // The array is filled before any view is called, so every view on the channel gets the
            // same set of models.
            AbstractModel[] models = new AbstractModel[this.modelsByChannel.get(viewChannelID).size()];
            for(int i =0 ; i < models.length; i++){
                models[i] = this.modelsByChannel.get(viewChannelID).get(i);
            }
            if(this.viewsByChannel.size() > viewChannelID) {
                for (ModelView view : this.viewsByChannel.get(viewChannelID)){
                    try {
                        view.onModelsFlushed(models);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };
            }
            setChannelFlag(viewChannelID, false);
        } else {
            System.out.println("flushModelChannel : Error! Invalid Channel ID:" + viewChannelID);
        }
    }

    /**
     * Called for property changes of every model this controller is attached to.
     */
    public void onPropertyChanged(PropertyEvent event) {
        this.dispatchModelEvent(event);
    }

    /**
     * Sends every pending update, then removes the ones that were not replaced in the meantime.
     */
    public void flushViews() {
        this.flushViewQueue(false);
    }

    public void addView(ModelView view, int viewChannelID) {
        addViewOnChannel(view, viewChannelID, false);
    }
    /**
     * Casts the ID to a byte and locks on the slots object in the same way as detachModel.
     */
    public void attachModelToChannel(AbstractModel model, int modelChannelID) {

        synchronized(model.slots) {
            model.addSlot((byte)modelChannelID);
        }
    }
}
