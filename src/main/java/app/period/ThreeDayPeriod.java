/*
 * Keys rows by three-minute bucket, (minute-1)/3, from the minute that keyAt passes in; minute 0
 * joins minutes 58 and 59 in bucket 19.
 */
package app.period;

@SuppressWarnings("serial")
public class ThreeDayPeriod extends GroupedPeriod
{
	public ThreeDayPeriod() {
		super(1);
	}

	public int computeKey(int year, int month, int day, int transactionTime,
			boolean noNext, boolean noPrevious)
	{
		return year * 1000000 + month * 10000 + (transactionTime != 0 ? (transactionTime - 1) / 3 : 19);
	}
}
