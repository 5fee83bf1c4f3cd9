/*
 * Fingerprint dialog listener whose behaviour depends on mode. In mode 0, a successful scan clears
 * the activity's typed credentials, saves the returned login id and message, and shows a result
 * dialog; closing or failing logs out and reopens fingerprint registration. In mode 1, a
 * successful scan copies the credentials into the activity and performs a login. Failures in any
 * mode other than 0 drop the saved user instead.
 */
package com.valletro.mwinner;

import androidx.fragment.app.DialogFragment;

import app.dialog.FingerprintDialog;
import app.dialog.FingerprintResultDialog;

import com.valletro.cms.R;

class TouchIdLoginCallback implements FingerprintDialog.FingerprintListener {

    final MainActivity activity;
    final int mode;

    /**
     * Checked in order: an active password change wins, then a pending change-password alert, and
     * only otherwise the disclaimer followed by the login request.
     */
    private void proceedAfterAuth() {
        if (activity.changingPassword) {
            activity.showChangePasswordDialog(true);
        } else if (!activity.changingPassword && activity.passwordChangeAlert) {
            // The alert's answers lead either to the change-password dialog or to the
            // disclaimer-then-login path below.
            activity.showChangePasswordAlert(new RetryDialogListener(this));
        } else {
            activity.showLoginDisclaimer();
            activity.requestLogin();
        }
    }

    @Override
    public void onMaxRetries(DialogFragment dialog) {
        // Only the max-retry message follows; unlike onError, no logout or saved-user change
        // happens.
        dialog.dismiss();
        Util.showSuccessFailSimple(activity.getSupportFragmentManager(), activity.getString(R.string.cms_dialog_login_touch_id_system_error_max_retry), false, null);
    }

    @Override
    public void onClose(DialogFragment dialog) {
        if (mode == 0) {
            activity.requestLogout(false, false, false, true);
            activity.showFingerprintRegistrationDialog();
        }
    }

    @Override
    public void onError(DialogFragment dialog, String message) {
        dialog.dismiss();

        if (mode == 0) {
            activity.requestLogout(false, false, false, true);
            activity.showFingerprintRegistrationDialog();
        } else {
            // After this, no stored credentials remain for a fingerprint login. The login dialog
            // is dismissed only if it is currently added.
            activity.getTouchIdManager().removeSavedUser();
            if (activity.loginDialog.isAdded())
                activity.loginDialog.dismiss();
            activity.showFingerprintRegistrationDialog();
        }

        Util.showSuccessFailSimple(activity.getSupportFragmentManager(), activity.getString(R.string.cms_dialog_login_touch_id_system_error), false, null);
    }

    @Override
    public void onRetry(DialogFragment dialog) {
    }

    @Override
    public void onAuthenticated(DialogFragment dialog, String loginId, String loginMessage) {
        dialog.dismiss();

        // A mode other than 0 or 1 only dismisses the dialog here.
        if (mode == 0) {
            activity.loginId = "";
            activity.loginPassword = "";

            activity.getTouchIdManager().saveUser(loginId, loginMessage);

            FingerprintResultDialog resultDialog = new FingerprintResultDialog();
            resultDialog.setListener(this::proceedAfterAuth);
            resultDialog.show(activity.getSupportFragmentManager(), FingerprintResultDialog.TAG);
        }
        if (mode == 1) {
            dialog.dismiss();

            activity.loginId = loginId;
            activity.loginPassword = loginMessage;

            activity.fingerprintLogin = true;

            activity.performLogin();
        }
    }

    TouchIdLoginCallback(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }
}
