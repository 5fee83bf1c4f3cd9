package app.period;

/**
 * Chart period codes: 1 to 49 are intraday (1 to 3 one minute ... 22 and 23 hourly), 50 and up
 * date-based (daily, weekly, monthly and longer); 0 asks for the transactions.
 */
public final class PeriodTypes {

    private PeriodTypes() {
    }

    public static boolean isIntraday(int period) {
        return period > 0 && period < 50;
    }

    public static boolean isLongTerm(int period) {
        return period >= 50;
    }
}
