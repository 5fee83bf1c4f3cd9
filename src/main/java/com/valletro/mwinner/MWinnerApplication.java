/*
 * Holds app-wide state for the process: a static instance set by the constructor, the market data
 * container, a config object, a pending bundle and a weak reference to MainActivity.
 * attachBaseContext installs MultiDex and sets up push. onCreate starts data sync, adds crash and
 * lifecycle logging when Flags.DEBUG is set, and sets the push badge target. startApplication
 * clears started and runs StartupTask. Its first run builds and configures the container, picks
 * the locale, schedules daily market refreshes and starts the client, while later runs only
 * restart the client and keep realtime on. When the task ends, started becomes true and
 * MainActivity, if still held, receives event 19.
 */
package com.valletro.mwinner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.multidex.MultiDex;
import android.os.AsyncTask;
import app.config.FileUtils;
import app.core.AccessController2;
import app.core.AppHolder;
import app.market.cache.MarketDataCache;
import com.valletro.util.TaskScheduler;
import i18n.Locales;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import com.mpaas.mps.adapter.api.MPPush;
import com.valletro.util.TaskScheduler;

import app.config.FileUtils;
import app.container.AppContainer;
import app.container.CachedAppContainer;
import app.core.AccessController2;
import app.core.AppHolder;
import app.flags.Flags;
import app.market.cache.MarketDataCache;
import app.model.MarketStatusIntent;
import app.settings.ProgressTracker;
import app.util.CrashHandler;
import i18n.Locales;
import sync.DataSyncManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

public class MWinnerApplication extends Application {

	public static long launchTime;
	
	/**
	 * Canonical name of the runtime class, used as the tag for every log call here.
	 */
	protected final String logTag = getClass().getCanonicalName();

	/**
	 * Assigned in the constructor, which runs before attachBaseContext and onCreate, so
	 * getInstance is set for all later code.
	 */
	private static MWinnerApplication instance;
	/**
	 * False from each startApplication call until StartupTask's onPostExecute. The setter lets
	 * other code change it too.
	 */
	private boolean started = false;
	/**
	 * Read only when StartupTask skips the full build; true restarts the client before realtime is
	 * ensured.
	 */
	private boolean restartOnStart = true;
	/**
	 * Passed to StartupTask as params[0]. The first full build sets it false, so later starts
	 * rebuild only when no container exists.
	 */
	private boolean initialStart = true;
    private Bundle pendingBundle;
    /**
     * Weak, so this reference alone does not keep the activity from being collected. setActivity
     * sets it and clearActivityRef empties it.
     */
    private WeakReference<MainActivity> mainActivityRef;

    /**
     * Futures from scheduleDaily; each full build cancels the ones listed here before adding four
     * new ones.
     */
    private List<Future<?>> scheduledTasks = new ArrayList<Future<?>>();

    private CachedAppContainer sdk;
    private MarketStatusIntent config;
    
    public MWinnerApplication() {
        super();
        
        instance = this;
    }

	/* (non-Javadoc)
     * @see android.app.Application#attachBaseContext(android.content.Context)
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so later code can load classes outside the
        // main dex file.
        MultiDex.install(this);
        MPPush.setup(this);
    }

    /** The running application: the instance the constructor keeps. */
    public static MWinnerApplication getInstance() {
        return instance;
    }

    public void clearActivityRef() {
	    mainActivityRef.clear();
	}

    public MarketStatusIntent getConfig() {
		return config;
	}

    public CachedAppContainer getSdk() {
        return sdk;
    }

	public Bundle getPendingBundle() {
		return pendingBundle;
	}

	public boolean isStarted() {
    	return started;
    }

    public void setStarted(boolean started) {
		this.started = started;
	}

    public void setActivity(MainActivity activity) {
		mainActivityRef = new WeakReference<MainActivity>(activity);		
	}

    public void setConfig(MarketStatusIntent config) {
		this.config = config;
	}

    public void setPendingBundle(Bundle bundle) {
		pendingBundle = bundle;		
	}


    public void stopSession() {
        // Does nothing until a container and its delegate exist; after that it switches off the
        // delegate's realtime mode.
        if (sdk != null) {
            AppContainer delegate = sdk.getDelegate();
            if (delegate != null) {
                delegate.disableRealtime();
            }
        }
    }





