/*
 * Keeps integer patch values in memory under keys made of one of three fixed prefixes plus a code,
 * backed by config/patch.properties under the app home. The constructor loads the file at once.
 * setValue changes only the in-memory map until save or persist writes the whole map back to the
 * file.
 */
package com.valletro.dataManager;

import com.valletro.util.ExceptionThrower;
import com.valletro.util.ParseUtils;
import app.core.AppHolder;
import app.io.ResourceCloser;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

class PatchConfigStore {
	public static final String patchFile = "config" + File.separator + "patch.properties";
	/**
	 * Shared by all instances and filled by the first constructor that runs.
	 */
	private static ArrayList<String> validPrefixes;
	private HashMap<String, Integer> values = new HashMap<String, Integer>(20);

	PatchConfigStore() {
		if (validPrefixes == null) {
			validPrefixes = new ArrayList<String>(2);
			validPrefixes.add("Market_");
			validPrefixes.add("NewsSrc_");
			validPrefixes.add("Indicator_");
		}

		load();
	}

	private String patchPath() {
		String home = AppHolder.currentApp().getAppHome();
		// An empty app home leaves the path relative to the working directory.
		return (ParseUtils.isEmpty(home) ? patchFile : home + File.separator + patchFile).toString();
	}

	synchronized void load() {
		FileInputStream in = null;
		try {
			in = new FileInputStream(patchPath());
			Properties p = new Properties();
			p.load(in);
			for (Object object : p.keySet()) {
				String key = object.toString();
				int value = Integer.valueOf(p.get(key).toString());
				values.put(key, value);
			}
		} catch (Exception e) {
			// Any failure, whether a missing file or a value that is not an integer, empties the
			// whole map, so values from a partly read file are not kept.
			e.printStackTrace();
			values.clear();
		} finally {
			ResourceCloser.closeQuietly(in);
		}
	}

	int getValue(String key, int criteria) {
		// The prefix must equal one of the three entries exactly; the stored key is the prefix
		// followed by the code, e.g. Market_ with 12 gives Market_12.
		if (key == null || !validPrefixes.contains(key)) {
			ExceptionThrower.throwIllegalArgument("The key prefix is not correct.");
		}
		if (values.get(key + criteria) != null) {
			return values.get(key + criteria);
		}

		// A key with no stored value falls back to MdfUtils.currentDateInt().
		return MdfUtils.currentDateInt();
	}

	void save() {
		persist();
	}

	synchronized void persist() {
		FileOutputStream out = null;
		try {
			String target = patchPath();
			// Creates the config folder if it is absent before the file is opened for writing.
			new File(target).getParentFile().mkdirs();
			out = new FileOutputStream(target);
			Properties p = new Properties();
			for (String key : values.keySet()) {
				p.put(key, String.valueOf(values.get(key)));
			}
			p.store(out, "");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ResourceCloser.closeQuietly(out);
		}
	}

	void setValue(String key, int criteria, int value) {
		if (key == null || !validPrefixes.contains(key)) {
			ExceptionThrower.throwIllegalArgument("The key prefix is not correct.");
		}

		values.put(key + criteria, value);
	}
}
