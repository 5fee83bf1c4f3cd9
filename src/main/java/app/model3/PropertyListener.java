/*
 * Callback contract for receiving PropertyEvent notifications.
 */
package app.model3;

import java.util.EventListener;

public interface PropertyListener extends EventListener {

	public abstract void onPropertyChanged(PropertyEvent event);

}
