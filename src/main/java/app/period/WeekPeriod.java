/*
 * Keys dates by Calendar week of year, shifting month down by one because Calendar months start at
 * 0.
 */
package app.period;

import java.util.Calendar;

@SuppressWarnings("serial")
public class WeekPeriod extends DateGroupedPeriod
{
	public int computeKey(int year, int month, int day)
	{
		this.calendar.set(year, month - 1, day);
		return this.calendar.get(Calendar.WEEK_OF_YEAR);
	}
	
	protected Calendar calendar = Calendar.getInstance();
}
