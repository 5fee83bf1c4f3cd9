package com.valletro.mwinner;

/** The logged-in member's access level as the last login answered it. */
public final class AccessControl {

    private static boolean fullAccess;

    private AccessControl() {
    }

    public static void setFullAccess(boolean full) {
        fullAccess = full;
    }

    /** Forgets the access level (logout, failed relogin). */
    public static void clear() {
        fullAccess = false;
    }
}
