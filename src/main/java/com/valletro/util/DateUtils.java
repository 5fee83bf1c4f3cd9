/*
 * Converts between Calendar or Date and packed decimal ints such as yyyyMMdd, yyyyMM, MMdd and
 * MMddHHmm. It splits and joins fields with division and modulo by powers of ten. Months are
 * 1-based in the packed ints but 0-based in Calendar and Date, so every conversion shifts the
 * month by one. The Date getters read fields in the default time zone.
 */
package com.valletro.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utils class to help converting Calendar object to common format, as well as doing lightweight
 * reverse conversion 
 * 
 */
public class DateUtils {
	protected static final int getDayOfMonth(Calendar c) {
		return c.get(Calendar.DAY_OF_MONTH);
	}

	protected static final int getMonth(Calendar c) {
		// Calendar.MONTH runs 0 to 11, so adding one gives 1 to 12.
		return c.get(Calendar.MONTH) + 1;
	}

	protected static final int getYear(Calendar c) {
		return c.get(Calendar.YEAR);
	}
	
	protected static final int getHour(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY);
	}
	protected static final int getMinute(Calendar c) {
		return c.get(Calendar.MINUTE);
	}
	
	protected static final int getDayOfMonth(Date d) {
		return d.getDate();
	}

	protected static final int getMonth(Date d) {
		return d.getMonth() + 1;
	}

	protected static final int getYear(Date d) {
		// Date.getYear counts from 1900.
		return d.getYear() + 1900;
	}
	
	public static final int truncateToMonth(final int yyyyMMdd) {
		// Drops the last two digits: 20011231 becomes 200112.
		return yyyyMMdd / 100;
	}

	public static final int getMonthDay(final int yyyyMMdd) {
		// Keeps the last four digits, so 20011231 becomes 1231.
		return yyyyMMdd % 10000;
	}

	public static final int truncateToMinute(final int yyyyMMddHHmmss) {
		return yyyyMMddHHmmss / 100;
	}
	/**
	 * Drops the last two digits of the input, so 12311830 gives 123118.
	 */
	public static final int truncateToDay(final int MMddHHmm) {
		return MMddHHmm / 100;
	}

	/*
	 * Create calendar from a MMddHHmm
	 */
	public static final Calendar fromCompactDateTime(int src) {
		// Example: 12311830 gives m 12, d 31, h 18 and mi 30. The year comes from the current
		// time, and milliseconds keep their current value because Calendar.getInstance is not
		// cleared.
		int m = src / 1000000;
		int remainder = src % 1000000;
		int d = remainder / 10000;
		remainder = remainder % 10000;
		int h = remainder / 100;
		int mi = remainder % 100 / 1;
		int s = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MONTH, m - 1);
		calendar.set(Calendar.DAY_OF_MONTH, d);
		calendar.set(Calendar.HOUR_OF_DAY, h);
		calendar.set(Calendar.MINUTE, mi);
		calendar.set(Calendar.SECOND, s);
		return calendar;
	}

	/*
	 * Convert Date into MMdd
	 */
	public static final int toMonthDayInt(Date d) {
		return getMonth(d) * 100 + getDayOfMonth(d);
	}

	/*
	 * Convert Calendar into MMddHHmm
	 */
	public static final int toCompactDateTime(Calendar calendar) {
		// The largest value, 12312359, fits easily in an int. The year is not included.
		return getMonth(calendar) * 1000000 + getDayOfMonth(calendar) * 10000 + getHour(calendar) * 100
			+ getMinute(calendar);
	}

	/*
	 * Simple conversion from Calendar to YYYYMM
	 */
	public static final int toYearMonthInt(Calendar c) {
		return getYear(c) * 100 + getMonth(c);
	}

	/*
	 * Simple conversion from Calendar to YYYYMMdd
	 */
	public static final int toDateInt(Calendar c) {
		return getYear(c) * 10000 + getMonth(c) * 100 + getDayOfMonth(c);
	}

	public static final int toDateIntFromDate(Date d) {
		return getYear(d) * 10000 + toMonthDayInt(d);
	}

	public static final Calendar parseDate(int intDate) {
		return parseDateInZone(intDate, null);
	}

	public static final Calendar parseDateInZone(int intDate, TimeZone zone) {
		zone = zone == null ? TimeZone.getDefault() : zone;
		// Example: 20010203 splits into y 2001, m 2, d 3. The earlier clear() zeroes the time
		// fields, so the result is midnight in the zone. The calendar is lenient by default, so
		// out-of-range days roll over; day 32 of January becomes February 1.
		int y = intDate / 10000;
		int remainder = intDate % 10000;
		int m = remainder / 100;
		int d = remainder % 100;

		Calendar date = Calendar.getInstance(zone);
		date.clear();
		date.set(Calendar.YEAR, y);
		
		/* Important: the month needs to be offset first when supply to the underlying Calendar object */
		date.set(Calendar.MONTH, m - 1);
		date.set(Calendar.DATE, d);
		
		//Forces the calendar fields to be computed
		date.getTimeInMillis();
		return date;
	}

	public static final Date toDate(int intDate) {
		return parseDate(intDate).getTime();
	}

	public static final Calendar parseYearMonth(int intYearMonth, TimeZone zone) {
		zone = zone == null ? TimeZone.getDefault() : zone;
		// Example: 200112 gives year 2001 and month 12. The day is not set, so after clear() it is
		// the 1st.
		int y = intYearMonth / 100;
		int remainder = intYearMonth % 100;
		int m = remainder / 1;
		int d = remainder % 1;

		Calendar date = Calendar.getInstance(zone);
		date.clear();
		date.set(Calendar.YEAR, y);
		date.set(Calendar.MONTH, m - 1);
		date.getTimeInMillis();
		return date;
	}
	
	/**
	 * Compares day, month and year separately. Each calendar is read in its own time zone, so the
	 * same instant can count as different days.
	 */
	public static final boolean isSameDay(Calendar c1, Calendar c2) {
		return getDayOfMonth(c1) == getDayOfMonth(c2) && getMonth(c1) == getMonth(c2)
			&& getYear(c1) == getYear(c2);
	}

	/**
	 * The Date side is read in the default time zone, while the Calendar side uses its own zone.
	 */
	public static final boolean isSameDay(Date d, Calendar c) {
		return getDayOfMonth(d) == getDayOfMonth(c) && getMonth(d) == getMonth(c) && getYear(d) == getYear(c);
	}

	public static final boolean isSameDay(Date d1, Date d2) {
		return getDayOfMonth(d1) == getDayOfMonth(d2) && getMonth(d1) == getMonth(d2)
			&& getYear(d1) == getYear(d2);
	}
}
