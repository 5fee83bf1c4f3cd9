/*
 * Series whose field indexes start at 300, set through the base offset in the constructor, and
 * which maps a sub-range id to the index where that sub-range ends.
 */
package app.market;

import app.model3.AbstractSeries;

/**
 * Field set holding the fields from index <code>300</code> on.
 */
public class OffsetFieldSet extends AbstractSeries {

	public static final int[] VALID_KEYS = {
			300
			, 301
			, 302
			, 303
			, 304
			, 310
			, 30300
			, 60300
			, 100300
			, 100301
			, 100302
			, 100303
			, 100304
			, 100305
			, 100306
			, 100307
			, 100308
			, 100311
			, 150300
		};

	public OffsetFieldSet() {
		super.setOffset(300);
	}

	public int getDataType() {
		return 0;
	}

	public int getVersion() {
		return 0;
	}

	public int[] getValidIndexes() {
		return new int[0];
	}

	/**
	 * Ids 1000 to 1007 each give a fixed end index; any other id yields -1.
	 */
	public int getRangeEnd(int subRangeIndex) {
		int rangeEnd = -1;
		switch (subRangeIndex) {
		case 1000:
			rangeEnd = 11;
			break;
		case 1001:
			rangeEnd = 0;
			break;
		case 1002:
			rangeEnd = 10001;
			break;
		case 1003:
			rangeEnd = 30005;
			break;
		case 1004:
			rangeEnd = 60016;
			break;
		case 1005:
			rangeEnd = 100026;
			break;
		case 1006:
			rangeEnd = 150001;
			break;
		case 1007:
			rangeEnd = 210009;
			break;
		}
		return rangeEnd;
	}
	
}
