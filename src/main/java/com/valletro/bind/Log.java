/*
 * Static debug logging through the "bind" logger, with each message tagged "LOG".
 */
package com.valletro.bind;

import com.valletro.util.Logger2;

/**
 * The bindings' log.
 */
public final class Log {
	private static final Logger2 LOGGER = Logger2.create("bind");

	private Log() {
	}

	public static void log(String message) {
		LOGGER.debug("LOG", message);
	}
}
