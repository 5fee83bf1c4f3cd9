package com.valletro.dataManager;

import org.apache.commons.lang3.ArrayUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class holding a list of entries, each matching a set of command codes
 * and a range of type values.
 */

public abstract class EntryListBase extends ConfigReader {
	
	/**
	 * Entries are kept in insertion order, and duplicates are not rejected.
	 */
	private List<Entry2> entries = new ArrayList<EntryListBase.Entry2>();

	public class Entry2 {

		int key;
		String code;
		String name;
		int typeId;
		int serial;
		int[] range;  //range[0]=FROM_TYPE, range[1]=TO_TYPE
		short[] codes;

		Entry2(String code, int key, String name, int typeId, int serial, int range1, int range2,
				short[] codes) {

			this.code = code;
			this.name = name;
			this.typeId = typeId;
			this.serial = serial;
			// range1 becomes the lower bound and range2 the upper; if range1 > range2, no typeId
			// can match.
			this.range = new int[]{range1, range2};
			this.codes = codes;
		}

		/**
		 * match target data with entry
		 * @param cmd		command, short
		 * @param typeId 	value checked against the range, int
		 * @return true if the entry codes contain the command and typeId is between the from type and to type 
		 */
		boolean matches(short cmd, int typeId) {
			// Both bounds are inclusive: with range {10, 20}, typeId 10 and 20 match but 21 does
			// not. The cmd must also appear in codes.
			return ArrayUtils.contains(codes, cmd) && typeId >= range[0] && typeId <= range[1];
		}

		final String getName() {
			return name;
		}

		final String getCode() {
			return code;
		}

		final int getTypeId() {
			return typeId;
		}
		
		
		/**
		 * check whether obj is equal to this instance
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Entry2)) {
				return false;
			}

			// Only serial and key decide equality, so entries differing just in name, code, range
			// or codes are equal.
			return serial == ((Entry2) obj).serial
					&& key == ((Entry2) obj).key;
		}
	}

	/**
	 * add entry to entries
	 * @param code 		code, String
	 * @param key 		key, int (not stored)
	 * @param name 		name, String
	 * @param typeId 	type id, int
	 * @param serial 	serial, int
	 * @param range1 	from type, int
	 * @param range2 	to type, int
	 * @param codes 	command codes, short[]
	 */
	void addEntry(String code, int key, String name, int typeId, int serial,
			int range1, int range2, short[] codes) {
		Entry2 e = new Entry2(code, key, name, typeId, serial, range1, range2, codes);
		entries.add(e);
	}

	List<Entry2> getEntries() {
		// Callers get a read-only view that still reflects entries added later; additions must go
		// through addEntry.
		return Collections.unmodifiableList(this.entries);
	}
}