    private void initDataSync() {
        // The tracker logs the percent and count after each loaded entity, plus one more line once
        // all are complete. Failed, cancelled and skipped entities only go to the base class.
        DataSyncManager.startSync(new ProgressTracker() {

            @Override
            public void markLoaded(Object entity) {
                super.markLoaded(entity);
                Util.logMessage(logTag, "UBDG onCompleted:" + getPercent() + " tag:" + getCount());

                if (isAllComplete()) {
                    Util.logMessage(logTag, "UBDG has been completed");
                }

            }

            @Override
            public void markFailed(Object entity, Exception e) {
                super.markFailed(entity, e);
            }

            @Override
            public void markCancelled(Object entity, Exception e) {
                super.markCancelled(entity, e);
            }

            @Override
            public void markSkipped(Object entity, Exception e) {
                super.markSkipped(entity, e);
            }
        });

        // This is the same cache/data directory that the container's getDataPath returns; mkdirs
        // leaves an existing directory as it is.
        File dataRoot = new File(getCacheDir().getAbsolutePath() + File.separator + "data");
        dataRoot.mkdirs();
    }

    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ColorDrawable colorDrawable = new ColorDrawable(0);
        initDataSync();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // The crash handler and lifecycle logging are registered only when Flags.DEBUG is set.
        if (Flags.DEBUG) {
            CrashHandler.getInstance().init(getApplicationContext());
        }
        
