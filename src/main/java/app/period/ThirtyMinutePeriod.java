package app.period;

@SuppressWarnings("serial")
public class ThirtyMinutePeriod extends GroupedPeriod
{
	public ThirtyMinutePeriod() {
		super(1);
	}

	public int computeKey(int year, int month, int day, int transactionTime,
			boolean noNext, boolean noPrevious)
	{
		// Groups of thirty minutes: 1..30 give 0, and the group ending on the hour gives 1. Zero also
		// maps to 1.
		return year * 1000000 + month * 10000 + (transactionTime != 0 ? (transactionTime - 1) / 30 : 1);
	}
}
