/*
 * Answers the change-password alert raised after a fingerprint scan. Choosing to change opens the
 * change-password dialog with false. Cancelling shows the login disclaimer and then requests
 * login, the same path TouchIdLoginCallback takes when no alert is due.
 */
package com.valletro.mwinner;

import app.dialog.ChangePasswordAlertDialog;

class RetryDialogListener implements ChangePasswordAlertDialog.ChangePasswordAlertListener {

    final TouchIdLoginCallback callback;

    @Override
    public void onChangePassword() {
        callback.activity.showChangePasswordDialog(false);
    }

    @Override
    public void onCancel() {
        callback.activity.showLoginDisclaimer();
        callback.activity.requestLogin();
    }

    RetryDialogListener(TouchIdLoginCallback b) {
        callback = b;
    }
}
