/*
 * Routes data requests between a cache engine and client containers, driven by a byte state: 2
 * stops everything, 0 runs the container in slot 0 and handles messages on the caller's thread,
 * and 1 or 4 run the container in slot 1 and hand work to one background queue thread. The
 * constructor reads the starting state from properties and calls init, which builds the cache
 * engine and request builder before the first setState. setState shuts down the other container,
 * starts the matching one through startContainer, and starts or stops the queue thread. If a start
 * fails, state 1 or 4 falls back to 0, and 0 falls back to 2. onMessage and onDispatch become
 * QueuedRequest objects, which RequestQueueRunner passes to dispatchRequest or dispatchCancel;
 * client callbacks are forwarded to the registered session listeners.
 */
package com.valletro.dataManager;

import app.core.AppHolder;
import app.model3.AbstractModel;
import app.net.connect.Connection;
import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.HandlerRegistry;
import com.valletro.util.ExceptionThrower;
import com.valletro.util.ObserverList;
import com.valletro.util.ParseUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * MDF data manager，实现数据请求queue和cache管理
 * 需要component factory提供cache container
 */
public class DataManager extends ObserverList<MDFSession.SessionListener> implements MDFSession, IMDFClient.ClientObserver {

	protected IMDFCacheEngine cacheEngine;
	protected MDFComponentFactory factory;
	
	private DataConnector<?, Criteria> currentClient; //default cache of current manager
	
	private Connection listener;
	/* store properties set for this component */
	private Properties properties;
	private HandlerRegistry requestBuilder;
	private LinkedBlockingQueue<QueuedRequest> requestQueue;
	/**
	 * Starts at 2, so an initialMode of 2 leaves setState nothing to switch and starts no
	 * container. It is volatile because onMessage, onDispatch and the queue thread read it without
	 * the lock.
	 */
	private volatile byte state = 2;

	/**
	 * Serves as the runner's identity token: a runner keeps looping only while this field still
	 * points at its own thread.
	 */
	private volatile Thread queueThread;
	private volatile boolean queueRunning;
	
	/*
	 * thread pool handling:
	 */
	private ThreadPoolExecutor executor;
	private ScheduledThreadPoolExecutor scheduler;
	/**
	 * When true, shutdown leaves the executor running, because it was supplied through
	 * setExecutor.
	 */
	private boolean executorProvided = false;
	private boolean schedulerProvided = false;
	/**
	 * Indexed by state, so only states 0 and 1 have a slot here; state 4 uses the slot of state 1.
	 */
	private CacheManager[] clientContainers = new CacheManager[2];
	private CacheCreator[] containerFactories = new CacheCreator[2];
	private int timeout; //used to modify cache size and timeout
	
	// set once a client connected; the cache engine is then closed together with the containers
	private boolean cacheStarted = false;

	public DataManager(Properties properties, MDFComponentFactory factory) {
		super();
		this.requestQueue = new LinkedBlockingQueue<QueuedRequest>();
		this.timeout = 0;
		this.clientContainers = new CacheManager[2];
		this.containerFactories = new CacheCreator[2];

		if (properties == null) {
			ExceptionThrower.throwRuntime("Properties cannot be null!");
		}

		// The value is parsed as an int and narrowed to a byte. The default "1" starts slot 1 with
		// a queue thread, while "0" starts slot 0 and handles messages synchronously.
		byte initState = (byte) ParseUtils.parseInt(properties.getProperty("initialMode", "1"));
		boolean initHook = ParseUtils.isTrue(properties.getProperty("useShutdownHook", "true"));

		init(properties, factory, initState, initHook);
	}

	private void closeContainers() {
		for (int i = 0, n = clientContainers.length; i < n; i++) {
			CacheManager con = clientContainers[i];
			if (con != null) {
				con.shutdown();
			}
		}
		// cacheStarted is set only by onOpen, so if no client ever connected, the containers are
		// shut down but the cache engine is not closed here.
		if (cacheEngine != null && cacheStarted) {
			cacheEngine.close();
		}
	}


