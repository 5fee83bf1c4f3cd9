package com.valletro.util;

/**
 * Bit-mask helpers over int flag words: a flag is one or more set bits of a mask.
 */
public final class BitFlags {

	private BitFlags() {
	}

	public static boolean isSet(int flags, int mask) {
		return (flags & mask) != 0;
	}

	public static boolean hasFlag(int flags, int mask) {
		return isSet(flags, mask);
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
