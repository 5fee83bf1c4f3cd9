/*
 * Presents one security as a flat space of integer field indexes spread over up to five backing
 * records, and routes each read or write to the first record that holds the index. Typed setters
 * write the record and, when notify is true, fire a property event keyed by the index as a string;
 * some writes also fire events for other fields, read before and after the write. Getters return
 * zero or null when no record holds the index. The quote object feeds the first two records, and a
 * statistics step recomputes fields of the third record in place.
 */
package app.market;

import app.core.AppHolder;
import app.extra.ExtraSettings;
import i18n.Locales;
import app.model2.ExtraData;
import app.model3.AbstractSeries;
import app.model3.DataRecord;
import app.model3.DefaultSeries;
import app.model3.ProductInfo;
import com.valletro.calculator.DataCalculator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Security model that passes its field reads and writes to a set of backing
 * records and fires a change notification for each write.
 */
public class StockDataProvider extends SecurityTypeBase
		implements ProductInfo {
	/**
	 * Builds the string event key for a field index, e.g. 30005 becomes "30005".
	 */
	public static String toKey (int id) {
		return id + "";
	}
	private QuoteModel primaryHandler;
	private SummaryModel secondaryHandler;
	private DataRecord tertiaryHandler;
	private FuturesSeriesModel extraHandler;
	private OffsetFieldSet labelHandler;	
	private boolean enabled = false;
	private float scale;
	private int level;
	private QuoteData quote;
	private TextModel config;
	/**
	 * Lookup results keyed by the block from AbstractSeries.rangeBlockOffset; consulted before the
	 * linear scan.
	 */
	private Map<Integer, DataRecord> cache = new HashMap<Integer, DataRecord>();
	/**
	 * Lookup order: quote, summary, default series, futures series, label set; a slot is null when
	 * its constructor flag was false.
	 */
	private final DataRecord[] handlers;
	private Object tag;

	public StockDataProvider () {
		this(true, true, true, true, true);
	}
	
	public ExtraData getExtraData() {
		return null;
	}

	/**
	 * Symbol text from field 4 of the quote record, or an empty string when absent.
	 */
	public CharSequence getDisplayName() {
		String symbol = primaryHandler.getString(4);
		if (symbol == null) {
			symbol = "";
		}
		return symbol;
	}
	
	public ExtraSettings getExtraSettings() {
		return null;
	}	

	/**
	 * English reads field 2, simplified 1 and Chinese 3, all from the quote record; any other
	 * locale, or a missing value, yields an empty string. Locales are compared by reference.
	 */
	public CharSequence getLocalizedTitle () {
		Locale currentLoc = AppHolder.currentApp().getLocale();
		String title = null;
		if (currentLoc == Locales.ENGLISH) {
			title = primaryHandler.getString(2);			
		} else if (currentLoc == Locales.SIMPLIFIED){
			title = primaryHandler.getString(1);
		} else if (currentLoc == Locales.CHINESE) {
			title = primaryHandler.getString(3);
		} 
		if (title == null) {
			title = "";
		}
		return title;
	}
	public float getScale() {
		return this.scale;
	}

	public QuoteData getQuoteData() {
		return this.quote;
	}
	
	public Object getTag () {
		return tag;
	}

	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void setConfig(TextModel config) {
		this.config = config;
	}
	
	

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Only the quote and summary records get the quote as source; the other records are left as
	 * they are.
	 */
	public void setQuote(QuoteData quote) {		
		this.quote = quote;
		primaryHandler.setSource(quote);
		secondaryHandler.setSource(quote);
	}
	
	public void resetState() {
		setInt("-1", 0, 1);
	}

	/**
	 * Non-positive rates are ignored, so the field keeps its last value.
	 */
	public void setRefreshRate(int rate) {
		if (rate > 0) {		
			setInt(30005, rate);
		}
	}
	
	/**
	 * A cached block wins; otherwise the first non-null record in handlers order that reports
	 * having the index is returned, or null if none does.
	 */
	private DataRecord findHandler (int index) {
		int block = AbstractSeries.rangeBlockOffset(index);
		if (cache.containsKey(block)) {
			return cache.get(block);
		}
		DataRecord record = null;
		int i = 0, n = handlers.length;
		for (; i < n; i++) {
			DataRecord rec = handlers[i];
			if ((rec != null) && rec.hasValue(index)) {
				record = rec;
				break;
			}
		}
		return record;
	}

	public void setDefaultShort (short defaultShort) {
		setShort(toKey (-1000), (short) 0, defaultShort);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * Shared pattern of the typed setters: a non-relative record gets the index minus its offset,
	 * so a record with offset 300 stores index 302 at 2, while a relative record takes the index
	 * unchanged. With no matching record nothing is written and no event fires.
	 */
	public void setDoubleValue(int index, double value, boolean notify) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			double oldValue = 0;
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			oldValue = handler.getDouble(offRef);
			handler.setDouble(offRef, value);
			if ( ! notify) {
				return;
			}
			super.setDouble(toKey (index), oldValue, value);
		}
	}

	/**
	 * The three dependent fields are read before the write; after a write to 100005 or 100009 they
	 * are read again and fired as changes, the third only when field 100019 is non-zero.
	 * Exceptions there are printed and swallowed, after the event for the written field has
	 * already fired.
	 */
	public void setFloatValue(int index, float value, boolean notify) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			float simplePE = getFloat(100010);
			float staticPE = getFloat(100011);
			float assetPE = getFloat(100020);
			float oldValue = 0;
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			oldValue = handler.getFloat(offRef);
			handler.setFloat(offRef, value);
			if ( ! notify) {
				return;
			}
			
			super.setFloat(toKey (index), oldValue, value);
			if (index == 100005 || index == 100009) {
				try {
					super.setFloat(toKey (100010), simplePE, getFloat(100010));
					super.setFloat(toKey (100011), staticPE, getFloat(100011));
					if (getFloat(100019) != 0) {
						super.setFloat (toKey (100020), assetPE, getFloat(100020));
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}
	
	public void setIntValue(int index, int value, boolean notify) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			int oldValue = 0;
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			oldValue = handler.getInt(offRef);
			handler.setInt(offRef, value);
			if ( ! notify) {
				return;
			}
			super.setInt(toKey (index), oldValue, value);			
		}
	}

	/**
	 * A write to 60005 or 60006 also fires field 100001 as a change from its value read before the
	 * write. When the value actually changed and the futures record exists with its nominal series
	 * enabled, field 100009 is pushed into that record and the list at 210400 is fired with a null
	 * old value.
	 */
	public void setLongValue(int index, long value, boolean notify) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			long oldValue = 0;
			int offRef = index;
			if (!handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			float pe = getFloat(100001);
			oldValue = handler.getLong(offRef);
			handler.setLong(offRef, value);
			if (!notify) {
				return;
			}
			super.setLong(toKey(index), oldValue, value);
			if (index == 60005 || index == 60006) {
				setFloat(toKey(100001), pe, getFloat(100001));
				if (oldValue != value && extraHandler != null && FuturesSeriesModel.isNominalSeriesEnabled() ) {
					Object subList = extraHandler.getObject(210400);
					extraHandler.pushValue (getFloat(100009));
					subList = extraHandler.getObject(210400);
					super.setObject (toKey(210400), null, subList);
				}
			}
		}
	}

	/**
	 * Four quote-record fields are read before the write; a write to 210001 through 210004 then
	 * fires the matching one (100012, 100013, 60008, 60009) with its earlier and current value.
	 */
	public void setObjectValue(int index, Object value, boolean notify) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			float oldRangeA = primaryHandler.getFloat(100012);
			float oldRangeB = primaryHandler.getFloat(100013);
			long oldRatio = primaryHandler.getLong(60008);
			long oldRatioB = primaryHandler.getLong(60009);
			Object oldValue = 0;
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			oldValue = handler.getObject(offRef);
			handler.setObject(offRef, value);
			if ( ! notify) {
				return;
			}
			super.setObject(toKey(index), oldValue, value);
			switch (index) {
			case 210001: {
				super.setFloat(toKey(100012), oldRangeA, getFloat(100012));			
				break;
			}
			case 210002: {
				super.setFloat(toKey(100013), oldRangeB, getFloat(100013));						
				break;
			}
			case 210003 : {
				super.setLong (toKey (60008), oldRatio, getLong(60008));
				break;
			}
			case 210004 : {
				super.setLong (toKey (60009), oldRatioB, getLong(60009));
				break;				
			}
			}		
		}
	}

	public void setShortValue(int index, short value, boolean notify) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			short oldValue = 0;
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			oldValue = handler.getShort(offRef);
			handler.setShort(offRef, value);
			if (notify) {
				super.setShort(toKey (index), oldValue, value);				
			}			
		}
	}

	public void setStringValue(int index, String value, boolean notify) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			String oldValue = null;
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			oldValue = handler.getString(offRef);
			handler.setString(offRef, value);
			if ( ! notify) {
				return;
			}
			super.setObject(toKey (index), oldValue, value);
		}
	}

	
	public short getShort(int index) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			return handler.getShort(offRef);
		} else {
			return (short) 0;
		}
	}

	/**
	 * Indexes 0, 300 and 302 go through getString, so 0 yields the localized title and 302 the
	 * label record; other indexes return the record's value or null.
	 */
	public Object getValue(int index) {
		if (index == 0 || index == 300 || index == 302) {
			return this.getString(index);
		}
		DataRecord handler = this.findHandler(index);
		if (handler != null) {
			int offRef = index;
			if (!handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			return handler.getValue(offRef);
		} else {
			return null;
		}
	}

	public Object getObject(int index) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			return handler.getObject(offRef);
		} else {
			return null;
		}
	}
	
	public long getLong(int index) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			return handler.getLong(offRef);
		} else {
			return 0l;
		}
	}

	public int getInt(int index) {
		DataRecord handler = this.findHandler(index);
		if (handler != null) {
			int offRef = index;
			if (!handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			return handler.getInt(offRef);
		} else {
			return 0;
		}
	}

	/**
	 * Index 302 is passed to the label record as is, without the offset adjustment applied to
	 * other indexes.
	 */
	public String getString(int index) {
		if (index == 0) {
			return getLocalizedTitle().toString();
		}
		if (index == 302) {
			return labelHandler.getString(index);
		}
		DataRecord handler = findHandler(index);
		if (handler != null) {
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			return handler.getString(offRef);
		} else {
			return null;
		}
	}

	public float getFloat(int index) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			return handler.getFloat(offRef);
		} else {
			return 0f;
		}
	}

	public double getDouble(int index) {
		DataRecord handler = findHandler(index);
		if (handler != null) {
			int offRef = index;
			if ( ! handler.isRelative()) {
				offRef -= handler.getOffset();
			}
			return handler.getDouble(offRef);
		} else {
			return 0d;
		}
	}

	public void setDouble(int index, double value) {
		this.setDoubleValue(index, value, true);
	}

	public void setFloat(int index, float value) {
		this.setFloatValue(index, value, true);
	}

	public void setInt(int index, int value) {
		this.setIntValue(index, value, true);
	}

	public void setLong(int index, long value) {
		this.setLongValue(index, value, true);
	}

	public void setObject(int index, Object value) {
		this.setObjectValue(index, value, true);
	}

	public void setShort(int index, short value) {
		this.setShortValue(index, value, true);
	}

	public void setString(int index, String value) {
		this.setStringValue(index, value, true);
	}

	/**
	 * Only the lookup slot of the third record changes; the tertiaryHandler field, which
	 * applyStatisticalChange uses, keeps the record made in the constructor.
	 */
	public void replaceHandler (DataRecord handler) {
		DataRecord oldHandler = handlers[2];
		handlers[2] = handler;
	}
	
	/**
	 * Each flag creates one backing record; the array is built afterwards so absent records sit as
	 * null in fixed slots.
	 */
	public StockDataProvider(boolean hasRef1, boolean hasRef2, boolean hasRef3, boolean hasRef4, boolean hasRef5) {
		if (hasRef1) {
			primaryHandler = new QuoteModel();			
		}
		if (hasRef2) {
			secondaryHandler = new SummaryModel();
		}
		if (hasRef3) {
			tertiaryHandler = new DefaultSeries();
		}
		if (hasRef4) {
			extraHandler = new FuturesSeriesModel();
		}
		if (hasRef5) {
			labelHandler = new OffsetFieldSet();
		}
		handlers = new DataRecord[] {primaryHandler, secondaryHandler, tertiaryHandler, extraHandler, labelHandler };
	}

	/**
	 * Shows the class name, the symbol field, the delivery or UNDEFINED, and the hash code.
	 */
	@Override
	public String toString() {
		StringBuilder bu = new StringBuilder();
		bu.append(getClass().getSimpleName());
		bu.append('[');
		bu.append(getString(4));
		bu.append(" dq: ");
		bu.append(getDataQuality() != null ? getDataQuality().toString() : " UNDEFINED ");
		bu.append(" hc: ").append(hashCode());
		bu.append(']');
		return bu.toString();
	}
	
	/**
	 * Feeds seven fields of the third record, each with the ranking, to the calculator and writes
	 * each result three indexes after its source, e.g. 100001 to 100004. Writes go straight to the
	 * record, so no events fire and no offset is subtracted.
	 */
	public void applyStatisticalChange(float ranking) {
		float rangeA = tertiaryHandler.getFloat(100001);
		float rangeB = tertiaryHandler.getFloat(100006);
		float instr = tertiaryHandler.getFloat(100011);
		float instt = tertiaryHandler.getFloat(100016);
		float strka = tertiaryHandler.getFloat(100021);
		float strkb = tertiaryHandler.getFloat(100026);
		float strkt = tertiaryHandler.getFloat(100031);

		float y1 = DataCalculator.calculateStaticialChange(ranking, rangeA);
		float y2 = DataCalculator.calculateStaticialChange(ranking, rangeB);
		float y3 = DataCalculator.calculateStaticialChange(ranking, instr);
		float y4	 = DataCalculator.calculateStaticialChange(ranking, instt);
		float y5 = DataCalculator.calculateStaticialChange(ranking, strka);
		float y6 = DataCalculator.calculateStaticialChange(ranking, strkb);
		float y7 = DataCalculator.calculateStaticialChange(ranking, strkt);
	
		tertiaryHandler.setFloat (100004, y1 );
		tertiaryHandler.setFloat (100009, y2);
		tertiaryHandler.setFloat (100014, y3);
		tertiaryHandler.setFloat (100019, y4);
		tertiaryHandler.setFloat (100024, y5);
		tertiaryHandler.setFloat (100029, y6 );
		tertiaryHandler.setFloat (100034, y7);
		
	}
}
