// Stand-in for the old Facebook Android SDK's session object, com.facebook.android.Facebook
// (sign-in and share dialog; the SDK is not served by any registry reached here). There is no
// Facebook here: no session is ever valid, no token comes back, and a share dialog is cancelled.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

    /** The answer of a sign-in or share dialog. */
    public interface DialogListener {
        /** Completed. */
        void onComplete(Bundle values);

        /** Failed on the service's side. */
        void onFacebookError(FacebookError error);

        /** The dialog itself failed. */
        void onError(DialogError error);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** Hands the sign-in activity's result to the session: none comes here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** The access token: the one last set (the app keeps it between runs), none at first. */
    public String getAccessToken() {
        return accessToken;
    }

    /** When the access token expires: as last set, 0 at first. */
    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    /** Opens the sign-in dialog; without the service it is cancelled. */
    public void authorize(Activity activity, DialogListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /** Whether the session is valid. */
    public boolean isSessionValid() {
        return false;
    }

    /** Opens a dialog (e.g. "stream.publish"); without the service it is cancelled. */
    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
