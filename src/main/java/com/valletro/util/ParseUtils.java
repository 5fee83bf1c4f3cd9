package com.valletro.util;

/**
 * Simple utility for parsing and evaluation of certain
 * types of values.
 * 
 *
 */
public class ParseUtils {
	private static ParseUtils instance = new ParseUtils();

	static ParseUtils getInstance() {
		return instance;
	}

	public static boolean isEmpty(CharSequence text) {
		return getInstance().isEmptyChars(text);
	}

	public static boolean isEmptyString(String text) {
		return getInstance().isEmptyText(text);
	}

	public static boolean isTrue(String text) {
		return getInstance().isTrueText(text);
	}

	public static float parseFloat(String num) {
		return getInstance().parseFloatOr(num, false);
	}

	/* Same as Integer.parseInt(), format errors are rethrown */
	public static final int parseInt(final String num) {
		return getInstance().parseIntOr(num, false, Integer.MIN_VALUE);
	};

	/* Error-free version of Integer.parseInt() with default value */
	public static final int parseIntOrDefault(String num, int defaultValue) {
		return getInstance().parseIntOr(num, true, defaultValue);
	}
	
	public static long parseLong(String num) {
		return getInstance().parseLongOr(num, false, Long.MIN_VALUE);
	}

	/*
	 * Allows to check an object that implements CharSequence interface regardless
	 * of the actual character data
	 */
	boolean isEmptyChars(final CharSequence src) {
		return src == null || src.length() == 0 || src.equals("");
	}

	/*
	 * String version of the isEmptyChars
	 */
	boolean isEmptyText(final String src) {
		return src == null || src.length() == 0 || src.equals("");
	}

	/*
	 * Recognizes the multiple formats of representing and converting into a boolean
	 * value
	 */
	boolean isTrueText(final String text) {
		return text != null && text.equals("T") || Boolean.parseBoolean(text);
	}

	float parseFloatOr(final String num,final boolean loose) {
		float result;
		try {
			result = Float.parseFloat(num);
		} catch (NumberFormatException e) {
			if (loose) {
				result = Float.MIN_VALUE;
			} else {
				throw e;
			}
		}
		return result;
	}

	/*
	 * The core int parsing algorithm, which when encountering a format error, will produce
	 * either the default value or re-throw the exception
	 */
	protected int parseIntOr(final String num,final boolean loose,int defaultValue) {
		int result;
		try {
			result = Integer.parseInt(num);
		} catch (NumberFormatException e) {
			if (loose) {
				result = defaultValue;
			} else {
				throw e;
			}
		}
		return result;
	}

	protected long parseLongOr(final String num,final boolean loose,final long defaultValue) {
		long result;
		try {
			result = Long.parseLong(num);
		} catch (NumberFormatException e) {
			if (loose) {
				result = defaultValue;
			} else {
				throw e;
			}
		}
		return result;
	}
	
	protected ParseUtils() {
		super();
	}

}
