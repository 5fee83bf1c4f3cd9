/*
 * Keeps process-wide App singletons: a lazily built default AppImpl and a current App that falls
 * back to it; setCurrentApp ignores the default instance itself.
 */
package app.core;

public abstract class AppHolder implements App {

	private static App currentApp = null;

	public static App defaultApp() {
		if (defaultApp == null) {
			defaultApp = new AppImpl();
		}
		return defaultApp;
	}

	private static App defaultApp = null;

	public static App currentApp() {
		if (currentApp == null) {
			currentApp = defaultApp();
		}
		return currentApp;
	}

	public static void setCurrentApp(App app) {
		if (app == defaultApp) {
			// Don't allow the same instance as default
			return;
		}
		currentApp = app;
	}

}
