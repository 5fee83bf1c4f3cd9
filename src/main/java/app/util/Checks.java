/*
 * Static checks that return quietly when the condition holds, and otherwise pass the message to
 * ExceptionThrower to raise the failure.
 */
package app.util;

import com.valletro.util.ExceptionThrower;

/**
 * Argument checks that throw when they fail.
 */
public final class Checks {

    /**
     * No instances: the constructor is private.
     */
    private Checks() {
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            ExceptionThrower.throwIllegalArgument(message);
        }
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            ExceptionThrower.throwNullPointer(message);
        }
    }
}
