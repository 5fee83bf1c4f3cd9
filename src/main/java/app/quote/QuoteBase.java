package app.quote;

import java.io.Serializable;

/**
 * The raw side of a quote row: the stock's code, name and market, and the numbers the quote
 * service gives for it. QuoteItem formats the numbers into its display strings. Serializable:
 * screens hand lists of quotes to each other in a Bundle.
 */
public class QuoteBase implements Serializable {

    /** The stock code as the watch lists store it, e.g. "00700", "600000", "AAPL". */
    public String code;
    public String name;
    /** "HK", "SH", "SZ" or "US". */
    public String market;

    /** Set once the display strings follow the numbers; QuoteItem.refresh formats while it is false. */
    public boolean valid;

    public double lastPrice = Double.NaN;
    public double highPrice = Double.NaN;
    public double lowPrice = Double.NaN;
    public double volumeValue = Double.NaN;
    public double turnoverValue = Double.NaN;
    public double changeValue = Double.NaN;
    public double changePercent = Double.NaN;
    public double previousCloseValue = Double.NaN;
    public double peValue = Double.NaN;
    public double dividendYieldValue = Double.NaN;
    public double bidValue = Double.NaN;
    public double askValue = Double.NaN;
    public double turnoverRateValue = Double.NaN;
    public double marketStatusCode;
    public String marketStatusPrefix = "";
    public double marketStatusValue = Double.NaN;
    public long updateTimeMillis;
    public long tradeDateMillis;

    /** Shown on the stock card as they come from the quote service. */
    public String open;
    public String currency;
    public String nav;
    public String lotSize;
    public String priceTitle = "";
    /** Whether the stock card shows its news badge. */
    public boolean showBadge;
    /** Whether the price is at its 52-week high. */
    public boolean is52High;

    /** The quote service's other figures for the stock (StockParser.buildQuotes). */
    public double column3 = Double.NaN;
    public double dividendPerShare = Double.NaN;
    public double earningsPerShare = Double.NaN;
    /** The price a change is measured from when the quote has no reference price. */
    public double fallbackReferencePrice = Double.NaN;
    public String column7;
    public double column15 = Double.NaN;
    public double column17 = Double.NaN;
    public double referencePrice = Double.NaN;
    public double referencePercent = Double.NaN;
    public double referenceChangePercent = Double.NaN;
    public long referenceTime;
    public int column21;
    public int column22;
    public int column23;
    public int column25;
    public boolean flagged;
    /** Added to the list since it was last seen. */
    public boolean isNew;
    /** Days of the high (positive) or low (negative) the price broke: 7, 14, 30, 90 or 365. */
    public int breakDays;
    /** Number of news items about the stock. */
    public int newsCount;
    /** View visibility of the row's divider and zoomed last price (View.INVISIBLE shows them). */
    public int highlight;
}
