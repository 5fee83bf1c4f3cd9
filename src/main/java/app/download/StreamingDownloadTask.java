/*
 * Runs streaming feed jobs over one StreamingThread and keeps the connection alive with a
 * HeartbeatThread. startJob registers one AbstractDownloadTask per request type, keyed by the
 * request's high part, then starts both threads and sends that task's URLs. Incoming feed text
 * reaches requestSymbols, which rebuilds a request from the text's first character, processes it
 * and posts the result to the main thread for the matching task. A heartbeat timeout cancels both
 * threads and broadcasts action_network_reconnected. reset tears everything down, so the next job
 * builds fresh threads and tasks.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.HeartbeatThread;
import app.config.NetUtil;
import app.config.RequestDispatcher;
import app.config.StreamingThread;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;

public class StreamingDownloadTask extends DownloadTask implements
		HeartbeatThread.HeartbeatListener {

	private static final String[] JOB_NAMES = { "INDEX", "LIVE", "BROKER",
			"TRANX", "NA", "DEL_LIVE", "DEL_BROKER", "DEL_TRANX" };

	private StreamingThread poller;
	private HeartbeatThread keepAlive;
	/**
	 * Each entry acts as both the URL and response builder and the callback for its request type;
	 * createTask registers only type 16.
	 */
	private SparseArray<AbstractDownloadTask> tasks = new SparseArray<AbstractDownloadTask>();
	/**
	 * Bound to the main looper, so responses from requestSymbols reach their callbacks on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public StreamingDownloadTask(final Context c,
			final TaskCallback nullHandler) {
		super(c, nullHandler);
	}

	private AbstractDownloadTask createTask(final PairedFlagIntent request) {
		AbstractDownloadTask task = null;
		switch (request.getHighPart()) {
		case 16:
			task = new DefaultStreamingTask(this);
			break;
		}

		return task;
	}

	@Override
	public void onTimeout() {
		cancel();
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent("action_network_reconnected"));
	}

	@Override
	public TaskCallback createHandler(final PairedFlagIntent request) {
		// Returns the registered task itself as the callback, or null when no task exists for that
		// type.
		return this.tasks.get(request.getHighPart());
	}

	protected boolean validateRequest(final PairedFlagIntent request) {
		// Every call throws; requests are instead checked per task by validateParams in startJob.
		throw new AbstractMethodError();
	}

	@Override
	protected String[] buildUrls(final PairedFlagIntent request) {
		AbstractDownloadTask task = this.tasks.get(request.getHighPart());
		if (task == null) {
			return null;
		}

		return task.createUrls(request);
	}

	@Override
	protected Response parseResponse(final PairedFlagIntent request,
			final String... results) {
		AbstractDownloadTask task = this.tasks.get(request.getHighPart());
		if (task == null) {
			Response response = new Response();
			response.putExtra("status", 12);
			return response;
		}

		return task.createResponse(request, results);
	}

	protected int getRequestType(final String... urls) {
		// streaming feed lines start with A, D or Q
		char firstChar = urls[0].charAt(0);
		switch (firstChar) {
		case 'A':
		case 'D':
		case 'Q':
			return 16;
		}

		return 0;
	}

	public void onStart() {
	}

	@Override
	public final void start() {
		if (this.poller == null) {
			this.poller = new StreamingThread(this);
		}
		this.poller.startStreaming();
		if (this.keepAlive == null) {
			this.keepAlive = new HeartbeatThread(this);
		}
		this.keepAlive.startHeartbeat();
	}

	@Override
	public final void cancel() {
		if (this.poller != null) {
			this.poller.stopStreaming();
		}
		if (this.keepAlive != null) {
			this.keepAlive.stopHeartbeat();
		}
	}

	public void reset() {
		// The threads are stopped before they are dropped, and each task gets prepare() before the
		// map is cleared.
		cancel();
		this.poller = null;
		this.keepAlive = null;
		for (int i = 0; i < this.tasks.size(); i++) {
			this.tasks.valueAt(i).prepare();
		}
		this.tasks.clear();
	}

	public void startJob(final PairedFlagIntent request,
			final TaskCallback handler) {
		if (request.getIntExtra("quality", -1) != 3) {
			return;
		}

		int jobId = request.getIntExtra("feed_message", 4);
		NetUtil.logWarning("StreamingDownloadTask",
				"new streaming job..." + JOB_NAMES[jobId]);
		// Jobs 4 to 7 (NA and the DEL_ jobs) never create threads and return when no poller
		// exists, while other jobs create them lazily. Because JOB_NAMES is indexed first, a
		// feed_message outside 0 to 7 throws before this check.
		if (jobId == 4
				|| jobId == 5
				|| jobId == 6
				|| jobId == 7) {
			if (this.poller == null) {
				return;
			}
		} else {
			if (this.poller == null) {
				this.poller = new StreamingThread(this);
			}
			if (this.keepAlive == null) {
				this.keepAlive = new HeartbeatThread(this);
			}
		}

		poller.setUseBackupHost(request.getBooleanExtra("ten_depth",
				false));

		AbstractDownloadTask task = this.tasks.get(request.getHighPart());
		if (task == null) {
			task = createTask(request);
			if (task == null) {
				throw new IllegalArgumentException("Unsupported request type!");
			}
			this.tasks.put(request.getHighPart(), task);
		}

		if (!task.validateParams(request)) {
			throw new IllegalArgumentException("Request parameter incomplete!");
		}
		task.execute(request, handler);
		this.start();
		// start() is called before send, so both threads have been started when the task's URLs
		// are sent.
		this.poller.send(this.buildUrls(request));
	}

	public void requestSymbols(String symbols) {
		// A line containing "KeepAlive" refreshes the heartbeat but is still processed like any
		// other line.
		if (symbols != null && symbols.contains("KeepAlive")) {
			if (keepAlive != null) {
				keepAlive.updateHeartbeat();
			}
		}

		final PairedFlagIntent request = new PairedFlagIntent();
		request.setHighPart(getRequestType(symbols));
		request.putExtra("quality", 3);
		request.putExtra("language", RequestDispatcher.version);
		final Response response = process(request, symbols);
		// Status 12 means no task exists for this line's type, so nothing is posted; the callback
		// gets the response only if its canRequest accepts the request.
		if (response != null
				&& response.getIntExtra("status", -1) != 12) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					TaskCallback nextHandler = createHandler(request);
					if (nextHandler != null && nextHandler.canRequest(request)) {
						nextHandler.onResponse(response);
					}
				}
			});
		}
	}
}
