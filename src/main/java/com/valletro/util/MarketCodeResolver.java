/*
 * Base classifier that maps the suffix after a '.' in a code to a Market, falling back to a
 * default. The fund and warrant checks throw NullPointerException unless a subclass overrides
 * them, and isNonStockCode depends on both.
 */
package com.valletro.util;

import com.valletro.struc.Market;

/**
 * Base Implementation for deriving the detailed Market information from a CharSequence 
 * input
 */
public abstract class MarketCodeResolver implements SymbolClassifier {
	@Override
	public Market resolveMarket(CharSequence code, Market defaultMarket) {
		if (!ParseUtils.isEmpty(code)) {
			final int sz = code.length();
			char ch;
			// Scans from the end and tests the text after each dot. In "X.HK.Y" the suffix "Y"
			// does not match, so the scan continues to the earlier dot and returns HK. Matching is
			// case-sensitive, and it needs subSequence to return a String, because String.equals
			// is false for any other CharSequence type.
			for (int i = sz - 1; i >= 0; i--) {
				ch = code.charAt(i);
				if (ch == '.') {
					CharSequence suffix = code.subSequence(i + 1, sz);
					if ("HK".equals(suffix)) {
						return Market.HK;
					} else if ("SZ".equals(suffix)) {
						return Market.SZ;
					} else if ("SH".equals(suffix)) {
						return Market.SH;
					} else if ("US".equals(suffix)) {
						return Market.US;
					}
				}
			}
		}
		// Reached for a null or empty code, or when no suffix matches.
		return defaultMarket;
	}

	@Override
	public final boolean isNonStockCode(CharSequence code) {
		return isFundCode(code) || isWarrantCode(code);
	}

	@Override
	public boolean isFundCode(CharSequence code) {
		throw null;
	}

	@Override
	public boolean isWarrantCode(CharSequence code) {
		throw null;
	}
}
