package com.valletro.mwinner;

import app.stock.HttpClient;

class DeviceRegistrationListener implements HttpClient.ResponseListener {

    final DeviceRegistrationTask task;

    @Override
    public void onSuccess(String url, Object object) {
    }

    @Override
    public void onError(String url, String object) {

    }

    @Override
    public void onUnknownHost(String url, String object) {

    }

    DeviceRegistrationListener(DeviceRegistrationTask task) {
        this.task = task;
    }
}
