/*
 * Handles the answer to the app-version request. onResponse turns the data into a string and
 * parses it on the UI thread, comparing the installed versionName with a forced and a warning
 * version from the JSON. An installed version below either one opens the upgrade dialog with the
 * matching listener. A failed request, an unknown host, an exception while parsing, or no upgrade
 * being needed all call loadImageNotice when landing is not yet done, so startup goes on.
 */
package com.valletro.mwinner;

import android.content.pm.PackageInfo;

import app.net.HttpClient;
import app.util.Version;

import org.json.JSONObject;

class VersionCheckCallback implements HttpClient.ResultCallback {

    final MainActivity activity;

    @Override
    public void onFailure(String url) {
        if (!activity.landingDone) {
            activity.loadImageNotice();
        }
    }

    private void parseVersionResponse(String result) {
        try {
            JSONObject versionJson = new JSONObject(result);
            // optString returns a default instead of throwing when a key is absent, so a missing
            // field reaches the Version constructor rather than the catch block.
            Version forceVersion = new Version(versionJson.optString("android_app_version"));
            Version warningVersion = new Version(versionJson.optString("minor_android_app_version"));
            String playStoreUrl = versionJson.optString("playstore_url");

            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            Version localVersion = new Version(packageInfo.versionName);

            Util.logMessage("MainActivity", "force upgrade version: " + versionJson.optString("android_app_version") + ", warning upgrade version: " + versionJson.optString("minor_android_app_version") + ", local version: " + packageInfo.versionName + ", play store url: " + versionJson.optString("playstore_url"));

            // Below the forced version the upgrade is mandatory, below the warning version it is optional
            if (localVersion.compareTo(forceVersion) == -1) {
                // Only a compareTo result of exactly -1 counts as older. The forced case passes
                // false with a store listener; between forced and warning, true is passed with the
                // download-page listener.
                activity.showForceUpgradeDialog(false, new OpenStoreListener(this, playStoreUrl));
            } else if (localVersion.compareTo(warningVersion) == -1) {
                activity.showForceUpgradeDialog(true, new DownloadPageListener(this));
            } else if (!activity.landingDone) {
                activity.loadImageNotice();
            }
        } catch (Exception e) {
            Util.logMessage("MainActivity", e.getMessage());

            if (!activity.landingDone) {
                activity.loadImageNotice();
            }
        }
    }

    @Override
    public void onResponse(String url, Object data) {
        String result = data.toString();
        activity.runOnUiThread(() -> parseVersionResponse(result));
    }

    @Override
    public void onHostUnknown() {
        activity.runOnUiThread(() -> {
            if (!activity.landingDone) {
                activity.loadImageNotice();
            }
        });
    }

    VersionCheckCallback(MainActivity activity) {
        this.activity = activity;
    }
}
