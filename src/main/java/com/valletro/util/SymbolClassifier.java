/*
 * Contract for classifying security codes. It covers resolving a market with a fallback default,
 * tests for index, fund, warrant and non-stock codes, and normalizing a code for a market given as
 * a byte.
 */
package com.valletro.util;

import com.valletro.struc.Market;

public interface SymbolClassifier {

	public abstract Market resolveMarket(CharSequence code, Market defaultMarket);

	public abstract boolean isIndexCode(CharSequence code);

	public abstract boolean isNonStockCode(CharSequence code);

	public abstract boolean isFundCode(CharSequence code);

	public abstract boolean isWarrantCode(CharSequence code);

	public abstract CharSequence normalizeCode(CharSequence code, byte market);

}
