/*
 * Receives the response to the watchlist upload started by DeviceRegistrationTask and discards it:
 * the success, error and unknown-host callbacks all do nothing.
 */
package com.valletro.mwinner;

import app.stock.HttpClient;

class DeviceRegistrationListener implements HttpClient.ResponseListener {

    final DeviceRegistrationTask task;

    @Override
    public void onSuccess(String url, Object result) {
    }

    @Override
    public void onError(String url, String message) {

    }

    @Override
    public void onUnknownHost(String url, String message) {

    }

    DeviceRegistrationListener(DeviceRegistrationTask task) {
        this.task = task;
    }
}
