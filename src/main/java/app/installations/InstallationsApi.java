package app.installations;

import app.tasks.Task;

/**
 * Both calls return tasks; results arrive through Task listeners.
 */
public interface InstallationsApi {

    Task<String> getId();

    /**
     * forceRefresh asks for a new token rather than a cached one.
     */
    Task<com.google.firebase.installations.g_2> getToken(boolean forceRefresh);
}
