package app.period;

@SuppressWarnings("serial")
public class HalfYearPeriod extends DateGroupedPeriod
{
	public int computeKey(int year, int month, int day)
	{
		// Months outside 1..12 are logged and get key -1, grouping them apart from both halves.
		if (month >= 1 && month <= 6)
		{
			return 0;
		}
		else if (month >= 7 && month <= 12)
		{
			return 1;
		}
		else
		{
			System.err.printf("[HalfYearly] Encouter invalid time: YYYY: %d, MM: %d, DD: %d\n", year, month, day);
			return -1;
		}
	}
}
