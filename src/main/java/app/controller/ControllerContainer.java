/*
 * Routes view update calls to one handler per UI channel. registerController stores a handler
 * under its channel. Each sync or async update is forwarded to the handler for its channel, or
 * logged and dropped when the channel has none.
 */
package app.controller;

import app.anim.ViewManager;
import app.anim.ViewUpdateHandler;
import app.settings.Criteria;

import com.valletro.util.Log2;

import java.util.HashMap;
import java.util.Map;

/**
 * Data controller container for the data controller used for a view.
 */
public class ControllerContainer implements ViewUpdateHandler {

    /**
     * Keyed by UI channel. Registering a channel again replaces its handler, and the map grows
     * past its initial room for one entry as channels are added.
     */
    private Map<Integer, ViewUpdateHandler> controllers = new HashMap<>(1);

    @Override
    public void onUpdateSync(Criteria criteria, ViewManager viewManager, int uiChannel
            , final short reqId) {
        ViewUpdateHandler handler = controllers.get(uiChannel);
        if (handler == null) {
            Log2.log("DataControllerContainer",
                    "Missing 'ctrlView' for requestData");
            return;
        }
        handler.onUpdateSync(criteria, viewManager, uiChannel, reqId);
    }

    @Override
    public void onUpdateAsync(Criteria criteria, ViewManager viewManager, int uiChannel
            , short reqId) {
        ViewUpdateHandler handler = controllers.get(uiChannel);
        if (handler == null) {
            Log2.log("DataControllerContainer",
                    "Missing 'ctrlView' for requestData");
            return;
        }
        handler.onUpdateAsync(criteria, viewManager, uiChannel, reqId);
    }

    /**
     * @param uiChannel The view id
     * @param controller the controller to get register to this holder for the view
     */
    protected void registerController(int uiChannel, ViewUpdateHandler controller) {
        // A null controller is ignored, so any existing registration for that channel stays in
        // place.
        if (controller != null) {
            controllers.put(uiChannel, controller);
        }
    }
}
