/*
 * Passes each property event on to the listener held by its EventListenerProxy base, and exposes a
 * name field through getName.
 */
package app.model3;

import java.util.EventListenerProxy;

public class NamedPropertyListener extends EventListenerProxy implements
		PropertyListener {

	private String name;

	public String getName() {
		return this.name;
	}

	@Override
	public void onPropertyChanged(PropertyEvent event) {
		((PropertyListener) getListener()).onPropertyChanged(event);
	}

	protected NamedPropertyListener() {
		super(null);
	}

}
