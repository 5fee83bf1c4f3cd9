package app.view;

import app.model3.AbstractModel;
import app.model3.PropertyEvent;

/**
 * A view fed by a ViewManager: it gets the models of its channel when the channel is flushed, and
 * each property change of those models after that.
 */
public interface ModelView {

    void onModelEvent(PropertyEvent event);

    void onModelsFlushed(AbstractModel[] models);
}
