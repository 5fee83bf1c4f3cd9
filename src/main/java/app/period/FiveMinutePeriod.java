package app.period;

@SuppressWarnings("serial")
public class FiveMinutePeriod extends GroupedPeriod
{
	public FiveMinutePeriod() {
		super(1);
	}

	public int computeKey(int year, int month, int day, int transactionTime,
			boolean noNext, boolean noPrevious)
	{
		// Groups of five minutes: 1..5 give 0, and the group ending on the hour gives 11. Zero also
		// maps to 11.
		return year * 1000000 + month * 10000 + (transactionTime != 0 ? (transactionTime - 1) / 5 : 11);
	}
}
