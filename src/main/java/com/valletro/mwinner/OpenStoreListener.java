/*
 * Listener for the mandatory upgrade dialog. Updating opens the store URL given at construction
 * with ACTION_VIEW, and cancelling does nothing, unlike DownloadPageListener.
 */
package com.valletro.mwinner;

import android.content.Intent;
import android.net.Uri;

import app.dialog.ForceUpgradeDialog;

class OpenStoreListener implements ForceUpgradeDialog.ForceUpgradeListener {

    final VersionCheckCallback callback;
    final String url;

    @Override
    public void onUpdate() {
        callback.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onCancel() {
    }

    OpenStoreListener(VersionCheckCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }
}
