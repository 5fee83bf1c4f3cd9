/*
 * Base for property listeners that register and unregister themselves on a model by passing
 * themselves to the model's addListener and removeListener.
 */
package app.anim;

import java.util.ArrayList;

import app.model3.AbstractModel;
import app.model3.PropertyListener;
import app.view.ModelView;

public abstract class ObserverBase implements PropertyListener {
    private ArrayList<ModelView> listeners = new ArrayList();

    public ObserverBase() {
    }

    public void attachTo(AbstractModel model) {
        model.addListener(this);
    }

    public void detachFrom(AbstractModel model) {
        model.removeListener(this);
    }
}
