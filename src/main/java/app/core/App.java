/*
 * Declares the application-wide services the rest of the program reaches for: cached data masters
 * keyed by application name and Market, a locale, shared thread pools and a scheduled executor, a
 * task scheduler, home and data paths, an access controller, a running mode and keyed attributes.
 * post hands a task to whichever thread the Nature selects, so callers can submit work without
 * knowing what kind of deployment they run in.
 */
package app.core;

import cache.BaseFragment;
import cache.Cache;

import com.valletro.struc.Market;
import com.valletro.util.TaskScheduler;

import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public interface App {

	public enum Nature {
		SERVER, DESKTOP, MIXED;
		// DESKTOP posts on the Swing event thread
		// SERVER runs on the calling thread
		// MIXED submits to the thread pool
	}

	public enum RunningMode {
		DEVELOPMENT, UAT, PRODUCTION;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> Cache<T> getDataMaster(CharSequence appName, Market market);

	public Nature getNature();

	public Future<?> post(Runnable task);

	public void setLocale(Locale locale);

	public Locale getLocale();

	public ScheduledThreadPoolExecutor getScheduledExecutor();

	public ThreadPoolExecutor getThreadPool();


	public CharSequence getDataPath();


	public <M> Cache<M> setDataMaster(CharSequence appName, Market vendor, Cache<M> cache);

	@Deprecated
	public BaseFragment getLegacyDataMaster(int platform, Market market);

	public TaskScheduler getTaskHelper();

	public String getAppHome();

	public AccessController2 getAccessController();

	public App.RunningMode getRunningMode();

	public Object getAttribute(String key, Object defaultValue);

}
