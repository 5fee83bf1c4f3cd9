package app.format;

import java.text.NumberFormat;
import java.util.Locale;

public class ValueFormatter {

    public static String formatNumber(double value, int decimals) {
        return formatFull(value, false, 1, false, decimals, false, 0, 0, "");
    }

    public static String formatDecimal(double value, int intDigits, boolean useGrouping, int decimals) {
        return formatFull(value, false, intDigits, useGrouping, decimals, false, 0, 0, "");
    }

    public static String formatRounded(double value, boolean addPlusSign, int intDigits, boolean useGrouping, int minDecimals, int maxDecimals, boolean isSpeludeActive, double speludeMin, double speludeMax, String speludeText) {
        // Locale.US fixes "." as the decimal separator and "," for grouping, whatever the device
        // locale.
        final NumberFormat format = NumberFormat.getInstance(Locale.US);

        format.setGroupingUsed(useGrouping);
        format.setMinimumIntegerDigits(intDigits);
        format.setMinimumFractionDigits(minDecimals);
        format.setMaximumFractionDigits(maxDecimals);

        // Rounding happens before the range check, so the check sees the shown value: 2.996 at two
        // decimals becomes 3.0. The value stays a double, so its significant digits are kept.
        value = Math.round(value * Math.pow(10, maxDecimals)) / Math.pow(10, maxDecimals);

        // The bounds may come in either order, and both ends are inclusive.
        if (isSpeludeActive && value >= Math.min(speludeMin, speludeMax) && value <= Math.max(speludeMin, speludeMax))
            return speludeText;
        else
            return (addPlusSign ? ((value > 0) ? "+" : "") : "") + format.format(value);
    }

    // A negative decimal count picks the decimals by magnitude; -2 lets trailing zeros drop, -1 keeps them
    public static String formatFull(double value, boolean addPlusSign, int intDigits, boolean useGroupingSeparator, int decimals, boolean isSpeludeActive, double speludeMin, double speludeMax, String speludeText) {
        int maximumDecimals = (decimals < 0) ? digitsFor(value) : decimals;
        // For -1 the minimum equals the magnitude-based maximum, so trailing zeros are padded.
        int minimumDecimals = (decimals == -2) ? 0 : ((decimals == -1) ? maximumDecimals : decimals);

        return formatRounded(value, addPlusSign, intDigits, useGroupingSeparator, minimumDecimals, maximumDecimals, isSpeludeActive, speludeMin, speludeMax, speludeText);
    }

    public static int digitsFor(double value) {
        // This compares the magnitude, so negative values get the same decimals as positive ones.
        double magnitude = Math.abs(value);
        return (magnitude >= 10000) ? 0 : (magnitude >= 1000) ? 1 : (magnitude >= 100) ? 2 : 3;
    }

    public static float dpToPx(android.content.Context context, float dp) {
        // Without a context the input is returned unscaled.
        if (context == null) return dp;
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static float spToPx(android.content.Context context, float sp) {
        if (context == null) return sp;
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // This uses the font-scaled density, so text sizes follow the user's font size setting.
        return android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

}
