/*
 * Reads typed settings from an argument map whose keys are dotted names built from a prefix plus
 * an optional middle and suffix part. Every getter uses the same key rule and trims the text of
 * the stored value.
 */
package com.valletro.dataManager;

import com.valletro.util.Logger2;
import com.valletro.util.ParseUtils;
import java.util.Map;

class ConfigReader extends Logger2 {
	protected ConfigReader() { }

	/**
	 * The default is returned only when parsing throws NumberFormatException; a missing key
	 * reaches the parser as an empty string.
	 */
	protected float getFloat(Map<Object, Object> args, String prefix, String middle, String suffix, float defaultValue) {
		try {
			String string = getString(args, prefix, middle, suffix);
			return ParseUtils.parseFloat(string);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

	protected int getInt(Map<Object, Object> args, String prefix, String middle, String suffix, int defaultValue) {
		String string = getString(args, prefix, middle, suffix);
		return ParseUtils.parseIntOrDefault(string, defaultValue);
	}

	/**
	 * The key is the prefix, then ".middle" and ".suffix" only when those are non-empty, so prefix
	 * "cache", empty middle and suffix "size" look up "cache.size". A null map or an absent key
	 * gives the empty string.
	 */
	protected String getString(Map<Object, Object> args, String prefix, String middle, String suffix) {
		Object obj = null;
		if (args != null) {
			String key;
			StringBuilder builder = new StringBuilder(prefix);
			if (!ParseUtils.isEmptyString(middle)) builder.append('.').append(middle);
			if (!ParseUtils.isEmptyString(suffix)) builder.append('.').append(suffix);
			key = builder.toString();
			obj = args.get(key);
		}
		return ((obj != null) ? obj.toString().trim() : "");
	}

	/**
	 * Unlike getString, a missing key or null map yields defaultValue, but a key whose value trims
	 * to empty still returns the empty string.
	 */
	protected String getStringOrDefault(Map<Object, Object> args, String prefix, String middle, String suffix, String defaultValue) {
		Object obj = null;
		if (args != null) {
			String key;
			StringBuilder builder = new StringBuilder(prefix);
			if (!ParseUtils.isEmptyString(middle)) builder.append('.').append(middle);
			if (!ParseUtils.isEmptyString(suffix)) builder.append('.').append(suffix);
			key = builder.toString();
			obj = args.get(key);
		}
		return ((obj != null) ? obj.toString().trim() : defaultValue);
	}
}
