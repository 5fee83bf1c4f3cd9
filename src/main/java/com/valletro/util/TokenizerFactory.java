/*
 * Chooses a tokenizer by delimiter length. A delimiter longer than one character gets the
 * multi-char tokenizer, and any other length gets the single-char one. The static entry points
 * route through one private static instance.
 */
package com.valletro.util;

public class TokenizerFactory {
	private static TokenizerFactory instance = new TokenizerFactory();

	public static Tokenizer createMultiChar(String text, String delimiter) {
		return instance.buildMultiChar(text, delimiter);
	}

	public static Tokenizer createSingleChar(String text, String delimiter) {
		return new SingleCharTokenizer(text, delimiter);
	}

	public static Tokenizer createFor(String text, String delimiter) {
		return instance.selectTokenizer(text, delimiter);
	}

	protected Tokenizer selectTokenizer(String text, String delimiter) {
		// A null delimiter throws here, and an empty one takes the single-char branch. For
		// example, "," goes single-char and "::" goes multi-char.
		if (delimiter.length() > 1) {
			// Goes through the static createMultiChar, so the private static instance's
			// buildMultiChar is used, not this object's.
			return createMultiChar(text, delimiter);
		} else {
			return createSingleChar(text, delimiter);
		}
	}

	protected Tokenizer buildMultiChar(String text, String delimiter) {
		return new MultiCharTokenizer(text, delimiter);
	}

	protected TokenizerFactory() {
		super();
	}
}
