/*
 * Static logging front end built as a chain: log adds no sub tag, logWithTag uses DEBUG,
 * logWithLevel adds the default stream, and writeLog hands everything to the current LogSink. A
 * null stream passed to writeLog falls back to the static stream.
 */
package com.valletro.util;

import java.io.PrintStream;
import app.log2.LogSink;
import app.log2.MessageFormatter;
import app.log2.StreamLogSink;

public class Log2 {

	/**
	 * Default target stream, used whenever a caller supplies no stream.
	 */
	private static PrintStream stream = System.out;

	private static LogSink writer = new StreamLogSink(new MessageFormatter());

	/*
	 * Default log method with no sub tag
	 */
	public static void log(final String tag, final String message) {
		logWithTag(tag, null, message);
	}

	public static void logWithTag(final String tag, final String subTag, final String message) {
		logWithLevel(tag, subTag, message, Level2.DEBUG);
	}

	public static void logWithLevel(final String tag, final String subTag, final String message,
		final Level2 level) {
		writeLog(tag, subTag, message, level, stream);
	}

	public static void writeLog(final String tag, final String subTag, final String message, final Level2 level,
		PrintStream stream) {
		writer.log(tag, subTag, message, level, stream == null ? Log2.stream : stream);
	}

	public static enum Level2 {
		//@formatter:off
		INFO('I'), ERROR('E'), DEBUG('D'), VERBOSE('V');
		private char code;

		private Level2(char code) {
			this.code = code;
		}

		public char getCode() {
			return this.code;
		}
	}

	/**
	 * Replaces the sink for all later calls, including those made through every Logger2 instance.
	 */
	public static void setWriter(LogSink writer) {
		Log2.writer = writer;
	}
}
