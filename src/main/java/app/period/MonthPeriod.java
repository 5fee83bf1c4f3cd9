/*
 * Keys each date by its month alone, ignoring year and day.
 */
package app.period;

@SuppressWarnings("serial")
public class MonthPeriod extends DateGroupedPeriod
{
	public int computeKey(int year, int month, int day)
	{
			return month;
	}
}
