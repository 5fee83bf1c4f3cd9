/*
 * Each method throws the named unchecked exception with the given message and never returns
 * normally. The compiler cannot see this, so a caller that returns a value still needs its own
 * return statement after the call.
 */
package com.valletro.util;

/*
 * One-liners that throw the common runtime exceptions
 */
public class ExceptionThrower {
	public static void throwIllegalArgument(String message) {
		throw new IllegalArgumentException(message);
	}

	public static void throwIllegalState(String message) {
		throw new IllegalStateException(message);
	}

	public static void throwNullPointer(String message) {
		throw new NullPointerException(message);
	}

	public static void throwRuntime(String message) {
		throw new RuntimeException(message);
	}

	public static void throwUnsupported(String message) {
		throw new UnsupportedOperationException(message);
	}
}
