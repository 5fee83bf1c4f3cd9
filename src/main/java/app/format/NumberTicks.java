/*
 * Builds axis tick values and compact number labels. The fill methods clear a caller's list and
 * fill it with evenly spaced values: straight from min to max, from a start value by a fixed step,
 * or snapped to a rounded step that computeNiceRange works out. Each value passes through a
 * format-and-parse round trip on the shared generalFormat, which keeps at most five fraction
 * digits. formatCompact and formatFor choose one of the static DecimalFormats by magnitude, adding
 * a K, M or B suffix from 100000 upward.
 */
package app.format;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

public class NumberTicks {
    private static final NumberFormat generalFormat = NumberFormat.getNumberInstance();
    private static final NumberFormat integerFormat = new DecimalFormat("#####");
    private static final NumberFormat oneDecimalFormat = new DecimalFormat("####.0");
    private static final NumberFormat twoDecimalFormat = new DecimalFormat("###.00");
    private static final NumberFormat threeDecimalFormat = new DecimalFormat("#0.000");

    private static double[] computeNiceRange(double min, double max, int tickCount) {
        // Ends within about 1e-7 of each other return a zero step.
        if (Math.abs(min - max) < 0.0000001f) return new double[]{min, min, 0};

        // The ends are swapped so the step is worked out on an ascending range. The result then
        // starts at the larger end with a negative step: min 10, max 0, tickCount 5 gives step 2
        // and {10, 0, -2}, which yields 10, 8, 6, 4, 2, 0.
        boolean inverse = min > max;
        if (inverse) {
            double temp = min;
            min = max;
            max = temp;
        }

        double range = Math.abs(min - max);
        double niceStep = roundToNiceStep(range / tickCount);

        // Ceil and floor pull both ends inward to multiples of the step, so no tick falls outside
        // the range: 0.3 to 9.7 with step 2 becomes 2 to 8.
        min = Math.ceil(min / niceStep) * niceStep;
        max = Math.floor(max / niceStep) * niceStep;

        return inverse ? new double[]{max, min, -1 * niceStep} : new double[]{min, max, niceStep};
    }

    // Uses a fixed step of 30 regardless of the requested count
    private static double[] computeLinearRange(double min, double max, int step) {
        if (Math.abs(min - max) < 0.0000001f) return new double[]{min, min, 0};

        boolean inverse = min > max;
        if (inverse) {
            double temp = min;
            min = max;
            max = temp;
        }
        // The ends are not snapped to multiples of 30, so ticks start exactly at the lower end, or
        // at the upper end when the input was reversed.
        return inverse ? new double[]{max, min, -30.0} : (new double[]{min, max, 30.0});
    }

    public static String formatCompact(double number) {
        // NaN and Integer.MIN_VALUE produce an empty label.
        if (Double.isNaN(number) || number == -2147483648) return "";

        final double absD = Math.abs(number);
        // For example, 1234.5 gives "1234.5", 2500000 gives "2.500M" and 12000000 gives "12.00M".
        if (absD < 100000) return formatFor(absD).format(number);
        else if (absD > 999999999) return twoDecimalFormat.format(number / 1000000000D) + "B";
        else if (absD > 9999999) return twoDecimalFormat.format(number / 1000000D) + "M";
        else if (absD > 999999) return threeDecimalFormat.format(number / 1000000D) + "M";
        else return twoDecimalFormat.format(number / 1000D) + "K";
    }

    public static double[] toDoubleArray(List<Double> list) {
        final double[] result = new double[list.size()];
        for (int i = 0, len = result.length; i < len; i++) result[i] = list.get(i);
        return result;
    }

    public static void fillLinearTicks(double min, double max, int tickCount, List<Double> destination) {
        // The format is shared and static, so each fill method sets the digit limit before using
        // it.
        generalFormat.setMaximumFractionDigits(5);

        if (destination == null) return;
        destination.clear();
        if (min == max) return;
        double step;

        // Dividing by tickCount - 1 puts the first value at min and the last at max: 0 to 10 with
        // 5 ticks gives 0, 2.5, 5, 7.5, 10.
        step = (max - min) / (tickCount - 1);
        for (int i = 0; i < tickCount; i++) {
            double value = i * step + min;
            try {
                // The round trip trims binary noise such as 0.30000000000000004 down to 0.3. On a
                // ParseException the unrounded value is kept.
                value = generalFormat.parse(generalFormat.format(value)).doubleValue();
            } catch (ParseException e) {
            }

            destination.add(value);
        }
    }
    public static float[] toFloatArray(List<Float> list) {
        final float[] result = new float[list.size()];
        for (int i = 0, len = result.length; i < len; i++) result[i] = list.get(i);
        return result;
    }

    public static void fillSteppedTicks(double min, double max, int tickCount, double step, double startFrom, List<Double> destination) {
        generalFormat.setMaximumFractionDigits(5);

        if (destination == null) return;
        destination.clear();
        // The span is divided by the step and truncated, and values start at startFrom rather than
        // min: a span of 10 with step 3 gives startFrom, +3 and +6.
        int count = (int) ((max - min) / step);
        for (int i = 0; i < count; i++) {
            double value = i * step + startFrom;
            try {
                value = generalFormat.parse(generalFormat.format(value)).doubleValue();
            } catch (ParseException e) {
            }

            destination.add(value);
        }
    }

    public static void fillNiceTicks(double min, double max, int tickCount, List<Double> destination) {
        generalFormat.setMaximumFractionDigits(5);

        if (destination == null) return;
        destination.clear();
        double[] range = computeNiceRange(min, max, tickCount);
        // Adding one counts both ends of the snapped range.
        final int count = 1 + (int) ((range[1] - range[0]) / range[2]);
        for (int i = 0; i < count; i++) {
            double value = range[0] + i * range[2];
            try {
                value = generalFormat.parse(generalFormat.format(value)).doubleValue();
            } catch (ParseException e) {
            }
            destination.add(value);
        }
    }

    public static void fillRangeTicks(double min, double max, int tickCount, List<Double> destination) {
        generalFormat.setMaximumFractionDigits(5);

        if (destination == null) return;
        destination.clear();
        double[] range = computeLinearRange(min, max, tickCount);
        // With the fixed step of 30, 0 to 100 gives 0, 30, 60 and 90.
        final int count = 1 + (int) ((range[1] - range[0]) / range[2]);
        for (int i = 0; i < count; i++) {
            double value = range[0] + i * range[2];
            try {
                value = generalFormat.parse(generalFormat.format(value)).doubleValue();
            } catch (ParseException e) {
            }
            destination.add(value);
        }
    }

    public static NumberFormat formatFor(double value) {
        // Fewer decimals are shown as the magnitude grows: 250 gives "250.00" and 5 gives "5.000".
        return value >= 10000 ? integerFormat :
                value >= 1000 ? oneDecimalFormat :
                        value >= 100 ? twoDecimalFormat :
                                threeDecimalFormat;
    }

    /**
     * Rounds the step up to 1, 2, 5 or 10 times a power of ten. For 0.37, exp is -1 and the
     * mantissa 3.7 becomes 5, giving 0.5.
     */
    private static double roundToNiceStep(double d) {
        int exp = (int) Math.floor(Math.log10(d));
        double mantissa = d * Math.pow(10, -exp);
        if (mantissa > 5) mantissa = 10;
        else if (mantissa > 2) mantissa = 5;
        else if (mantissa > 1) mantissa = 2;
        return mantissa * Math.pow(10, exp);
    }

}
