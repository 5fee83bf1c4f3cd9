/*
 * Queries HK futures symbols together with their underlying on channel 9 and turns a stream of
 * model updates into throttled refresh calls. queryFutures clears the models, which
 * modelPropertyInit then refills; each modelPropertyChange either starts a refresh cycle or, if
 * one is already running, marks one more as pending. The cycle alternates StartRunnable and
 * PendingRunnable on a Handler, sharing busyLock and pendingFlag under stateLock, so a burst of
 * updates yields the current refresh plus at most one more.
 */
package app.chart;

import android.app.Activity;
import android.os.Handler;

import app.market.StockDataProvider;
import app.model3.AbstractModel;
import app.model3.PropertyEvent;
import app.settings.Criteria;
import app.settings.ProgressTracker;
import com.valletro.mwinner.Util;

import request.LevelRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class FuturesController extends ActivityController {

    protected List<StockDataProvider> models = new ArrayList<>();

    private Handler handler;
	private Boolean busyLock;
	private Boolean pendingFlag;
	private final Object stateLock = new Object();

	private StartRunnable pendingLoad;
	private PendingRunnable pendingTask;

	private boolean cancelled;


	public FuturesController(Activity activity){
        super(activity);

        cancelled = false;
        busyLock = pendingFlag = Boolean.FALSE;

        // Bound to the looper of the constructing thread; both runnables are posted to it.
        handler = new Handler();

        setChannelId(9);
    }


    @Override
    protected void attachProgressListener(int qid, final Criteria cri) {
        // On a skip, reports -1/-1 at 100 percent and then a timeout; on a load, reports progress
        // and completion only once all items are done, with the percent lowered by 5.
        cri.putAttribute("cb.progress", new ProgressTracker(){
            @Override
            public void markSkipped(Object data, Exception err) {
                super.markSkipped(data, err);
                onChannelProgressUpdate(qid, cri, -1, -1, 100);
                onChannelTimeout(qid, cri);
            }


            @Override
            public void markLoaded(Object data) {
                super.markLoaded(data);
                if (isAllComplete()) {
                    onChannelProgressUpdate(qid, cri, getDone(), getTotal(), getPercent() - 5D);
                    onChannelCompleted(qid, cri);
                }
            }
        });
    }


    private class StartRunnable implements Runnable {
		@Override
		public void run() {
			// Runnables still queued after cancelPending return here without refreshing or
			// reposting.
			if (cancelled)
				return;

			synchronized (stateLock) {
				// Cleared before the refresh, so updates that arrive during the refresh set it
				// again and trigger another pass.
				pendingFlag = Boolean.FALSE;
			}

			getActivity().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						refresh();

						pendingLoad = null;
						pendingTask = new PendingRunnable();
						handler.post(pendingTask);
					}
				}
			);
		}
	}

	private class PendingRunnable implements Runnable {
		@Override
		public void run() {
			if (cancelled)
				return;

			synchronized (stateLock) {
				// If an update arrived since the last start, one more cycle runs; otherwise
				// busyLock is released so the next update starts a fresh cycle.
				if (pendingFlag) {
					pendingLoad = new StartRunnable();
					handler.post(pendingLoad);
				}
				else
					busyLock = Boolean.FALSE;
			}

			pendingTask = null;
		}
	}

	protected void cancelPending() {
		// cancelled is never reset, so this controller stays stopped after this call.
		cancelled = true;

		if(pendingTask != null)
			handler.removeCallbacks(pendingTask);

		if(pendingLoad != null)
			handler.removeCallbacks(pendingLoad);

		pendingTask = null;
		pendingLoad = null;
	}

	public final void destroy() {
		cancelPending();
		super.dispose();
	}

    public void queryFutures(List<String> symbols, String underlying) {
        models.clear();

        // Example: symbols ["1", "2"] with underlying "5" give queries [1.HK, 2.HK, 5.HK],
        // underlyings [5.HK, 5.HK, ""] and level 3; the byte cast wraps above 127.
        int queryCount = symbols.size() + 1;

        String[] queries = new String[queryCount];
        String[] underlyings = new String[queryCount];

        if(! underlying.endsWith(".HK"))
			underlying = underlying + ".HK";

		for (int i = 0; i< symbols.size(); i ++) {
        	String sym = symbols.get(i);

					if(!sym.endsWith(".HK"))
						sym = sym + ".HK";

					queries[i] = sym;
					underlyings[i] = underlying;
				}

		// The underlying itself is queried last, with no underlying of its own
		queries[symbols.size()] = underlying;
		underlyings[symbols.size()] = "";

        Util.logMessage("FuturesController", "query: " + Arrays.toString(queries));
        Util.logMessage("FuturesController", "underlyings: " + Arrays.toString(underlyings));

		LevelRequest req = new LevelRequest();
		req.level = (byte) queryCount;
		req.setCodes(queries);
		req.symbols = underlyings;

        attachProgressListener(9, req);
        sendRequest(9, req);
    }

	@Override
	public void modelPropertyChange(PropertyEvent evt) {
		// Needs at least one model from modelPropertyInit; with an empty list this call throws.
		onModelUpdated(models.get(0));

		synchronized (stateLock) {
			if (busyLock)
				pendingFlag = Boolean.TRUE;
			else {
				busyLock = Boolean.TRUE;
				pendingLoad = new StartRunnable();
				handler.post(pendingLoad);
			}
		}
	}

	@Override
	public void modelPropertyInit(AbstractModel[] nps) {
		Util.logMessage("FuturesController", "modelPropertyInit:" + nps.length);
		for (int i = 0, j = nps.length; i < j; i++) {
			StockDataProvider sdp = (StockDataProvider)nps[i];
			models.add(sdp);
		}
	}

	@Override
	public void onChannelCompleted(int id, Criteria cri) {
		Util.logMessage("FuturesController", "onChannelCompleted: " + id + " " + cri);
    }

	@Override
	public void onChannelTimeout(int id, Criteria cri) {
		Util.logMessage("FuturesController", "onChannelTimeout: " + id + " " + cri);
	}

	@Override
	public void onChannelProgressUpdate(int id, Criteria cri, long done, long total, double percent) {
		Util.logMessage("FuturesController", "onChannelProgressUpdate: " + id + " " + cri);
	}

	private void onModelUpdated(StockDataProvider model) {
    }

	/** Called on the UI thread after model updates; the screen overrides it. */
	public void refresh() {
	}
}
