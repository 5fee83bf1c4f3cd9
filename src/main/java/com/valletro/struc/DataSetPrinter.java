package com.valletro.struc;

/**
 * Writes a DataSet's key, bounds and values as text.
 */
final class DataSetPrinter {

	private DataSetPrinter() {
	}

	/** Values from view index from up to the length, each as its data type reads. */
	static void print(DataSet<?> ds, int from, StringBuilder out) {
		out.append(ds.getKey()).append(" [offset=").append(ds.getOffset()).append(", limit=").append(ds.getLimit())
				.append(", capacity=").append(ds.getCapacity()).append("] {");
		final int len = ds.getLength();
		for (int i = from; i < len; i++) {
			if (i > from)
				out.append(", ");
			out.append(ds.getDatum(i));
		}
		out.append('}');
	}
}
