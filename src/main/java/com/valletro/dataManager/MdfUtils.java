/*
 * Static helpers for the cache classes covering dates, trading profiles and instrument codes.
 * Integer codes carry their market as a range: toCode subtracts a market base and appends a
 * suffix, parseCode adds the base back, and marketIdOf maps ranges to ids. periodOfWith uses those
 * ids when no profile is registered for a code. Current dates and times are read from the default
 * clock in ClockRegistry, so they follow whatever clock is installed there. The class also holds
 * logging wrappers that prefix tags with MDF- and a synchronized byte counter that wraps.
 */
package com.valletro.dataManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import com.valletro.util.ClockRegistry;
import com.valletro.util.DateUtils;
import com.valletro.util.Log2;
import com.valletro.util.ParseUtils;
import app.core.AppHolder;
import app.market.SecurityTypeBase;
import trading.TradingProfile;

/**
 * Utility class for internal use in data management.
 * <p>
 * Provides common helpers for:
 * <ul>
 * <li>Selecting the {@link TradingProfile} of a code by market and date</li>
 * <li>Current date and time values in a time zone</li>
 * <li>Conversion between numeric codes and market-suffixed codes</li>
 * <li>Logging and a wrapping sequence counter</li>
 * </ul>
 */
public class MdfUtils extends DateUtils {
	/**
	 * Only read and advanced inside the synchronized nextSequence.
	 */
	static byte sequence = 1;

	/**
	 * Without force, or when the data path is empty, the result is built on sdcard; otherwise it
	 * uses the app data path with one trailing slash or backslash removed, so a data path of /d/
	 * with fname x gives /d_x, and a null fname returns the base alone.
	 */
	public static String buildPath(String fname, String sdcard, boolean force) {
		String dir = AppHolder.currentApp().getDataPath().toString();
		if (fname != null) {
			if (!force || ParseUtils.isEmptyString(dir)) {
				return sdcard + "_" + fname;
			}
			if (dir.charAt(dir.length() - 1) == '\\' || dir.charAt(dir.length() - 1) == '/') {
				dir = dir.substring(0, dir.length() - 1);
			}
			return dir + "_" + fname;
		}
		if (!force || ParseUtils.isEmptyString(dir)) {
			return sdcard;
		}
		return dir;
	}

	/**
	 * Chooses among futures profiles by comparing year, month and day with fixed switch-over
	 * points; used for market id 9.
	 */
	private static TradingProfile legacyPeriod(Calendar c) {
		final int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to compare against calendar month numbers.
		final int month = c.get(Calendar.MONTH) + 1;
		final int day = c.get(Calendar.DATE);
		TradingProfile p;
		if (year > 2012) {
			p = TradingProfile.HK_FUTURE_2012;
		} else if (year >= 2012) {
			if (month > 3) {
				p = TradingProfile.HK_FUTURE_2012;
			} else if (month == 3 && day >= 7) {
				p = TradingProfile.HK_FUTURE_2012;
			} else {
				p = TradingProfile.HK_FUTURE;
			}
		} else if (year >= 2011) {
			if (month > 3) {
				p = TradingProfile.HK_FUTURE_2011;
			} else if (month == 3 && day >= 7) {
				p = TradingProfile.HK_FUTURE_2011;
			} else {
				p = TradingProfile.HK_FUTURE;
			}
		} else {
			p = TradingProfile.HK_FUTURE;
		}
		return p;
	}

