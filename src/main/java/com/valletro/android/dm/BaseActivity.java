package com.valletro.android.dm;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import manager.DataManager;

/**
 * The activity every screen runs in. It holds the request dispatcher: a request sent here runs
 * the download task its id names off the UI thread, and the answer comes back to the callback
 * on the UI thread.
 */
public class BaseActivity extends FragmentActivity {

    protected DataManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = new DataManager(this);
    }

    /** Sends a market-data request; the callback gets the answer on the UI thread. */
    public void sendRequest(PairedFlagIntent request, TaskCallback callback) {
        dataManager.request(request, callback, 1);
    }

    public void executeTask(PairedFlagIntent request, TaskCallback callback) {
        sendRequest(request, callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataManager.shutdown();
    }
}
