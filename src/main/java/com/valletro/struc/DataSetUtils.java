package com.valletro.struc;

/**
 * Layout arithmetic and reporting shared by the DataSet implementations.
 * <p>
 * A set's layout is a leading offset, a padding (units one element group spans), a padding group
 * size (elements per group) and a padding unit (physical units per element).
 */
final class DataSetUtils {

	private DataSetUtils() {
	}

	/**
	 * Picks the mapper for a layout given as {leading offset, padding, group size, unit}, all in
	 * units. Where padding and group size are equal the elements lie back to back, so both are
	 * rewritten to one unit and the padded mapper steps one unit per element.
	 */
	static IndexMapper createIndexMapper(int[] layout) {
		if (layout[1] == layout[2]) {
			layout[1] = layout[3];
			layout[2] = layout[3];
			return IndexMapper.PADDED_MAPPER;
		}
		if (layout[2] == layout[3])
			return IndexMapper.PADDED_MAPPER;
		return IndexMapper.GROUPED_MAPPER;
	}

	/**
	 * Wraps the mapper of a sorted view: with byDatum every index is looked up in the sorted
	 * index set, otherwise only the padding group is.
	 */
	static IndexMapper createSortedMapper(DataSet<?> ds, DataSet<?> sortedIndex, IndexMapper delegate, boolean byDatum) {
		return byDatum ? new IndexMapper.DatumLookupMapper(delegate, ds, sortedIndex)
				: new IndexMapper.OffsetLookupMapper(delegate, ds, sortedIndex);
	}

	/** Units of storage that capacity elements of the layout take. */
	static int toPaddingGroupIndex(int capacity, int padding, int groupSize, int unit) {
		return (int) Math.ceil(capacity * ((double) padding / groupSize)) * unit;
	}

	/** Elements of a view (padding, groupSize) per element of its source (srcPadding, srcGroupSize). */
	static double computeScale(int padding, int groupSize, int srcPadding, int srcGroupSize) {
		return ((double) padding / groupSize) / ((double) srcPadding / srcGroupSize);
	}

	static double computeScale(DataSet<?> view, DataSet<?> source) {
		return computeScale(view.getPadding(), view.getPaddingGroupSize(), source.getPadding(),
				source.getPaddingGroupSize());
	}

	/** A source index as an index of a view starting at leadingOffset with the given scale. */
	static int scaleIndex(int index, int leadingOffset, double scale) {
		return (int) (index / scale) - (int) (leadingOffset / scale);
	}

	/** Elements of the layout that length source elements past the leading offset hold. */
	static int computeCapacity(int leadingOffset, int length, int padding, int groupSize, int unit) {
		return (int) (Math.max(0, length - leadingOffset) / ((double) padding / groupSize) / unit);
	}

	static int totalLength(DataSet<?>[] dataSets) {
		int n = 0;
		if (dataSets != null)
			for (DataSet<?> ds : dataSets)
				if (ds != null)
					n += ds.getLength();
		return n;
	}

	static int totalCapacity(DataSet<?>[] dataSets) {
		int n = 0;
		if (dataSets != null)
			for (DataSet<?> ds : dataSets)
				if (ds != null)
					n += ds.getCapacity();
		return n;
	}

	static void reportError(DataSet<?> ds, String message) {
		log(key(ds) + " " + message, 2);
	}

	static void reportWarning(DataSet<?> ds, String message) {
		log(key(ds) + " " + message, 1);
	}

	static void logError(DataSet<?> ds, String message) {
		reportError(ds, message);
	}

	static void logWarning(DataSet<?> ds, String message) {
		reportWarning(ds, message);
	}

	static void logUnsupported(DataSet<?> ds, String message) {
		log(key(ds) + " unsupported: " + message, 1);
	}

	static void logTagged(String tag, String message, int level) {
		log("[" + tag + "] " + message, level);
	}

	/** Level 0 is debug and is not printed; 1 warning, 2 error. */
	static void log(String message, int level) {
		if (level > 0)
			AbstractDataSet.log(message);
	}

	static void unsupported(String operation) {
		throw new UnsupportedOperationException(operation);
	}

	static void notSupported(String operation) {
		unsupported(operation);
	}

	static void notImplemented(DataSet<?> ds, String operation) {
		throw new UnsupportedOperationException(key(ds) + " " + operation);
	}

	private static String key(DataSet<?> ds) {
		if (ds instanceof AbstractDataSet)
			return ((AbstractDataSet<?>) ds).getDebugKey();
		return String.valueOf(ds == null ? null : ds.getKey());
	}
}
