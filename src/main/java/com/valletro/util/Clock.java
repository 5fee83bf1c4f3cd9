package com.valletro.util;

import java.util.Calendar;
import java.util.TimeZone;

public interface Clock {
	//@formatter:off
	static interface TimeListener {
		public void onTimeChanged(int y, int m, int d, int h,int mi, int s);
	}

	/*
	 * Returns a view / reference to the underlying time of this clock, adjusted for
	 * the given time zone. Does not override existing objects, so that existing
	 * references does not get changed
	 */
	public Clock forTimeZone(TimeZone zone);

	public void setTime(int y, int m, int d, int h, int mi, int s);

	/*
	 * Returns the current time of this clock as a Calendar
	 */
	public Calendar currentCalendar();
}
