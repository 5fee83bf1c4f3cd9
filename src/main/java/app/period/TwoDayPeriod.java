/*
 * Keys rows by two-minute bucket, (minute-1)/2, from the minute that keyAt passes in; minute 0
 * shares bucket 29 with minute 59.
 */
package app.period;

@SuppressWarnings("serial")
public class TwoDayPeriod extends GroupedPeriod {

	public TwoDayPeriod() {
		super(1);
	}

	public int computeKey(int year, int month, int day, int transactionTime,
			boolean noNext, boolean noPrevious) {
		return year * 1000000 + month * 10000
				+ (transactionTime != 0 ? (transactionTime - 1) / 2 : 29);
	}

}
