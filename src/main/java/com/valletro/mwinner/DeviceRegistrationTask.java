/*
 * Runnable that hands its work to activity.mainHandler3. There, StockApi.updateWatchlist is called
 * with the device id from appSettings and the activity's latest searches, and afterwards
 * activity.latestSearchUpload is scheduled on the UI handler.
 */
package com.valletro.mwinner;

import app.stock.StockApi;

class DeviceRegistrationTask implements Runnable {

    final MainActivity activity;

    @Override
    public void run() {
        activity.mainHandler3.post(this::registerDevice);
    }

    private void registerDevice() {
        StockApi.updateWatchlist(true, false, MainActivity.appSettings.getStringExtra("aa_device_id"), activity.getLatestSearches(), new DeviceRegistrationListener(this));
        // 60000 ms is 60 seconds; the delayed runnable belongs to the activity, not to this task.
        activity.uiHandler.postDelayed(activity.latestSearchUpload, 60000L);
    }

    DeviceRegistrationTask(MainActivity activity) {
        this.activity = activity;
    }
}
