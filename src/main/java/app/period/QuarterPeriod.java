/*
 * Keys dates by quarter, 0 to 3, taken from the month.
 */
package app.period;

@SuppressWarnings("serial")
public class QuarterPeriod extends DateGroupedPeriod
{
	public int computeKey(int year, int month, int day)
	{
		if (month >= 1 && month <= 3)
		{
			return 0;
		}
		else if (month >= 4 && month <= 6)
		{
			return 1;
		}
		else if (month >= 7 && month <= 9)
		{
			return 2;
		}
		else if (month >= 10 && month <= 12)
		{
			return 3;
		}
		else
		{
			// Months outside 1 to 12 are logged and get key -1, which differs from every quarter
			// key and so starts a new period.
			System.err.printf("[Seasonly] Encouter invalid time: YYYY: %d, MM: %d, DD: %d\n", year, month, day);
			return -1;
		}
	}
}
