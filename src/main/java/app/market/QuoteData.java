/*
 * Holds one security's quote values and reports each change made through a setter as a property
 * event keyed by a numeric string, passing old and new value to the base model. Only high, last,
 * time, symbol and close have setters; the other fields are read-only here.
 */
package app.market;

import app.core.AppHolder;
import i18n.Locales;
import app.model3.AbstractModel;

import java.util.Locale;

public class QuoteData extends AbstractModel {

	private String symbol;
	private String code;
	private CharSequence name;
	private CharSequence nameEn;
	private CharSequence nameCn;
	private long time;
	private long baseTime;
	private float open;
	private float high;
	private float low;
	private float last;
	private float ratio;
	private long volume;
	private long tradeCount;
	private float close;
	private float change;
	private long amount;	
	private long sequence;

	public QuoteData() {
	}

	public float getClose() {
		return this.close;
	}

	public float getHigh() {
		return this.high;
	}

	public float getLast() {
		return this.last;
	}

	public long getVolume() {
		return this.volume;
	}

	public float getOpen() {
		return this.open;
	}

	public long getTradeCount() {
		return this.tradeCount;
	}

	/**
	 * Compares the app's current locale with the English and Chinese constants by reference, so a
	 * locale that is equal but a different instance falls through to the default name; the chosen
	 * name may be null.
	 */
	public CharSequence getLocalizedName() {
		CharSequence cs = null;
		Locale currentLoc = AppHolder.currentApp().getLocale();
		if (currentLoc == Locales.ENGLISH) {
			cs = getNameEn();
		} else if (currentLoc == Locales.CHINESE) {
			cs = getNameCn();
		} else {
			cs = getName();
		}
		return cs;
	}

	public CharSequence getNameEn() {
		return this.nameEn;
	}
	
	public CharSequence getNameCn() {
		return this.nameCn;
	}	
	
	public CharSequence getName() {
		return this.name;
	}

	public float getRatio() {
		return this.ratio;
	}

	public long getTime() {
		return this.time;
	}

	public String getCode() {
		return this.code;
	}

	/**
	 * Each setter reads the previous value before assigning, so the event carries both old and
	 * new.
	 */
	public void setHigh(float high) {
		float oldValue = this.high;
		this.high = high;
		super.setFloat ("11", oldValue, high);
	}

	public void setLast(float last) {
		float oldValue = this.last;
		this.last = last;
		super.setFloat ("28", oldValue, last);		
	}

	public void setTime(long time) {
		long oldValue = this.time;
		this.time = time;
		super.setLong ("4", oldValue, time);
	}

	public void setSymbol(String symbol) {
		String oldValue = this.symbol;
		this.symbol = symbol;
		super.setObject ("0", oldValue, symbol);
	}

	public void setClose(float close) {
		float oldValue = this.close;
		this.close = close;
		super.setFloat ("13", oldValue, close);
	}

	public long getAmount() {
		return this.amount;
	}

	public long getSequence() {
		return this.sequence;
	}

	public float getChange() {
		return this.change;
	}

	public float getLow() {
		return this.low;
	}

	public long getBaseTime() {
		return this.baseTime;
	}

}
