/*
 * Listener for the upgrade dialog shown when the installed version is below the warning version.
 * Updating opens a software download page chosen by the saved language setting. Cancelling
 * continues startup through loadImageNotice unless landing is already done.
 */
package com.valletro.mwinner;

import android.content.Intent;
import android.net.Uri;

import app.dialog.ForceUpgradeDialog;

class DownloadPageListener implements ForceUpgradeDialog.ForceUpgradeListener {

    final VersionCheckCallback callback;

    @Override
    public void onUpdate() {
        int language = MainActivity.appSettings.getIntExtra("language", 0);
        String url = "";

        // Language 0, 1 and 2 each select one of three pages. Any other value matches no case, and
        // the intent is built from the initial empty url.
        switch (language) {
            case 0:
                url = "http://www.broker.example/en/CS/Software-Download";
                break;
            case 1:
                url = "http://www.broker.example/gb/CS/Software-Download";
                break;
            case 2:
                url = "http://www.broker.example/CS/Software-Download";
                break;
        }
        callback.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onCancel() {
        if (!callback.activity.landingDone) {
            callback.activity.loadImageNotice();
        }
    }

    DownloadPageListener(VersionCheckCallback callback) {
        this.callback = callback;
    }
}
