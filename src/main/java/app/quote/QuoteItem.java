/*
 * Holds a quote ready for display. Every text field starts as "-", and refresh fills them by
 * formatting numeric values held in QuoteBase with the Util helpers, using a Context for localized
 * money. Formatting happens only while valid is false, and refresh never sets valid itself, so
 * each call reformats until something else sets it. refresh leaves visible and trend unchanged.
 */
package app.quote;

import android.content.Context;

import com.valletro.mwinner.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuoteItem extends QuoteBase {

    /**
     * Both formats use the default locale and time zone, so the same timestamp can print
     * differently on different devices.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    public enum Trend { NONE, UP, DOWN }
    public boolean visible = true;
    public Trend trend = Trend.NONE;
    public String last = "-";
    public String high = "-";
    public String low = "-";
    public String volume = "-";
    public String turnover = "-";
    public String change = "-";
    public String previousClose = "-";
    public String ask = "-";
    public String bid = "-";
    public String pe = "-";
    public String dividendYield = "-";
    public String marketStatus = "-";
    public String turnoverRate = "-";
    public String updateTime = "-";
    public String tradeDate = "-";

    public void refresh(Context context) {
        if (!valid) {
            // market must be non-null. HK prices use signed formatting, and every other market
            // uses minimum-digit formatting.
            if (market.equalsIgnoreCase("HK")) {
                last = Util.formatNumberSigned(lastPrice, 1, true, -1);
                high = Util.formatNumberSigned(highPrice, 1, true, -1);
                low = Util.formatNumberSigned(lowPrice, 1, true, -1);
            } else {
                last = Util.formatNumberMinDigits(lastPrice, 1, true, -1);
                high = Util.formatNumberMinDigits(highPrice, 1, true, -1);
                low = Util.formatNumberMinDigits(lowPrice, 1, true, -1);
            }
            volume = Util.formatNumberPlain(volumeValue, true, 3);
            turnover = Util.formatNumberPlain(turnoverValue, true, Util.getPriceDecimalDigits(turnoverValue));
            // A NaN change prints as an empty string rather than the "-" placeholder.
            change = Double.isNaN(changeValue) ? "" : Util.formatMoneyLocalized(changeValue, false, 2, context);
            previousClose = Util.formatMoneyLocalized(previousCloseValue, false, 2, context);
            pe = Util.formatNumberWithRange(peValue, 2, true, 0, 0, "");
            // The percent sign is appended after formatting, so it also follows whatever the
            // formatter returns for an empty value.
            dividendYield = Util.formatNumberWithRange(dividendYieldValue, 2, true, 0, 0, "") + "%";
            // Bid and ask use signed formatting for every market, unlike last, high and low.
            bid = Util.formatNumberSigned(bidValue, 1, true, -1);
            ask = Util.formatNumberSigned(askValue, 1, true, -1);
            // Only a status code of exactly 4.0 puts marketStatusPrefix and a space before the
            // formatted status value.
            marketStatus = (marketStatusCode == 4.0 ? marketStatusPrefix + " " : "") + Util.formatNumberSigned(marketStatusValue, 1, true, -1);
            turnoverRate = Util.formatNumberPlain(turnoverRateValue, true, 2) + "%";
            // Millisecond values are read as epoch time, so 0 prints the epoch instant in the
            // device's time zone.
            updateTime = DATE_TIME_FORMAT.format(new Date(updateTimeMillis));
            tradeDate = DATE_FORMAT.format(new Date(tradeDateMillis));
        }
    }
}
