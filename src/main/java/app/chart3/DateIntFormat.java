/*
 * Converts between a date packed as a yyyymmdd integer and its text form, so a date can be stored
 * as a plain number and shown through the NumberFormat API. The format methods truncate the number
 * to int and write "y/mm/dd". parse reads fixed character positions back into the packed integer.
 */
package app.chart3;

import com.valletro.util.ParseUtils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class DateIntFormat extends NumberFormat {
    public static StringBuffer formatDate(int yyyymmdd, StringBuffer buf) {
        // Example: 12340506 splits into y 1234, m 5 and dd 6, and prints "1234/05/06". Month and
        // day are padded to two digits; the year is not.
        final int y = yyyymmdd / 10000;
        final int mmdd = yyyymmdd % 10000;
        final int m = mmdd / 100;
        final int dd = mmdd % 100;
        
        final StringBuffer out = (buf == null) ? new StringBuffer(10) : buf;
        out.append(y);
        out.append('/');
        out.append((m < 10) ? "0" : "");
        out.append(m);
        out.append('/');
        out.append((dd < 10) ? "0" : "");
        out.append(dd);
        return out;
    }

    static String getDay(String s) {
        return substringOrNull(s, 8, 10);
    }
    
    static String getMonth(String s) {
        return substringOrNull(s, 5, 7);
    }

    static String getYear(String s) {
        return substringOrNull(s, 0, 4);
    }
    
    public static int parseDate(String v) {
        if (ParseUtils.isEmptyString(v)) {
           return -1;
        }

        // Reads positions 0-3, 5-6 and 8-9 and ignores whatever characters sit between them. Input
        // shorter than ten characters throws StringIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        final int d = Integer.parseInt(getDay(v));
        final int m = Integer.parseInt(getMonth(v));
        final int y = Integer.parseInt(getYear(v));

        return d + m * 100 + y * 10000; 
    }

    private static String substringOrNull(String v, int a, int b) {
        return (v == null) ? null : v.substring(a, b);
    }

    public DateIntFormat() {
    }

    @Override
    public StringBuffer format(double v, StringBuffer buf, FieldPosition fieldPosition) {
        return formatDate((int) v, buf);
    }
    
    @Override
    public Number parse(String decoded, ParsePosition pos) {
        int result = parseDate(decoded);
        // The whole string is marked as consumed whatever was parsed, and an empty input returns
        // -1.
        pos.setIndex(decoded.length());
        return result;
    }
    
    @Override
    public StringBuffer format(long v, StringBuffer buf, FieldPosition fieldPosition) {
        return formatDate((int) v, buf);
    }
}
