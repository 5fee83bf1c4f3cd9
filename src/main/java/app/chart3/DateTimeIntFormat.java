/*
 * Packs a date-time into one int as y·10^8 + month·10^6 + day·10^4 + hour·100 + minute, and
 * formats it back for display through the NumberFormat API. Only month, day, hour and minute are
 * printed. The reduced year held in the top digits therefore never appears in the text.
 */
package app.chart3;

import com.valletro.util.ParseUtils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class DateTimeIntFormat extends NumberFormat {
    public static StringBuffer formatDateTime(int yyyymmddhhmm, StringBuffer buf) {
        // Example: 1205060708 splits into y 12, m 5, d 6, h 7 and minute 8, and prints "05/06
        // 07:08".
        final int y = yyyymmddhhmm / 100000000;
        final int mmddhhmm = yyyymmddhhmm % 100000000;
        final int m = mmddhhmm / 1000000;
        final int ddhhmm = mmddhhmm % 1000000;
        final int d = ddhhmm / 10000;
        final int hhmm = ddhhmm % 10000;
        final int h = hhmm / 100;
        final int minute = hhmm % 100;
        final StringBuffer out = (buf == null) ? new StringBuffer(11) : buf;

        out.append((m < 10) ? "0" : "");
        out.append(m);
        out.append('/');
        out.append((d < 10) ? "0" : "");
        out.append(d);
        out.append(' ');
        out.append((h < 10) ? "0" : "");
        out.append(h);
        out.append(':');
        out.append((minute < 10) ? "0" : "");
        out.append(minute);
        return out;
    }

    public static int parseDateTime(String v) {
        if (ParseUtils.isEmptyString(v)) {
           return -1;
        }

        // Keeps only two year digits, reduced modulo 22 so the result fits in an int, since
        // 22 × 100000000 exceeds Integer.MAX_VALUE.
        final int y = Integer.parseInt(substringOrNull(v, 0, 4)) % 100 % 22;
        // Fields come from positions 5-6, 8-9, 11-12 and 14-15, so the input needs at least 16
        // characters in a "yyyy?mm?dd?hh?mm" layout, with any separators. Example: "1234-05-06
        // 07:08" gives year 34 % 22 = 12 and the value 1205060708.
        final int m = Integer.parseInt(substringOrNull(v, 5, 7));
        final int d = Integer.parseInt(substringOrNull(v, 8, 10));
        final int h = Integer.parseInt(substringOrNull(v, 11, 13));
        final int minute = Integer.parseInt(substringOrNull(v, 14, 16));

        return minute * 1 + h * 100 + d * 10000 + m * 1000000 + y * 100000000; 
    }

    private static String substringOrNull(String v, int a, int b) {
        return (v == null) ? null : v.substring(a, b);
    }
    
    public DateTimeIntFormat() {
    }

    @Override
    public StringBuffer format(double v, StringBuffer buf, FieldPosition fieldPosition) {
        return formatDateTime((int) v, buf);
    }
    
    @Override
    public Number parse(String decoded, ParsePosition pos) {
        int result = parseDateTime(decoded);
        // Marks the whole string as consumed; an empty input yields -1.
        pos.setIndex(decoded.length());
        return result;
    }
    
    @Override
    public StringBuffer format(long v, StringBuffer buf, FieldPosition fieldPosition) {
        return formatDateTime((int) v, buf);
    }
}
