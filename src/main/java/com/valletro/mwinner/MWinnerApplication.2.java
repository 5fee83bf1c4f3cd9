package com.valletro.mwinner;

import app.util.CrashHandler;

import app.flags.Flags;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;

import com.valletro.util.TaskScheduler;
import com.mpaas.mps.adapter.api.MPPush;

import app.model.MarketStatusIntent;

import app.settings.ProgressTracker;

import app.core.AccessController2;
import app.core.AppHolder;

import app.config.FileUtils;

import app.container.CachedAppContainer;
import app.container.AppContainer;

import app.market.cache.MarketDataCache;

import sync.DataSyncManager;

import i18n.Locales;

import bootstrap.AppBootstrap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

/**
 * Application object. It keeps a static instance, sets up push and data sync, and builds the
 * market data container on a background task started by startApplication.
 */
public class MWinnerApplication extends Application {


    private void initDataSync() {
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

        // Same directory the container reports from getDataPath. mkdirs leaves an existing
        // directory as it is.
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