        if (Flags.DEBUG) {
            // Logs the task id, simple class name and lifecycle step for every activity of the
            // app.
            registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStopped(Activity activity) {
                    Util.logInfo(logTag, "Test: TaskID: " + activity.getTaskId() + ", " + activity.getClass().getSimpleName() + ": onStopped");
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    Util.logInfo(logTag, "Test: TaskID: " + activity.getTaskId() + ", " + activity.getClass().getSimpleName() + ": onStarted");
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    Util.logInfo(logTag, "Test: TaskID: " + activity.getTaskId() + ", " + activity.getClass().getSimpleName() + ": onSaveInstanceState");
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Util.logInfo(logTag, "Test: TaskID: " + activity.getTaskId() + ", " + activity.getClass().getSimpleName() + ": onResumed");
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Util.logInfo(logTag, "Test: TaskID: " + activity.getTaskId() + ", " + activity.getClass().getSimpleName() + ": onPaused");
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Util.logInfo(logTag, "Test: TaskID: " + activity.getTaskId() + ", " + activity.getClass().getSimpleName() + ": onDestroyed");
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Util.logInfo(logTag, "Test: TaskID: " + activity.getTaskId() + ", " + activity.getClass().getSimpleName() + ": onCreated");
                }
            });
        }
        /**
         * 将应用角标清零的Activity
         */
        MPPush.setBadgeAutoClearEnabled(this, true);
        MPPush.setBadgeActivityClassName(this, MainActivity.class.getName());
    }

    public void startApplication(boolean restart) {
        started = false;
        // restart is stored for StartupTask's else branch, and the current initialStart value is
        // handed to the task as its only parameter.
        restartOnStart = restart;
        Util.logMessage(logTag, "startApplicationBase : " + initialStart);
        FileUtils.execute(new StartupTask(), new Boolean[]{initialStart});
    }

    private class StartupTask extends AsyncTask<Boolean,Void,Void>  {

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread after doInBackground, so started turns true
            // only once the container work has returned.
            started = true;

            if (mainActivityRef != null && mainActivityRef.get() != null) {
                mainActivityRef.get().dispatchEvent(19);
            }

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // A full build runs on the first start or whenever no container is stored; otherwise
            // only the existing client is restarted.
            if (params[0] || sdk == null)
            {
                initialStart = false;

                Properties appProps = new Properties();
                appProps.setProperty("app.i18n.locale", "eng");
                appProps.setProperty("app.i18n.basename",",");
                // This local shadows the field, which is assigned only after scheduling below, so
                // getSdk returns null until then.
                CachedAppContainer sdk = new CachedAppContainer(appProps) {
                    @Override
                    public CharSequence getAppName() {
                        return "androidapp";
                    }

                    @Override
                    public String getAppHome() {
                        return MWinnerApplication.this.getCacheDir().getAbsolutePath();
                    }

                    @Override
                    public CharSequence getDataPath() {
                        return getAppHome() + File.separator + "data";
                    }

                    // post runs the task at once on the calling thread and returns null instead of
                    // a Future.
                    @Override
                    public Future<?> post(Runnable runnable) {
                        runnable.run();
                        return null;
                    }
                };

                Properties sdkProps = new Properties();
                sdkProps.setProperty("CCSHost", "chart.example");
                sdkProps.setProperty("CCSPort", "443");


                sdkProps.setProperty("mdf.config.url", "/config/mdf.mobility.properties");
                sdkProps.setProperty("initialMode", String.valueOf(0));
                sdkProps.setProperty("app.i18n.basename",",");
                sdkProps.setProperty("CCSConnectionType", "auto");
                sdkProps.setProperty("mdf.ubdgV1.UBDG.remoteURI", AppSettingsStore.loadUbdgUri(MWinnerApplication.this));
                sdkProps.setProperty("mdf.ubdgV1.UBDG.aggregatedURI", "allmobile.properties");

                // The delegate is read only after registerDefaults and initDelegate, and the data
                // sink is set before the delegate is initialized.
                sdk.registerDefaults();
                sdk.initDelegate();
                sdk.setDataSink(new AccessController2() {
                    // Per-locale short code lists. For each locale the full list is the basic list
                    // plus one more code, e.g. FIRST goes from 3, 7, 13, 18 to 3, 7, 13, 18, 20.
                    private Map<Locale, short[]> basicCodesByLocale = new HashMap<Locale, short[]>();
                    private Map<Locale, short[]> fullCodesByLocale = new HashMap<Locale, short[]>();
                    short[] basicCodes;
                    short[] fullCodes;

                    {
                        basicCodesByLocale.put(Locales.FIRST, new short[] {
                                3, 7, 13, 18,
                        });

                        basicCodesByLocale.put(Locales.SECOND, new short[] {
                                1, 5, 11, 17,
                        });

                        basicCodesByLocale.put(Locales.THIRD, new short[] {
                                9, 15,
                        });

                        fullCodesByLocale.put(Locales.FIRST, new short[] {
                                3, 7, 13, 18, 20,
                        });

                        fullCodesByLocale.put(Locales.SECOND, new short[] {
                                1, 5, 11, 17, 19,
                        });

                        fullCodesByLocale.put(Locales.THIRD, new short[] {
                                9, 15, 21,
                        });

                        basicCodes = new short[] {
                                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18,
                        };

                        // fullCodes is basicCodes plus 19, 20 and 21.
                        fullCodes = new short[] {
                                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21,
                        };
                    }
                });

                AppContainer delegate = sdk.getDelegate();
                delegate.initialize(sdkProps, (byte) 1);
                delegate.enableRealtime();
                // The connection runs on the container's thread pool and scheduled executor.
                delegate.getConnection().setExecutor(sdk.getThreadPool());
                delegate.getConnection().setScheduler(sdk.getScheduledExecutor());

                // Example: a stored 1 selects FIRST and 2 selects SECOND. Any other value,
                // including the default 0 when nothing is stored, selects THIRD.
                int cachedLanguage = AppSettingsStore.loadAppSettings(MWinnerApplication.this).getIntExtra("language", 0);


                switch (cachedLanguage) {
                    case 1:
                        AppHolder.currentApp().setLocale(Locales.FIRST);
                        break;
                    case 2:
                        AppHolder.currentApp().setLocale(Locales.SECOND);
                        break;
                    default:
                        AppHolder.currentApp().setLocale(Locales.THIRD);
                        break;
                }

                Runnable refreshMarketData = new Runnable() {
                    @Override
                    public void run() {
                        if (sdk != null) {
                            // The refresh uses the container built in this call. A failing
                            // applySubscriptions is ignored so startDelegate still runs.
                            MarketDataCache cache = (DataSyncManager) sdk.getLegacyDataMaster(18, null);

                            try {
                                cache.applySubscriptions();
                            } catch (Exception ignored) {
                            }

                            sdk.startDelegate();
                        }
                    }
                };

                TaskScheduler scheduler = AppHolder.currentApp().getTaskHelper();
                // 移除所有之前的定时刷新
                for (Future<?> task : scheduledTasks) {
                    scheduler.cancel(task);
                }

                // Four daily entries run the same refresh, and all four Futures are kept in
                // scheduledTasks.
                scheduledTasks.add(scheduler.scheduleDaily(0, 8, 45, refreshMarketData, true));

                scheduledTasks.add(scheduler.scheduleDaily(0, 8, 55, refreshMarketData, true));

                scheduledTasks.add(scheduler.scheduleDaily(0, 16, 45, refreshMarketData, true));

                scheduledTasks.add(scheduler.scheduleDaily(0, 23, 5, refreshMarketData, true));

                // The container is published only after setup and scheduling, and the client start
                // below still waits on waitForReady.
                MWinnerApplication.this.sdk = sdk;
                delegate.waitForReady(2000L);
                delegate.getConnection().getClient().start();
            } else if (sdk != null) {
                AppContainer delegate = sdk.getDelegate();
                if (restartOnStart) {
                    delegate.getConnection().getClient().start();
                }
                // Realtime is ensured whether or not the client was restarted.
                delegate.ensureRealtime();
            }
            return null;
        }
    }
}
