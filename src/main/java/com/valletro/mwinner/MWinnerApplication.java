package com.valletro.mwinner;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.mpaas.mps.adapter.api.MPPush;

import app.container.CachedAppContainer;
import app.model.MarketStatusIntent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import app.container.AppContainer;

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
}