	/**
	 * Same shape as legacyPeriod, but with the non-futures profiles; used for any market id
	 * without its own case.
	 */
	static TradingProfile periodByDate(Calendar c) {
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH) + 1;
		final int day = c.get(Calendar.DATE);
		TradingProfile p;
		if (year > 2012) {
			p = TradingProfile.HK_2012;
		} else if (year >= 2012) {
			if (month > 3) {
				p = TradingProfile.HK_2012;
			} else if (month == 3 && day >= 5) {
				p = TradingProfile.HK_2012;
			} else {
				p = TradingProfile.HK_2011;
			}
		} else if (year >= 2011) {
			if (month > 3) {
				p = TradingProfile.HK_2011;
			} else if (month == 3 && day >= 7) {
				p = TradingProfile.HK_2011;
			} else {
				p = TradingProfile.HK;
			}
		} else {
			p = TradingProfile.HK;
		}
		return p;
	}

	/**
	 * On a non-trading day this steps back with previousTradingDays(c, 0); on a trading day before
	 * the profile's cutoff, given as an HHMMSS int, it steps back one trading day, and otherwise
	 * it keeps today.
	 */
	public static Calendar getStartCalendar(TradingProfile p) {
		TimeZone tz = p.getZone();
		Calendar c = nowIn(tz);
		if (p.isNonTrading(c)) {
			c = p.previousTradingDays(c, 0);
		} else {
			int time = timeIntIn(tz);
			if (time >= 0 && time < p.getCutoff()) {
				c = p.previousTradingDays(c, 1);
			}
		}
		return c;
	}

	@Deprecated
	public static Date getStartDate(TradingProfile p) {
		TimeZone tz = p.getZone();
		Calendar c = nowIn(tz);
		Date d;
		if (p.isNonTrading(c)) {
			d = p.previousTradingDaysAsDate(c, 0);
		} else {
			int time = timeIntIn(tz);
			if (time >= 0 && time < p.getCutoff()) {
				d = p.previousTradingDaysAsDate(c, 1);
			} else {
				d = c.getTime();
			}
		}
		return d;
	}

	static int getStartDateInt(TradingProfile p) {
		return DateUtils.getMonth(getAdjustedCalendar(p));
	}

	/**
	 * Unlike getStartCalendar, non-trading days step back one trading day, and times from 200000
	 * to 235959 roll forward to the next trading day, so 21:30:00 (213000) moves forward.
	 */
	static Calendar getAdjustedCalendar(TradingProfile p) {
		TimeZone tz = p.getZone();
		Calendar c = nowIn(tz);
		if (p.isNonTrading(c)) {
			c = p.previousTradingDays(c, 1);
		} else {
			int time = timeIntIn(tz);
			if (time >= 0 && time < p.getCutoff()) {
				c = p.previousTradingDays(c, 1);
			} else if (time >= 200000 && time <= 235959) {
				c = p.nextTradingDays(c, 1);
			}
		}
		return c;
	}

	static int getAdjustedDateInt(TradingProfile p) {
		return DateUtils.toYearMonthInt(getAdjustedCalendar(p));
	}

	static TradingProfile periodOf(int key) {
		return periodOfWith(key, null);
	}

	/**
	 * A profile registered for the code wins; otherwise the market id decides, and only id 9 and
	 * unmatched ids depend on the date. A Date tag is converted with the default Calendar, and
	 * null or any other tag type falls back to the clock's current time.
	 */
	static TradingProfile periodOfWith(int key, Object date) {
		Calendar c;
		if (date != null) {
			if (date instanceof Date) {
				c = Calendar.getInstance();
				c.setTime((Date) date);
			} else if (date instanceof Calendar) {
				c = (Calendar) date;
			} else {
				c = now();
			}
		} else {
			c = now();
		}
		TradingProfile p = TradingProfile.getProfileByCode(key);
		if (p != null) {
			return p;
		}
		// profile by the market id of the code range
		byte mid = marketIdOf(key);
		switch (mid) {
		case 0:
		case 1:
			p = TradingProfile.SHANGHAI;
			break;
		case 4:
		case 8:
			p = TradingProfile.SINGAPORE;
			break;
		case 6:
			p = TradingProfile.US;
			break;
		case 9:
			p = legacyPeriod(c);
			break;
		case 10:
			p = TradingProfile.HK_AHFT_FUTURE;
			break;
		default:
			p = periodByDate(c);
			break;
		}
		return p;
	}

	static int currentDateInt() {
		return dateIntIn(null);
	}

	/**
	 * Encodes the date as yyyymmdd, so day 5 of month 3 contributes 305 after the year times
	 * 10000.
	 */
	static final int dateIntIn(TimeZone tz) {
		Calendar c = nowIn(tz);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
	}

	static Calendar now() {
		return nowIn(null);
	}

	public static Calendar nowIn(TimeZone tz) {
		return ClockRegistry.getDefaultClock().forTimeZone(tz).currentCalendar();
	}

	static final int dateIntNow(TimeZone tz) {
		return DateUtils.getMonth(nowIn(tz));
	}

	/**
	 * Encodes the time as HHMMSS, so 09:15:30 gives 91530; a null zone skips forTimeZone.
	 */
	static int timeIntIn(TimeZone tz) {
		Calendar c = (tz == null ? ClockRegistry.getDefaultClock() : ClockRegistry.getDefaultClock().forTimeZone(tz))
				.currentCalendar();
		return c.get(Calendar.HOUR_OF_DAY) * 10000 + c.get(Calendar.MINUTE) * 100 + c.get(Calendar.SECOND);
	}

	/**
	 * Types 2, 3 and 5 count as intraday; 5 is also the trim policy's intraday mode.
	 */
	static boolean isIntradayType(byte type) {
		return type == 5 || type == 3 || type == 2;
	}

	/**
	 * -1 is what parseCode gives for text that is not a code.
	 */
	static final boolean isUnset(int code) {
		return code == -1;
	}

	static void logWarning(String sub, String msg) {
		Log2.logWithTag("MDF-" + sub, null, msg);
	}

	public static void logDebug(String sub, String msg, String category) {
		Log2.logWithLevel("MDF-" + sub, msg, category, Log2.Level2.DEBUG);
	}

	/**
	 * A call made while the counter holds 127 resets it to 1 first, so callers see 1 to 126 in
	 * turn and the byte never reaches its overflow.
	 */
	public final static synchronized byte nextSequence() {
		if (sequence > 126) {
			sequence = 1;
		}
		return sequence++;
	}

	final static Calendar addMonths(Calendar c, int m) {
		// The clone leaves the caller's calendar unchanged.
		Calendar nc = (Calendar) c.clone();
		nc.add(Calendar.MONTH, m);
		return nc;
	}

	static void copyFields(SecurityTypeBase source, SecurityTypeBase target) {
		target.setActive(source.isActive());
		target.setStock(source.isStock());
		target.setWarrant(source.isWarrant());
		target.setCbbc(source.isCbbc());
		target.setIndex(source.isIndex());
		target.setFutures(source.isFutures());
		target.setHongKong(source.isHongKong());
		target.setChinaMarket(source.isChinaMarket());
		target.setShanghai(source.isShanghai());
		target.setReady(source.isReady());
	}

	/**
	 * Subtracts the market base just below the key and left-pads the digits with zeros, so
	 * 600000123 gives 000123.US. Keys of 100000000 or less are HK with five digits, so 5 gives
	 * 00005.HK. Comparisons are strict, so a key exactly at a base falls to the next lower market.
	 */
	public static final CharSequence toCode(int key) {
		int len = 6;
		String m = null;
		if (key > 800000000) {
			key -= 800000000;
			m = "SP";
		} else if (key > 700000000) {
			key -= 700000000;
			m = "FX";
		} else if (key > 600000000) {
			key -= 600000000;
			m = "US";
		} else if (key > 500000000) {
			key -= 500000000;
			m = "CA";
		} else if (key > 400000000) {
			key -= 400000000;
			m = "TW";
		} else if (key > 200000000) {
			key -= 200000000;
			m = "SH";
		} else if (key > 100000000) {
			key -= 100000000;
			m = "SZ";
		} else {
			m = "HK";
			len = 5;
		}
		StringBuilder sb = new StringBuilder(8);
		String k = String.valueOf(key);
		int zf = len - k.length();
		for (int i = 0; i < zf; i++) {
			sb.append('0');
		}
		return sb.append(k).append('.').append(m).toString();
	}

	/**
	 * Returns -1 for null, empty or text of three characters or fewer. A dot third from the end
	 * takes a two-letter suffix; otherwise the first dot splits the code. 000123.US gives
	 * 600000123. An unmatched suffix such as HK returns the bare number with no base, and text
	 * with no dot logs a warning and returns -1.
	 */
	public static final int parseCode(CharSequence key) {
		int res = -1;
		if (key == null || ParseUtils.isEmptyString(key.toString())) {
			return res;
		}
		String suf = null, code = null;
		int len = key.length();
		if (len <= 3) {
			return res;
		}
		if (key.charAt(len - 3) != '.') {
			for (int i = 0; i < len; i++) {
				if (key.charAt(i) == '.') {
					suf = key.subSequence(i + 1, len).toString();
					code = key.subSequence(0, i).toString();
					break;
				}
			}
		} else {
			suf = key.subSequence(len - 2, len).toString();
			code = key.subSequence(0, len - 3).toString();
		}
		if (suf != null) {
			res = ParseUtils.parseIntOrDefault(code, -1);
			int mi;
			if (suf.equalsIgnoreCase("SZ")) {
				mi = 100000000;
			} else if (suf.equalsIgnoreCase("SH")) {
				mi = 200000000;
			} else if (suf.equalsIgnoreCase("TW")) {
				mi = 400000000;
			} else if (suf.equalsIgnoreCase("CA")) {
				mi = 500000000;
			} else if (suf.equalsIgnoreCase("US")) {
				mi = 600000000;
			} else if (suf.equalsIgnoreCase("SP")) {
				mi = 800000000;
			} else if (suf.equalsIgnoreCase("FX")) {
				mi = 700000000;
			} else {
				return res;
			}
			if (res != -1) {
				res += mi;
			}
		} else {
			logWarning("Utilities", "Missing marketID : " + key);
		}
		return res;
	}

	/**
	 * A null or empty array gives an empty result, and entries that fail to parse become -1.
	 */
	static final int[] parseCodes(String[] codes) {
		if (codes == null || codes.length == 0) {
			return new int[0];
		}
		int[] res = new int[codes.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = parseCode(codes[i]);
		}
		return res;
	}

	// market id by code range
	static final byte marketIdOf(int code) {
		// Checks from the highest range down; codes under 100000000 split into 10 from 250000, 9
		// from 200000 to 249999, and 2 below that.
		if (code >= 800000000)
			return 8;
		if (code >= 700000000)
			return 7;
		if (code >= 600000000)
			return 6;
		if (code >= 500000000)
			return 5;
		if (code >= 400000000)
			return 4;
		if (code >= 200000000)
			return 1;
		if (code >= 100000000)
			return 0;
		if (code >= 250000) {
			return 10;
		}
		if (code >= 200000)
			return 9;
		return 2;
	}

}
