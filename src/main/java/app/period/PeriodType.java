package app.period;

/**
 * The chart period codes. 0 asks for the transactions; 1 to 49 are time-based (intraday) bars
 * and 50 to 69 date-based ones, a code range per bar length:
 * <pre>
 *  1-3 one minute     4-6 two minutes    7-9 three minutes   10-14 five minutes
 * 15-18 ten minutes  19-20 fifteen       21 thirty minutes   22-23 hourly   24 two hours
 * 50-56 daily        57-61, 65 weekly    62-64, 66 monthly
 * 67 yearly          68 half-yearly      69 quarterly
 * </pre>
 */
public final class PeriodType {

	/** The highest period code in use. */
	public static final int MAX_PERIOD = 69;

	private PeriodType() {
	}

	public static boolean isOneMinute(int period) {
		return period >= 1 && period <= 3;
	}

	public static boolean isTwoMinute(int period) {
		return period >= 4 && period <= 6;
	}

	public static boolean isThreeMinute(int period) {
		return period >= 7 && period <= 9;
	}

	public static boolean isFiveMinute(int period) {
		return period >= 10 && period <= 14;
	}

	public static boolean isTenMinute(int period) {
		return period >= 15 && period <= 18;
	}

	public static boolean isFifteenMinute(int period) {
		return period == 19 || period == 20;
	}

	public static boolean isThirtyMinute(int period) {
		return period == 21;
	}

	public static boolean isHourly(int period) {
		return period == 22 || period == 23;
	}

	public static boolean isDaily(int period) {
		return period >= 50 && period <= 56;
	}

	public static boolean isWeekly(int period) {
		return period >= 57 && period <= 61 || period == 65;
	}

	public static boolean isMonthly(int period) {
		return period >= 62 && period <= 64 || period == 66;
	}

	public static boolean isYearly(int period) {
		return period == 67;
	}

	public static boolean isHalfYearly(int period) {
		return period == 68;
	}

	public static boolean isQuarterly(int period) {
		return period == 69;
	}

	/** Bars of minutes or hours: 1 to 49. */
	public static boolean isTimeBased(int period) {
		return period > 0 && period < 50;
	}

	public static boolean isIntraday(int period) {
		return isTimeBased(period);
	}

	/** Bars of days or longer: 50 and up. */
	public static boolean isDateBased(int period) {
		return period >= 50;
	}

	/**
	 * Whether the code is one of the table's; -1 (no period asked for) and the transactions (0)
	 * are not.
	 */
	public static boolean checkPeriod(int period) {
		return period > 0 && period <= 24 || period >= 50 && period <= MAX_PERIOD;
	}

	/** The period a request names: its code when the table has it, else -1 (none). */
	public static int toPeriod(int period) {
		return checkPeriod(period) ? period : -1;
	}
}
