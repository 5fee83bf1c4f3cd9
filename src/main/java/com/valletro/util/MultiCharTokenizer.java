package com.valletro.util;

import java.util.NoSuchElementException;

/**
 * Splits text at every occurrence of a delimiter string ("__"). Empty fields are tokens too;
 * empty text has no tokens. countTokens is the whole count.
 */
class MultiCharTokenizer extends BaseTokenizer {
	private int position;
	private int count;

	public MultiCharTokenizer(String text, String delimiter) {
		super(text, delimiter);
	}

	@Override
	protected void onReset(String text, String delimiters) {
		position = 0;
		count = 0;
		if (text != null && text.length() > 0) {
			count = 1;
			for (int i = text.indexOf(delimiters); i >= 0; i = text.indexOf(delimiters, i + delimiters.length())) {
				count++;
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
		if (!hasMoreTokens()) {
			throw new NoSuchElementException();
		}
		int end = text.indexOf(delimiter, position);
		if (end < 0) {
			end = text.length();
		}
		String token = text.substring(position, end);
		position = end + delimiter.length();
		return token;
	}

	@Override
	public int countTokens() {
		return count;
	}
}
