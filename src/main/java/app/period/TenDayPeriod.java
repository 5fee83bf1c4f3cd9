/*
 * Keys rows by ten-minute bucket. keyAt fills these four slots with month, day, hour and minute,
 * so the key is month*1000000 + day*10000 + bucket. A row on 3/14 at 09:25 gives 3140003.
 */
package app.period;

@SuppressWarnings("serial")
public class TenDayPeriod extends GroupedPeriod
{
	public TenDayPeriod() {
		super(1);
	}

	public int computeKey(int year, int month, int day, int transactionTime,
			boolean noNext, boolean noPrevious)
	{
		return year * 1000000
				+ month * 10000
				+ (transactionTime > 0 && transactionTime <= 10 ? 1 :
				   transactionTime >=11 && transactionTime <= 20 ? 2 :
				   transactionTime >=21 && transactionTime <= 30 ? 3 :
				   transactionTime >=31 && transactionTime <= 40 ? 4 :
				   transactionTime >=41 && transactionTime <= 50 ? 5 :
				   transactionTime >=51 && transactionTime <= 60 || 
				   transactionTime == 0? 6 :
					0);
	}

}
