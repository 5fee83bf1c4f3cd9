package data;

import java.util.Vector;

/**
 * The announced dividends of an underlying, which the pricing models take off the spot price.
 */
public class DividendSchedule {
    private final Vector<Dividend> dividends = new Vector<>();

    public Vector<Dividend> getDividends() {
        return dividends;
    }
}
