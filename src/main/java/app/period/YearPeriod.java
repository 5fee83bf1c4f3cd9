/*
 * Keys each date by its year, so a period ends when the year changes.
 */
package app.period;

@SuppressWarnings("serial")
public class YearPeriod extends DateGroupedPeriod
{
	public int computeKey(int year, int month, int day)
	{
		return year;
	}
}
