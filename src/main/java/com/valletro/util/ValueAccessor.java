package com.valletro.util;

public class ValueAccessor {
	/*
	 * Extracts the number of p at the given index. Fail-proof, falls back to the given
	 * default if p is neither an array nor a number, the element is not a number or
	 * the index is out of bounds
	 */
	public static byte getByte(final Object p, final int index, byte v) {
		return getNumber(p, index, v).byteValue();
	}

	public static double getDouble(final Object p, final int index, double v) {
		return getNumber(p, index, v).doubleValue();
	}

	public static int getInt(final Object p, final int index, int v) {
		return getNumber(p, index, v).intValue();
	}

	public static Number getNumber(final Object p, final int index, double v) {
		if (isArray(p)) {
			Object[] resp = (Object[]) p;
			try {
				if (index < resp.length) {
					return (Number)resp[index];
				} else {
					return v;
				}
			} catch (Throwable t) {
				return v;
			}
		} else if (isNumber(p)) {
			return (Number) p;
		} else {
			return v;
		}
	}
	
	public static <T> T getValue(final Object p, final int index, T v) {
		if (isArray(p)) {
			Object[] resp = (Object[]) p;
			try {
				if (index < resp.length) {
					return (T) resp[index];
				} else {
					return v;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				return v;
			}
		} else if (p == null) {
			return v;
		} else {
			return (T) p;
		}
	}

	/*
	 * Checks if the object supplied is array
	 */
	public static boolean isArray(Object p) {
		return p instanceof Object[];
	}

	public static boolean isNumber(Object p) {
		return p instanceof Number;
	}
}
