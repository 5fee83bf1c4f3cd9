package app.transform;

import com.valletro.struc.DataSet;

/**
 * How one field of the records of a period makes the field of the period's record: its first or
 * last value, the sum, average, highest or lowest of its values, or none (the field is left at 0).
 */
public enum FieldAggregator {
	LAST, SUM, AVG, MAX, MIN, FIRST, NONE;

	/**
	 * Aggregates datum {@code field} of the records {@code from} (inclusive) to {@code to}
	 * (exclusive) of a series whose records are {@code recordSize} datums long.
	 */
	public double aggregate(DataSet<?> series, int field, int recordSize, int from, int to) {
		switch (this) {
			case FIRST:
				return valueAt(series, from * recordSize + field, field);
			case LAST:
				return valueAt(series, (to - 1) * recordSize + field, field);
			case NONE:
				return 0;
			default:
				break;
		}
		double result = this == MAX ? -Double.MAX_VALUE : this == MIN ? Double.MAX_VALUE : 0;
		for (int i = from; i < to; i++) {
			double value = valueAt(series, i * recordSize + field, field);
			if (this == MAX) {
				result = Math.max(result, value);
			} else if (this == MIN) {
				result = Math.min(result, value);
			} else {
				result += value;
			}
		}
		return this == AVG ? result / (to - from) : result;
	}

	/** A datum read as the type of its field (1 int, 2 float, 3 double, 0 byte, 4 short). */
	static double valueAt(DataSet<?> series, int index, int field) {
		switch (series.getPaddingGroupDataType(field)) {
			case 0:
				return series.getDatum2B(index);
			case 1:
				return series.getDatum2I(index);
			case 3:
				return series.getDatum2D(index);
			case 4:
				return series.getDatum2S(index);
			default:
				return series.getDatum2F(index);
		}
	}
}
