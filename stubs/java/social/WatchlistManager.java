// Stand-in for the Facebook SDK session object the app wraps as WatchlistManager (sign-in and
// share dialog of an old Facebook SDK, not served by any registry reached here). There is no
// Facebook here: no session is ever valid, no token comes back, and a share dialog is cancelled.
package social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WatchlistManager {

    /** The answer of a sign-in or share dialog. */
    public interface SocialCallback {
        /** Completed. */
        void c(Bundle values);

        /** Failed on the service's side. */
        void d(SocialError error);

        /** The dialog itself failed. */
        void e(DialogError error);

        void onCancel();
    }

    public static class SocialError extends Exception {
        public SocialError(String message) {
            super(message);
        }
    }

    public static class DialogError extends Exception {
        public DialogError(String message) {
            super(message);
        }
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public WatchlistManager(String appId) {
        this.appId = appId;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The access token: the one last set (the app keeps it between runs), none at first. */
    public String g() {
        return accessToken;
    }

    /** When the access token expires: as last set, 0 at first. */
    public long f() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setExpiresIn(long time) {
        accessExpires = time;
    }

    /** Opens the sign-in dialog; without the service it is cancelled. */
    public void authorize(Activity activity, SocialCallback callback) {
        if (callback != null) {
            callback.onCancel();
        }
    }

    /** Whether the session is valid. */
    public boolean h() {
        return false;
    }

    /** Opens a dialog (e.g. "stream.publish"); without the service it is cancelled. */
    public void e(Context context, String action, Bundle params, SocialCallback callback) {
        if (callback != null) {
            callback.onCancel();
        }
    }
}
