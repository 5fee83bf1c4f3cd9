package app.period;

@SuppressWarnings("serial")
public class FifteenMinutePeriod extends GroupedPeriod
{
	public FifteenMinutePeriod() {
		super(1);
	}

	public int computeKey(int year, int month, int day, int transactionTime,
			boolean noNext, boolean noPrevious)
	{
		// Groups of fifteen minutes: 1..15 give 0, and the group ending on the hour gives 3. Zero also
		// maps to 3.
		return year * 1000000 + month * 10000 + (transactionTime != 0 ? (transactionTime - 1) / 15 : 3);
	}
}
