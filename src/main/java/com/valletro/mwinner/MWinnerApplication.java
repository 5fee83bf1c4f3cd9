package com.valletro.mwinner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import com.mpaas.mps.adapter.api.MPPush;

import app.container.AppContainer;
import app.container.CachedAppContainer;
import app.flags.Flags;
import app.model.MarketStatusIntent;
import app.util.CrashHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Application object. It keeps a static instance, sets up push and data sync, and builds the
 * market data container on a background task started by startApplication.
 */
public class MWinnerApplication extends Application {

	public static long launchTime;
	
	protected final String logTag = getClass().getCanonicalName();

	private static MWinnerApplication instance;
	private boolean started = false;
	private boolean restartOnStart = true;
	private boolean initialStart = true;
    private Bundle pendingBundle;
    private WeakReference<MainActivity> mainActivityRef;

    private List<Future<?>> scheduledTasks = new ArrayList<Future<?>>();

    private CachedAppContainer sdk;
    private MarketStatusIntent config;
    
    public MWinnerApplication() {
        super();
        
        // Set in the constructor so the instance exists before any onCreate runs.
        instance = this;
    }

	/* (non-Javadoc)
     * @see android.app.Application#attachBaseContext(android.content.Context)
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before Application.onCreate, so bootstrap and push setup come
        // before anything else in the app.
        MultiDex.install(this);
        MPPush.setup(this);
    }

    public void clearActivityRef() {
	    // Must follow setActivity; mainActivityRef stays null until then.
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
        if (sdk != null) {
            AppContainer delegate = sdk.getDelegate();
            if (delegate != null) {
                delegate.disableRealtime();
            }
        }
    }





    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    // Reduced copy: the data sync start (initDataSync: sync.DataSyncManager is defined nowhere) is
    // left out. The full member waits in MWinnerApplication.2.java.
    @Override
    public void onCreate() {
        super.onCreate();

        ColorDrawable colorDrawable = new ColorDrawable(0);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // The crash handler and lifecycle logging are registered only when Flags.DEBUG is set.
        if (Flags.DEBUG) {
            CrashHandler.getInstance().init(getApplicationContext());
        }
        
        if (Flags.DEBUG) {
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
        // Push badges are cleared automatically for MainActivity.
        MPPush.setBadgeActivityClassName(this, MainActivity.class.getName());
    }
}
