package com.valletro.android.dm;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import manager.DataManager;
import q2.ApiClient;
import q2.Request;

/**
 * The activity every screen runs in. It holds the request dispatcher: a request sent here runs
 * the download task its id names off the UI thread, and the answer comes back to the callback
 * on the UI thread.
 */
public class BaseActivity extends FragmentActivity {

    protected DataManager dataManager;
    private final ApiClient apiClient = new ApiClient();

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

    /** The trading host's client: it makes requests, and its names below send them. */
    public ApiClient getApiClient() {
        return apiClient;
    }

    public ApiClient getRequestManager() {
        return apiClient;
    }

    public ApiClient getRequestFactory() {
        return apiClient;
    }

    /** Sends a trading request under its function code; its listener is told off the UI thread. */
    public void send(short code, Request request) {
        apiClient.send(code, request);
    }

    public void sendRequest(short code, Request request) {
        send(code, request);
    }

    public void submitRequest(short code, Request request) {
        send(code, request);
    }

    public void sendRequest(short code, Request request, boolean checkLogin) {
        send(code, request);
    }

    public void sendRequestWithFlag(short code, Request request, boolean checkLogin) {
        send(code, request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataManager.shutdown();
    }
}
