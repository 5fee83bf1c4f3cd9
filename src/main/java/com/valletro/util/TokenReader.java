/*
 * Pull-style reader: check hasMoreTokens, then take the next token as text or as a parsed number.
 */
package com.valletro.util;

public interface TokenReader {
	public abstract boolean hasMoreTokens();

	public abstract float nextFloat();

	public abstract int nextInt();

	public abstract long nextLong();

	public abstract String nextToken();
}
