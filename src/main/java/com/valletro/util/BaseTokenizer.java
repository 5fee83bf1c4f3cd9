/*
 * Holds the text, delimiter and mode shared by tokenizers and forwards each state change to
 * subclass hooks. The numeric readers take nextToken and parse it with ParseUtils, which rethrows
 * format errors. The constructor calls reset, so onReset runs before any subclass field
 * initializers have run.
 */
package com.valletro.util;

/**
 * Base implementation shared by the tokenizers.
 */
//@formatter:off
abstract class BaseTokenizer implements Tokenizer {
	protected String text;
	protected String delimiter;
	protected char startChar;
	protected char endChar;
	/**
	 * Starts at 1, so the constructor's setMode(1) finds no change and onModeSet is not called
	 * during construction.
	 */
	protected byte mode = 1;
	protected boolean customDelimiters = false;
	protected boolean flag = false;
	
	protected abstract void onReset(String text, String delimiters);

	protected abstract void onModeSet(byte mode);

	public BaseTokenizer(String text, String delimiter) {
		super();
		reset(text, delimiter);
		setMode((byte) 1);
	}

	@Override
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	
	protected void onDelimitersSet(char startChar, char endChar) {
	}

	@Override
	public float nextFloat() {
		return ParseUtils.parseFloat(nextToken());
	}

	@Override
	public void setDelimiters(char startChar, char endChar) {
		this.customDelimiters = true;
		this.startChar = startChar;
		this.endChar = endChar;
		// Hook subclasses can override. Setting the pair also marks customDelimiters, and nothing
		// in this class clears that mark.
		onDelimitersSet(this.startChar, this.endChar);
	}

	@Override
	public void clearResource() {
		delimiter = null;
		text = null;
	}

	@Override
	public int nextInt() {
		return ParseUtils.parseInt(nextToken());
	}

	@Override
	public long nextLong() {
		return ParseUtils.parseLong(nextToken());
	}

	public boolean reset(String text, String delimiters) {
		this.text = text;
		this.delimiter = delimiters;
		onReset(this.text, this.delimiter);
		return true;
	}

	/**
	 * A real change re-runs reset with the current text and delimiter before onModeSet, so
	 * subclasses rebuild their state under the new mode. Passing the same mode does nothing and
	 * returns false.
	 */
	public boolean setMode(byte mode) {
		boolean changed = this.mode != mode;
		if (changed) {
			this.mode = mode;
			reset(this.text, this.delimiter);
			onModeSet(this.mode);
		}
		return changed;
	}
}
