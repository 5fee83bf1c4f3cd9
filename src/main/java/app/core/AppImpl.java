/*
 * Implements App by reading its configuration once, at construction, from either the JVM system
 * properties or a caller-supplied Properties object. The constructor runs initialize, which swaps
 * in the override properties and then calls loadSettings. loadSettings sets the app name,
 * redirects the standard streams, and picks the nature, running mode, log sinks, locale and
 * resource bundle settings. Home and data paths are rebuilt on each call from user.home and the
 * app name. The thread pool, scheduled executor and task scheduler are created lazily on first
 * request. Data-master and access-controller methods are passed to
 * ExceptionThrower.throwUnsupported.
 */
package app.core;

import app.log2.CompositeLogSink;
import app.log2.DebugConsole;
import app.log2.JavaUtilLogSink;
import app.log2.Log4jSink;
import app.log2.MessageFormatter;
import app.log2.StreamLogSink;

import cache.BaseFragment;
import cache.Cache;

import com.valletro.struc.Market;
import com.valletro.util.DailyTaskScheduler;
import com.valletro.util.ExceptionThrower;
import com.valletro.util.Log2;
import com.valletro.util.Logger2;
import com.valletro.util.ParseUtils;
import com.valletro.util.TaskScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import i18n.Locales;

class AppImpl extends AppHolder {

	/**
	 * ConcurrentHashMap rejects null keys, so getAttribute with a null key throws
	 * NullPointerException instead of returning the default.
	 */
	private final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>(20);

	private Locale locale = Locales.DEFAULT;
	private CharSequence resourcePrefix = "/resource/text/";
	private CharSequence[] basenames = null;
	/**
	 * Read only by loadSettings; an override object replaces this whole set rather than being
	 * merged with it.
	 */
	private Properties systemProps = System.getProperties();
	// Use default system one as default props

	private ThreadPoolExecutor threadPool = null;
	private ScheduledThreadPoolExecutor scheduledPool = null;
	private TaskScheduler taskHelper = null;

	/**
	 * These defaults stay in force when app.nature or app.running.mode is absent or not one of the
	 * recognised lower-case words.
	 */
	private App.Nature nature = App.Nature.DESKTOP;
	private App.RunningMode runningMode = App.RunningMode.PRODUCTION;

	/**
	 * Feeds buildHomePath, so everything under the app home depends on app.name having been read
	 * first.
	 */
	private CharSequence appName = "";

	private int defaultSize = 32;

	private CharSequence version = "3.2";