	private void init(Properties properties, MDFComponentFactory factory, byte state, boolean initHook) {

		this.properties = properties;
		this.factory = factory;
		if (factory == null) {
			ExceptionThrower.throwRuntime("DataMangagerFactory cannot be null!");
		}
		
		// The cache engine and request builder must exist before setState, because setState calls
		// setTimeout, which reaches the cache engine, and startContainer hands requestBuilder to
		// the container factory.
		initCacheEngine();
		initRequestBuilder();
		setState(state);
		if (initHook) {
			// The hook calls shutdown, which returns at once when the state is already 2, so an
			// explicit shutdown before exit turns the hook into a no-op.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					shutdown();
				}
			});
		}
	}

	private void initCacheEngine() {
		Map<Object,Object> settings = new HashMap<Object,Object>(20);
		settings.putAll(properties);
		cacheEngine = factory.getCacheFactory().create(settings);
	}


	private void startContainer() {
		// The executor is fetched from the app only when setExecutor or an earlier start has not
		// already supplied one; after that it is reused by every later container.
		if (executor == null) {
			executor = AppHolder.currentApp().getThreadPool();
		}
		if (scheduler == null) {
			scheduler = AppHolder.currentApp().getScheduledExecutor();
		}
		Map<Object, Object> settings = new HashMap<Object,Object>(20);
		settings.putAll(properties);
		settings.put("treadPool", executor);
		settings.put("scheduledThreadPool", scheduler);
		
		//dispatch client message to primary
		settings.put("primaryObserver", this);
		
		// The volatile state is read once, so every step and the fallback below act on the state
		// being started, even if setState changes it during the attempt. State 4 starts the online
		// container of state 1.
		byte defstate = state == 4 ? 1 : state;
		try {
			// Factories and containers are created lazily per slot and kept, so returning to a
			// state restarts the existing container, and setCacheSize is applied only when the
			// container is first created.
			if (containerFactories[defstate] == null) {
				containerFactories[defstate] = factory.getClientFactory(defstate);
			}
			// init cache container
			if (clientContainers[defstate] == null) {
				clientContainers[defstate] = containerFactories[defstate].createCache(cacheEngine, requestBuilder, settings);
				clientContainers[defstate].setCacheSize(timeout);
			}
			// currentClient is replaced on every start; in state 0, onMessage writes straight into
			// this default cache.
			currentClient = clientContainers[defstate].getDefaultCache();
			currentClient.setClockId(timeout);
			
			//set listener of each connector
			DataConnector<?, Criteria>[] connectors = clientContainers[defstate].getCaches();
			// A null or empty cache list skips the wiring; otherwise every connector gets the same
			// Connection handler.
			if (connectors != null && connectors.length>0) {
				for (DataConnector<?, Criteria> connector : connectors) {
					connector.setHandler(listener);
				}
			}
			// Apply the change state immediately
			clientContainers[defstate].start();
		} catch (Exception e) {
			this.logMessage("ERROR", "Unable to create client container for status : " + defstate);
			e.printStackTrace();

			// The fallback re-enters the synchronized setState on the same thread. Example:
			// starting state 1 throws, so setState(0) shuts slot 1 and starts slot 0; if that also
			// throws, setState(2) closes all containers.
			switch (defstate) {
			case 1:
			case 4:
				this.setState((byte) 0);
				break;
			case 0:
				this.setState((byte) 2);
				break;
			}
		}
	}

	private void initRequestBuilder() {
		this.requestBuilder = this.factory.getHandlerResolver();
	}

	@Override
	public Criteria convert(Criteria data) {
		// The argument is returned unchanged.
		AppHolder.currentApp();
		return data;
	}

	private void notifyConnected() {
		SessionListener[] obs = getObservers();
		// With no listeners, nothing is notified. In the loop, a listener's exception is printed,
		// and the inherited stopOnError flag decides whether the remaining listeners are skipped.
		if (obs == null) {
			return;
		}
		for (int i = 0, n = obs.length; i < n; i++) {
			try {
				obs[i].onStart(this);
			} catch (Exception e) {
				e.printStackTrace();
				if (stopOnError) {
					break;
				}
			}
		}
	}

	private void notifyDisconnected() {
		SessionListener[] obs = getObservers();
		if (obs == null) {
			return;
		}
		for (int i = 0, n = obs.length; i < n; i++) {
			try {
				obs[i].onStop(this);
			} catch (Exception e) {
				e.printStackTrace();
				if (stopOnError) {
					break;
				}
			}
		}
	}

	private void notifyConnectFailed() {
		SessionListener[] obs = getObservers();
		if (obs == null) {
			return;
		}
		for (int i = 0, n = obs.length; i < n; i++) {
			try {
				obs[i].onReset(this);
			} catch (Exception e) {
				e.printStackTrace();
				if (stopOnError) {
					break;
				}
			}
		}
	}

	/*
	 * implement of data request handling methods
	 */
	@Override
	public AbstractModel[] getCacheUnits(short cmd, Criteria data) {
		return this.cacheEngine.fetch(cmd, data);
	}

	@Override
	public Criteria createRequest(List<AbstractModel> unsubscribed) {
		// Returns null in the stopped state or for an empty list, without touching the cache
		// engine.
		if (unsubscribed.isEmpty() || this.state == 2) {
			return null;
		}
		return this.cacheEngine.load(unsubscribed);
	}

	@Override
	public void onMessage(short cmd, Criteria data) {
		// Messages are dropped in state 2 and handled on the caller's thread in state 0; in every
		// other state they join the FIFO queue in arrival order.
		if (this.state == 2) {
			return;
		}
		if (this.state == 0) {
			this.currentClient.collectValues(cmd, data);
			return;
		}
		// put call execution to a wrapper command which stores the parameters
		this.requestQueue.offer(new QueuedRequest(cmd, data, false));
	}

	@Override
	public void onDispatch(short cmd, Criteria data) {
		// Cancels are queued only outside states 0 and 2, so in state 0 they are dropped.
		if (this.state != 0 && this.state != 2) {
			this.requestQueue.offer(new QueuedRequest(cmd, data, true));
		}
	}

	@Override
	public synchronized void flushClient() {
		if (currentClient!=null) {
			currentClient.flush();
		}
	}

	@Override
	public synchronized void flushCache() {
		if (this.cacheEngine != null) {
			cacheEngine.flush();
		}
	}

	@Override
	public synchronized void onOpen(IMDFClient imdfClient) {
		// Uses the same slot mapping as startContainer; listeners are notified before cacheStarted
		// is set.
		if (2 != this.state
				&& this.clientContainers[this.state == 4 ? 1 : this.state].isConnected()) {
			this.notifyConnected();
			cacheStarted = true;
		}
	}

	@Override
	public synchronized void reset() {
		// Closes the engine but leaves cacheStarted, the state and the containers as they are.
		if (this.cacheEngine != null) {
			cacheEngine.close();
		}
	}

	@Override
	protected MDFSession.SessionListener[] newArray(int size) {

		return new MDFSession.SessionListener[size];
	}

	/**
	 * 只设置operation timeout时间
	 */
	public void setTimeout(int seconds) {
		// The stored value later becomes the cache size and clock id in startContainer. The cache
		// engine must exist: after shutdown sets it to null, this call, and therefore setState,
		// throws NullPointerException.
		this.timeout = seconds;
		cacheEngine.setOwner(seconds);
	}

	protected DataConnector<?, Criteria> getRequestClient(short cmd, Criteria data) {
		// The request builder resolves a key from cmd and data, and that key picks the connector
		// in the active container; state 4 uses slot 1.
		return this.clientContainers[this.state == 4 ? 1 : this.state].getCache(this.requestBuilder.findHandler(cmd, data));
	}

	@Override
	public int getTimeout() {
		return this.timeout;
	}

	@Override
	public synchronized void onClose(IMDFClient imdfClient) {
		this.notifyDisconnected();
	}

	@Override
	public synchronized void close() {
		if (cacheEngine != null) {
			// Clears the engine's contents only; containers and the queue thread keep running,
			// unlike shutdown.
			this.cacheEngine.clear();
		}
	}

	/**
	 * 
	 * @param cmd 命令码
	 * @param data 数据
	 */
	protected void dispatchCancel(short cmd, Criteria data) {
	    DataConnector<?, Criteria> client = getRequestClient(cmd, data);
		if (client != null) {
			client.collectIndexes(cmd, data);
		}
	}

	@Override
	public void setExecutor(ThreadPoolExecutor executor) {
		// A null is ignored, so a provided executor cannot be unset here, whereas setScheduler
		// accepts null and resets its flag.
		if (executor == null) {
			return;
		}
		this.executor = executor;
		this.executorProvided = true;
	}

	protected void dispatchRequest(short cmd, Criteria data) {
		//notice data client processing data :
		DataConnector<?, Criteria> client = getRequestClient(cmd, data);
		if (client != null) {
			try {
				// A connector's exception is printed here, so the runner's own handler never sees
				// it.
				client.collectValues(cmd, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized byte getState() {
		return this.state;
	}

	@Override
	public void setScheduler(ScheduledThreadPoolExecutor scheduler) {
		this.scheduler = scheduler;
		this.schedulerProvided = scheduler != null;
	}

	protected void logInfo(String message) {
		this.logMessage(null, message);
	}

	protected void logMessage(String level, String message) {
		MdfUtils.logDebug("Data-Manager", level, message);
	}

	/**
	 * implement client observer
	 */
	@Override
	public void onConnectFailed(IMDFClient imdfClient, int code) {
		notifyConnectFailed();
	}

	@Override
	public synchronized void setState(byte status) {
		// reapply the current value to the cache engine
		setTimeout(timeout);
		// Re-applying the current state does nothing more, so a repeated setState(1) neither
		// restarts the container nor spawns a second thread.
		if (state != status){
			state = status;
			switch (status) {
			case 2:
				// Clearing the flag and the token before interrupting makes the woken runner fail
				// its loop test and end.
				if (queueThread != null) {
					queueRunning = false;
					queueThread.interrupt();
					queueThread = null;
				}
				closeContainers();
				break;
			case 0:
			{
				// Only one container runs at a time: slot 1 is shut down before slot 0 starts.
				CacheManager containerOnline = this.clientContainers[1];
				if (containerOnline != null) {
					containerOnline.shutdown();
				}
	
				this.startContainer();
	
				// Requests still in the queue stay there and are processed once a later switch to
				// 1 or 4 starts a new runner on the same queue.
				if (queueThread != null) {
					queueRunning = false;
					queueThread.interrupt();
					queueThread = null;
				}
			}
			break;
			case 1:
			case 4:
				CacheManager containerOffline = this.clientContainers[0];
				if (containerOffline != null) {
					containerOffline.shutdown();
				}
				this.startContainer();
				// The state == status test skips the thread when startContainer fell back to
				// another state; for example, a failed setState(1) leaves state 0 and no runner.
				if (queueThread == null && state == status) {
					queueRunning = true;
					queueThread = new Thread(new RequestQueueRunner());
					queueThread.setName("DataManager-MQueue");
					queueThread.start();
				}
				break;
			}
		}
	}

	@Override
	public void onFailure(IMDFClient imdfClient) {

	}

	@Override
	public CacheManager getClient() {
		// Reads the volatile state once, so the null check and the slot index agree even if
		// setState runs concurrently.
		byte current = state;
		return current == 2 ? null : clientContainers[current == 4 ? 1 : current];
	}

	public synchronized void shutdown() {
		if (this.state == 2) {
			return;
		}
		logInfo("SHUTDOWN");
		setState((byte) 2);
		// Nulled only after setState(2) has closed the containers and, if a client connected, the
		// engine.
		cacheEngine = null;
		// The scheduler is shut down only inside this branch, and only when neither the executor
		// nor the scheduler was provided.
		if (!this.executorProvided && executor != null) {
			executor.shutdownNow();
			if (!this.schedulerProvided) {
				scheduler.shutdown();
			}
		}
	}

	/**
	 * Immutable holder for one call's arguments; cancel is true for onDispatch and false for
	 * onMessage.
	 */
	private class QueuedRequest {
		private final short code;
		private final Criteria data;
		private final boolean cancel;

		QueuedRequest(short cmd, Criteria data, boolean cancel) {
			this.code = cmd;
			this.data = data;
			this.cancel = cancel;
		}

		short getCode() {
			return code;
		}

		boolean isCancel() {
			return cancel;
		}

		Criteria getData() {
			return this.data;
		}
	}

	private class RequestQueueRunner implements Runnable {
		@Override
		public void run() {
			// The identity test lets a replaced or cleared runner exit even after queueRunning is
			// set true again for a new thread.
			while (queueRunning && queueThread == Thread.currentThread()) {
				QueuedRequest request = null;
				try {
					try {
						// The 30-second timeout bounds how long a runner waits before rechecking
						// the loop condition; null means it timed out.
						request = requestQueue.poll(30, TimeUnit.SECONDS);
						if (request == null) {
							continue;
						}
					} catch (InterruptedException ex) {
						ex.printStackTrace();
						logMessage("EXCEPTION", ex.getMessage());
						continue;
					}
					logMessage("DISPATCH", "Request: cancel? " + request.isCancel() + " " + request.getData());
					if (request.isCancel()) {
						dispatchCancel(request.getCode(), request.getData());
					} else {
						dispatchRequest(request.getCode(), request.getData());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (request != null) {
						logMessage("EXCEPTION", request.getData().toString());
					}
					logMessage("EXCEPTION", ex.getMessage());
				}
			}
		}
	}
}
