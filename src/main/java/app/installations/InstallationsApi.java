/*
 * Declares asynchronous lookups of an installation id and of a token, with an optional forced
 * refresh of the token.
 */
package app.installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

public interface InstallationsApi {

    Task<String> getId();

    Task<InstallationTokenResult> getToken(boolean forceRefresh);
}