	static {
		// A failure here is printed and swallowed, so the class still loads and parentField is
		// left null.
		try {
			initParentField();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	{
		// Instance initializers and field initializers run in textual order before the constructor
		// body, so the logger exists when the constructor logs.
		logger = Logger2.create(getClass().getSimpleName());
	}
	/**
	 * This declaration must keep no initializer; adding "= null" would run after the block above
	 * and wipe the logger before the constructor uses it.
	 */
	private Logger2 logger;

	AppImpl() {
		this(null);
	}

	/**
	 * A null argument leaves systemProps as the JVM system properties.
	 */
	AppImpl(Properties overrideProperties) {
		logger.debugFormat("INFO", "Appclass %s", getClass().getName());
		initialize(overrideProperties);
	}

	private void overrideProperties(Properties cloneProps) {
		if (cloneProps != null) {
			logger.logInfo("OVERRIDE", "Application is being overriden. System property will be ignored");
			systemProps = cloneProps;
			logger.debugFormat("INFO", "%s", cloneProps.toString());
		}
	}

	private void loadSettings() {

		Properties sysProperties = systemProps;

		// Read before the stream redirects below, because getAppHome builds the log paths from
		// appName.
		String name = sysProperties.getProperty("app.name");
		if (!ParseUtils.isEmptyString(name)) {
			appName = name;
		}

		String out = sysProperties.getProperty("app.out.file");
		String err = sysProperties.getProperty("app.err.file");
		String in = sysProperties.getProperty("app.in.file");
		if (out != null) {
			PrintStream ps = null;
			try {
				// The output file sits in a log directory under the app home; missing parent
				// directories are created first, and if the file cannot be opened the trace is
				// printed and System.out is left as it was.
				File file = new File(getAppHome() + File.separator + "log" + File.separator + out);
				file.getParentFile().mkdirs();
				ps = new PrintStream(file);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
			if (ps != null) {
				System.setOut(ps);
			}
		}
		if (err != null) {
			PrintStream ps = null;
			try {
				File file = new File(getAppHome() + File.separator + "log" + File.separator + err);
				file.getParentFile().mkdirs();
				ps = new PrintStream(file);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
			if (ps != null) {
				System.setErr(ps);
			}
		}
		if (in != null) {

			FileInputStream fis = null;
			try {
				// Unlike the out and err files, this path is used as given, so a relative name
				// resolves against the working directory, not the app home.
				fis = new FileInputStream(in);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
			if (fis != null) {
				System.setIn(fis);
			}
		}

		String nature = sysProperties.getProperty("app.nature");
		if (!ParseUtils.isEmptyString(nature)) {
			// Matching is exact and case-sensitive: "Desktop" matches nothing and keeps the
			// current nature.
			if (nature.equals("desktop")) {
				this.nature = App.Nature.DESKTOP;
			} else if (nature.equals("server")) {
				this.nature = App.Nature.SERVER;
			} else if (nature.equals("mixed")) {
				this.nature = App.Nature.MIXED;
			}
		}

		String mode = sysProperties.getProperty("app.running.mode");
		if (!ParseUtils.isEmptyString(mode)) {
			if (mode.equals("dev")) {
				this.runningMode = App.RunningMode.DEVELOPMENT;
			} else if (mode.equals("uat")) {
				this.runningMode = App.RunningMode.UAT;
			} else if (mode.equals("prod")) {
				this.runningMode = App.RunningMode.PRODUCTION;
			}
		}

		// Names are split on commas without trimming, so "console, jlog" yields " jlog", which
		// matches no case and adds a second stream sink.
		String loggers = sysProperties.getProperty("app.logger", "console");
		String[] loggerNames = loggers.split(",");
		CompositeLogSink composite = new CompositeLogSink();

		for (String loggerName : loggerNames) {
			Log2.setWriter(composite);
			if (loggerName.equals("jlog")) {
				composite.addSink(new JavaUtilLogSink());
			} else if (loggerName.equals("gui")) {
				composite.addSink(new DebugConsole(new MessageFormatter(), false, true));
			} else if (loggerName.equals("log4j")) {
				composite.addSink(new Log4jSink());
			} else {
				// Any unrecognised name, including the default "console", gets a stream sink.
				composite.addSink(new StreamLogSink(new MessageFormatter()));
			}
		}

		String resourcePrefix = sysProperties.getProperty("app.i18n.prefix", "");
		if (!ParseUtils.isEmptyString(resourcePrefix)) {
			this.resourcePrefix = resourcePrefix;
		}

		String locale = sysProperties.getProperty("app.i18n.locale", "");
		// Only "eng", "schi" and "tchi" change the locale; anything else keeps Locales.DEFAULT.
		if (!ParseUtils.isEmptyString(locale)) {
			if (locale.equals("eng")) {
				setLocale(Locales.ENGLISH);
			} else if (locale.equals("schi")) {
				setLocale(Locales.SIMPLIFIED_CHINESE);
			} else if (locale.equals("tchi")) {
				setLocale(Locales.TRADITIONAL_CHINESE);
			}
		}

		String basename = sysProperties.getProperty("app.i18n.basename", "");

		if (!ParseUtils.isEmptyString(basename)) {
			// Split without trimming, like the logger list; basenames stays null when the property
			// is absent or empty.
			basenames = basename.split(",");
		}
	}

	private static Field parentField;

	/**
	 * Looks up ResourceBundle's private parent field inside a privileged block; if the lookup
	 * fails the trace is printed and parentField stays null, and if setAccessible refuses, the
	 * exception reaches the static block, which prints it.
	 */
	private static synchronized void initParentField() {
		parentField = AccessController.doPrivileged(new PrivilegedAction<Field>() {
			@Override
			public Field run() {
				try {
					return ResourceBundle.class.getDeclaredField("parent");
				} catch (SecurityException ex) {
					ex.printStackTrace();
				} catch (NoSuchFieldException ex) {
					ex.printStackTrace();
				}

				return null;
			}
		});
		if (parentField != null) {
			parentField.setAccessible(true);
		}
	}

	private void initialize(Properties cloneProps) {
		// Must come before loadSettings, which reads systemProps and would otherwise read the JVM
		// properties.
		overrideProperties(cloneProps);

		loadSettings();

		onInitialized();

	}

	/** App initialisation is done, can start doing more things */
	private void onInitialized() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public <M> Cache<M> getDataMaster(CharSequence name, Market market) {
		// The null return is reached only if throwUnsupported returns instead of throwing.
		ExceptionThrower.throwUnsupported("SEVERE: AppImpl does not support getDataMaster(cs)!");
		return null;
	}

	@Override
	public App.Nature getNature() {
		return nature;
	}

	@Override
	public Future<?> post(Runnable task) {
		// Only MIXED returns a Future; DESKTOP queues the task on the Swing event thread and
		// SERVER runs it inline, and both return null.
		switch (nature) {
		case DESKTOP:
			SwingUtilities.invokeLater(task);
			break;
		case SERVER:
			// Runs synchronously on the caller's thread, so any exception from the task reaches
			// the caller of post.
			task.run();
			break;
		case MIXED:
			return getThreadPool().submit(task);
		}

		return null;
	}

	@Override
	public synchronized void setLocale(Locale locale) {
		// A null locale is ignored and the previous one kept.
		if (locale != null) {
			this.locale = locale;
		}
	}

	@Override
	public synchronized Locale getLocale() {
		return locale;
	}

	@Override
	public synchronized ScheduledThreadPoolExecutor getScheduledExecutor() {
		if (scheduledPool == null) {
			// Five core threads; the two shutdown policies make shutdown drop both pending delayed
			// tasks and periodic tasks instead of running them.
			scheduledPool = new ScheduledThreadPoolExecutor(5);
			scheduledPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			scheduledPool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);

		}

		return scheduledPool;
	}

	@Override
	public synchronized ThreadPoolExecutor getThreadPool() {
		if (threadPool == null) {
			// A ThreadPoolExecutor adds threads beyond the core only when its queue refuses a
			// task, and an unbounded LinkedBlockingQueue never refuses, so at most 10 threads run
			// and extra tasks wait in the queue.
			threadPool = new ThreadPoolExecutor(10, 100, 60, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
		}
		return threadPool;
	}



	@Override
	public CharSequence getDataPath() {
		// The platform argument of buildDataPath is not used, so the empty string has no effect.
		return buildDataPath("");
	}


	public CharSequence getAppName() {
		return appName;
	}

	@Override
	public <M> Cache<M> setDataMaster(CharSequence name, Market market, Cache<M> cache) {
		ExceptionThrower.throwUnsupported("SEVERE: AppImpl does not support setDataMaster(cs)!");
		return null;
	}

	@SuppressWarnings("resource")
	@Override
	public BaseFragment getLegacyDataMaster(int market, Market supposeEnum) {
		ExceptionThrower.throwUnsupported("SEVERE: AppImpl does not support DataMaster!");
		return null;
	}

	@Override
	public TaskScheduler getTaskHelper() {
		// Built once and wired to the shared scheduled executor, which also creates that executor
		// if it does not exist yet.
		if (taskHelper == null) {
			taskHelper = new DailyTaskScheduler();
			taskHelper.setScheduler(getScheduledExecutor());
		}
		return taskHelper;
	}

	@Override
	public Object getAttribute(String key, Object defaultValue) {
		// A key that is absent returns defaultValue.
		if (attributes.get(key) != null) {
			return attributes.get(key);
		}
		return defaultValue;
	}

	/**
	 * The platform argument is not used; the result is the app home plus "/data" and a trailing
	 * separator.
	 */
	public CharSequence buildDataPath(CharSequence platform) {
		StringBuilder sb = new StringBuilder();

		sb.append(getAppHome());
		sb.append("/data");
		sb.append(File.separator);
		return sb.toString();
	}

	public String buildHomePath(String platform) {
		StringBuilder sb = new StringBuilder();
		// Example: user.home "/home/u" and app name "x" give "/home/u/.stockapp/x/" on a system
		// whose separator is "/".
		String homePath = System.getProperty("user.home");
		if (ParseUtils.isEmptyString(homePath)) {
			// An empty or missing user.home falls back to the current directory, written as "."
			// plus the separator.
			homePath = "." + File.separator;
		}
		if (!homePath.endsWith(File.separator)) {
			homePath = homePath + File.separator;
		}

		sb.append(homePath);
		sb.append(".stockapp");
		sb.append(File.separatorChar);
		sb.append(getAppName());
		sb.append(File.separatorChar);

		homePath = sb.toString();

		return homePath;
	}

	@Override
	public String getAppHome() {
		return buildHomePath("");
	}

	@Override
	public AccessController2 getAccessController() {
		// As with the data-master methods, null is returned only if throwUnsupported returns.
		ExceptionThrower.throwUnsupported("SEVERE: AppImpl does not support AccessController!");
		return null;
	}

	@Override
	public App.RunningMode getRunningMode() {
		return runningMode;
	}

}
