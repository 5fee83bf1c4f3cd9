package com.valletro.util;

import java.util.NoSuchElementException;

/**
 * Splits text at every occurrence of one delimiter character. Empty fields are tokens too
 * ("a;;b" gives "a", "", "b"); empty text has no tokens, though reading one gives the empty text
 * (the download tasks trim a body, so an empty record arrives as empty text). countTokens is the
 * whole count.
 */
class SingleCharTokenizer extends BaseTokenizer {
	private char delimiterChar;
	private int position;
	private int count;

	public SingleCharTokenizer(String text, String delimiter) {
		super(text, delimiter);
	}

	@Override
	protected void onReset(String text, String delimiters) {
		delimiterChar = delimiters == null || delimiters.length() == 0 ? '\0' : delimiters.charAt(0);
		position = 0;
		count = 0;
		if (text != null && text.length() > 0) {
			count = 1;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == delimiterChar) {
					count++;
				}
			}
		}
	}

	@Override
	protected void onModeSet(byte mode) {
	}

	@Override
	public boolean hasMoreTokens() {
		return text != null && text.length() > 0 && position <= text.length();
	}

	@Override
	public String nextToken() {
		if (text == null || position > text.length()) {
			throw new NoSuchElementException();
		}
		int end = text.indexOf(delimiterChar, position);
		if (end < 0) {
			end = text.length();
		}
		String token = text.substring(position, end);
		position = end + 1;
		return token;
	}

	@Override
	public int countTokens() {
		return count;
	}
}
