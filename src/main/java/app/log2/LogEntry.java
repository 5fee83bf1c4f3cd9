/*
 * Immutable value holding one log call's category, tag, message and level, as stored and
 * re-formatted by the debug console; nulls are kept as given.
 */
package app.log2;

import com.valletro.util.Log2;

class LogEntry {
	private String category;
	private String tag;
	private String message;
	private Log2.Level2 level;

	public LogEntry(String category, String tag, String msg, Log2.Level2 levelCode) {

		this.category = category;
		this.tag = tag;
		this.message = msg;
		this.level = levelCode;
	}

	public final String getCategory() {
		return category;
	}

	public final Log2.Level2 getLevel() {
		return level;
	}

	public final String getMessage() {
		return message;
	}

	public final String getTag() {
		return tag;
	}
}
