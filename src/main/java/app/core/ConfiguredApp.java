/*
 * Public subclass exposing AppImpl's constructors, optionally with override properties.
 */
package app.core;

import java.util.Properties;

public class ConfiguredApp extends AppImpl {

	public ConfiguredApp() {
		super();
	}

	public ConfiguredApp(Properties overrideProperties) {
		super(overrideProperties);
	}

}
