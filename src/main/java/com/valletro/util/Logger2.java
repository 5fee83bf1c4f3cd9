/*
 * Per-tag logger that forwards each call to Log2.writeLog, so all output passes through the one
 * shared sink. The object's fixed tag becomes the main tag, and a method's tag argument becomes
 * the sub tag. A null stream means Log2's default stream.
 */
package com.valletro.util;

import com.valletro.util.Log2.Level2;
import java.io.PrintStream;

public class Logger2 {
	private final String tag;
	private final PrintStream stream;

	protected Logger2() {
		// Uses the runtime class's simple name, so a subclass logs under its own name.
		tag = getClass().getSimpleName();
		stream = null;
	}

	public static Logger2 create(String tag) {
		return new Logger2(tag);
	}

	/**
	 * The parameter tag hides the field: this.tag is the main tag, and the argument becomes the
	 * sub tag.
	 */
	public final void debug(String tag, String message) {
		Log2.writeLog(this.tag, tag, message, Level2.DEBUG, stream);
	}

	public final void debugFormat(String tag, String format, Object... args) {
		// String.format runs before the sink sees the message, so a format that does not match its
		// args throws here.
		Log2.writeLog(this.tag, tag, String.format(format, args), Level2.DEBUG, stream);
	}

	public final void logError(String message) {
		Log2.writeLog(tag, null, message, Level2.ERROR, stream);
	}

	public final void logErrorTagged(String tag, String message) {
		Log2.writeLog(this.tag, tag, message, Level2.ERROR, stream);
	}
	
	public final void logInfo(String tag, String message) {
		Log2.writeLog(this.tag, tag, message, Level2.INFO, stream);
	}

	protected Logger2(String tag) {
		this(tag, null);
	}

	protected Logger2(String tag, PrintStream printStream) {
		super();
		// A null or empty tag becomes "Anonymous".
		this.tag = ParseUtils.isEmptyString(tag) ? "Anonymous" : tag;
		stream = printStream;
	}
}
