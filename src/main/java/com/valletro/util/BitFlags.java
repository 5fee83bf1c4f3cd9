package com.valletro.util;

/**
 * Flag words: each flag is a mask (1, 2, 4, ...) set in or cleared from an int or byte.
 */
public final class BitFlags {

    private BitFlags() {
    }

    public static boolean isSet(int flags, int mask) {
        return (flags & mask) == mask;
    }

    public static int set(int flags, int mask) {
        return flags | mask;
    }

    public static int clear(int flags, int mask) {
        return flags & ~mask;
    }

    public static byte set(byte flags, int mask) {
        return (byte) (flags | mask);
    }

    public static byte clear(byte flags, int mask) {
        return (byte) (flags & ~mask);
    }
}
