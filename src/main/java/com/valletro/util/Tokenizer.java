/*
 * Adds the controls implementations use to token reading and Revalidatable: a free boolean flag, a
 * token count and a start/end character pair.
 */
package com.valletro.util;

import resource.Revalidatable;

public interface Tokenizer extends Revalidatable, TokenReader {

	/*
	 * Lightweight boolean flag for custom operation
	 */
	public abstract void setFlag(boolean enabled);

	public abstract int countTokens();

	public abstract void setDelimiters(char startChar, char endChar);

}
