package app.view;

import app.anim.ViewManager;

/**
 * A view bound to the market-data container; the container hands it the controller that carries
 * its requests and models.
 */
public interface View {

    void setController(ViewManager controller);
}
