package data;

/**
 * One cash dividend of an underlying: its ex-date (days since 1970-01-01, as the pricing models
 * count time) and amount per share.
 */
public class Dividend {
    public long exDate;
    public double amount;

    public Dividend(long exDate, double amount) {
        this.exDate = exDate;
        this.amount = amount;
    }
}
