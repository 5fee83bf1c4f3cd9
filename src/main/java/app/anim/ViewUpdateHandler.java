/*
 * Receives Criteria updates, synchronously or asynchronously, with the sending manager and
 * channel.
 */
package app.anim;

import app.settings.Criteria;

public interface ViewUpdateHandler {
    void onUpdateSync(Criteria s, ViewManager manager, int value, short modelChannelID);

    void onUpdateAsync(Criteria s, ViewManager manager, int value, short modelChannelID);
}
