package app.view;

import app.model3.AbstractModel;
import app.model3.PropertyEvent;

/**
 * A view fed by ViewController: told of each model event on its channel, and handed all models of
 * the channel when the channel is flushed.
 */
public interface ModelView {

    void onModelEvent(PropertyEvent event);

    void onModelsFlushed(AbstractModel[] models);
}
