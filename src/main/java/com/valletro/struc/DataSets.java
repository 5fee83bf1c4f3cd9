package com.valletro.struc;

import java.nio.ByteBuffer;

import com.valletro.util.Tagged;

/**
 * Static factories only; every nested class builds or wraps one kind of DataSet.
 */
public final class DataSets {
	
	/**
	 * Throws NullPointerException naming the class; for arrays it names the element type, e.g.
	 * double[].class gives "Unable to wrap null-pointer: double".
	 */
	static void checkNotNull(final Object value, final Class<?> clazz) {
		if (value == null) {
			throw new NullPointerException(String.format("Unable to wrap null-pointer: %s", (clazz.isArray())?clazz.getComponentType().getSimpleName():clazz.getSimpleName()));
		}
	}

	/**
	 * Constructs a composite series.
	 */
	public static final class CompositeFactory {

		/**
		 * A collection with no DataSet.
		 */
		public static final DataSetContainer EMPTY_COLLECTION_SET = createCollection(null);

		static {
			// The EMPTY sets are single shared instances, so any change to one is seen by every
			// caller that uses it.
			EMPTY_COLLECTION_SET.setKey("EMPTY COLLECTION SET");
		}

		public static DataSetContainer createCollection(DataSetContainer.DataSetFactory dataCollectionFactory) {
			return new DataSetCollection(dataCollectionFactory);
		}

		public static DataSetContainer createFromArray(final DataSet<?>[] source, int offset, int limit,
			int capacity, final int stride, final int paddingBox, final double secondaryMax, final double secondaryMin,
			final DataSetContainer.DataSetFactory collectionFactory) {
			// Only source is checked here; the other arguments pass straight through.
			checkNotNull(source, DataSet.class);
			return new DataSetCollection(source, offset, limit, capacity, stride, paddingBox, secondaryMax, secondaryMin,
				collectionFactory);
		}
	}

	/**
	 * A {@link DataSet} factory over {@link ByteBuffer}.
	 */
	public static final class ByteBufferSeriesFactory {

		public static DataSet<ByteBuffer> createByteSeries(int capacity, final int stride, final int paddingBox, final int augmentCounting,
			Tagged<ByteBuffer> tag) {
			// The fixed 1 is passed through for every series made here.
			return new BufferDataSet(capacity, stride, paddingBox, 1, augmentCounting, tag);
		}

		public static DataSet<ByteBuffer> createByteArraySeries(int capacity, final int stride, final int paddingBox, final int augmentCounting,
			Tagged<ByteBuffer> tag) {
			return new ByteArraySeries(capacity, stride, paddingBox, augmentCounting, tag);
		}

		public static DataSet<ByteBuffer> createFloatBufferSeries(int capacity, final int stride, final int paddingBox, final int augmentCounting,
			Tagged<ByteBuffer> tag) {
			return new IntBufferDataSet(capacity, stride, paddingBox, augmentCounting, tag);
		}

		public static DataSet<ByteBuffer> createByteObjectSeries(int capacity, final int stride, final int paddingBox, final int augmentCounting,
			Tagged<ByteBuffer> tag) {
			return new FloatBufferDataSet(capacity, stride, paddingBox, augmentCounting, tag);
		}

		/**
		 * Wraps a given {@link ByteBuffer} into a {@link DataSet}.
		 */
		public static DataSet<ByteBuffer> wrapByteBuffer(final ByteBuffer buffer, int offset, int limit, final int bufferLimit,
			final int stride, final int capacity, final double secondaryMax, final double secondaryMin, Tagged<ByteBuffer> tag) {
			// A null buffer fails here with the class name rather than deeper inside
			// BufferDataSet.
			checkNotNull(buffer, ByteBuffer.class);
			return new BufferDataSet(buffer, offset, limit, bufferLimit, stride, 1, capacity, secondaryMax, secondaryMin, tag);
		}

		/**
		 * Wraps a given {@link ByteBuffer} of float bits into a {@link DataSet}.
		 */
		public static DataSet<ByteBuffer> wrapFloatBuffer(final ByteBuffer buffer, int offset, int limit, final int bufferLimit,
			final int stride, final int capacity, final float secondaryMax, final float secondaryMin, Tagged<ByteBuffer> cursor) {
			checkNotNull(buffer, ByteBuffer.class);			
			return new IntBufferDataSet(buffer, offset, limit, bufferLimit, stride, capacity, secondaryMax, secondaryMin, cursor);
		}
	}

	/**
	 * A {@link DataSet} factory that wraps a {@link Double}.
	 */
	public static final class DoubleSeriesFactory {

		/**
		 * Creates a single element {@link DataSet} from a double.
		 */
		public static DataSet<Double> ofDouble(double d) {
			return new DoubleSeries(d);
		}
	}

	/**
	 * A {@link DataSet} factory over long[] arrays.
	 */
	public static final class LongSeriesFactory {
		
		/**
		 * Size is not checked here; a negative size throws NegativeArraySizeException at
		 * allocation.
		 */
		public static DataSet<long[]> createLong(final int size) {
			return new LongArraySeries(new long[size], 0, 1, 0, Long.MAX_VALUE, Long.MIN_VALUE, null);  
		}

		/**
		 * Wraps the given elements and calculates their max and min.
		 */
		public static DataSet<long[]> wrapLongs(final long[] elements) {
			// A null array fails at elements.length with a plain NullPointerException, before the
			// wrap check runs.
			DataSet<long[]> seq = createLongRange(elements, 0, 1, elements.length, 0, 0);

			seq.calculateMaxAndMin();

			return seq;
		}

		public static DataSet<long[]> createLongRange(final long[] elements, int offset, final int stride, final int capacity, final long secondaryMax,
			final long secondaryMin) {
			return new LongArraySeries(elements, offset, stride, capacity, secondaryMax, secondaryMin, null);
		}
	}

	/**
	 * A {@link DataSet} factory over float[] arrays.
	 */
	public static final class FloatSeriesFactory {

		/**
		 * A Series whose backing array is empty.
		 */
		public static final DataSet<float[]> EMPTY_FLOAT_SET = createFloat(0);
		static {
			EMPTY_FLOAT_SET.setKey("EMPTY FLOAT SET");
		}

		/**
		 * Allocates a float[] of size and makes a Series out of it.
		 */
		public static DataSet<float[]> createFloat(final int size) {
			// Negative sizes are rejected before allocation; 0 is allowed and is used for
			// EMPTY_FLOAT_SET.
			if (size < 0) {
				throw new IllegalArgumentException("Illegal size: " + size + " < 0");
			}
			return new FloatArraySeries(new float[size], 0, 1, size, Float.MIN_VALUE, Float.MAX_VALUE, null);
		}

		/**
		 * Wraps the given elements and calculates their max and min.
		 */
		public static DataSet<float[]> wrapFloats(final float[] elements) {
			// Stride is 1 and capacity equals the array length. The given 0 bounds are then
			// replaced by calculateMaxAndMin.
			DataSet<float[]> seq = createFloatRange(elements, 0, elements.length, 0, 0);

			seq.calculateMaxAndMin();

			return seq;
		}

		/**
		 * Wraps a given float[] array into a {@link DataSet} with stride of 1.
		 */
		public static DataSet<float[]> createFloatRange(final float[] elements, int offset, final int capacity, float secondaryMax,
			float secondaryMin) {
			return createFloatRangeWith(elements, offset, 1, capacity, secondaryMax, secondaryMin);
		}

		public static DataSet<float[]> createFloatRangeWith(final float[] elements, int offset, final int stride, final int capacity, float secondaryMax,
			float secondaryMin) {
			checkNotNull(elements, float[].class);
			return new FloatArraySeries(elements, offset, stride, capacity, secondaryMax, secondaryMin, null);
		}
	}

	/**
	 * A {@link DataSet} factory over int[] arrays.
	 */
	public static final class IntSeriesFactory {

		/**
		 * A series that has no integer element.
		 */
		public static final DataSet<int[]> EMPTY_INT_SET = createInt(0);

		static {
			EMPTY_INT_SET.setKey("EMPTY INT SET");
		}

		/**
		 * Creates a new array of ints and wraps the array into a series.
		 */
		public static DataSet<int[]> createInt(final int size) {
			// Negative sizes are rejected before allocation; 0 is allowed and is used for
			// EMPTY_INT_SET.
			if (size < 0) {
				throw new IllegalArgumentException("Illegal size: " + size + " < 0");
			}
			return new IntDataSet(new int[size], 0, 1, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, null);
		}

		/**
		 * Wraps the given array and calculates its max and min.
		 */
		public static DataSet<int[]> wrapInts(final int[] elements) {
			// Stride is 1 and capacity equals the array length. calculateMaxAndMin then sets max
			// and min from the elements.
			DataSet<int[]> seq = createIntRange(elements, 0, elements.length, 0, 0);

			seq.calculateMaxAndMin();

			return seq;
		}

		/**
		 * Wraps the given array into a {@link DataSet} with stride of 1.
		 */
		public static DataSet<int[]> createIntRange(final int[] elements, int offset, final int capacity, final int secondaryMax, final int secondaryMin) {
			return createIntRangeWith(elements, offset, 1, capacity, secondaryMax, secondaryMin);
		}

		public static DataSet<int[]> createIntRangeWith(final int[] elements, int offset, final int stride, final int capacity, final int secondaryMax, final int secondaryMin) {
			checkNotNull(elements, int[].class);
			return new IntDataSet(elements, offset, stride, capacity, secondaryMax, secondaryMin, null);
		}
	}

	/**
	 * A {@link DataSet} factory over double[] arrays.
	 */
	public static final class Factory {

		/**
		 * A series that has no double element.
		 */
		public static final DataSet<double[]> EMPTY_DOUBLE_SET = createDouble(0);

		static {
			EMPTY_DOUBLE_SET.setKey("EMPTY DOUBLE SET");
		}

		/**
		 * Creates a double[] of size and wraps it with a new {@link DataSet}.
		 */
		public static DataSet<double[]> createDouble(final int size) {
			// Negative sizes are rejected before allocation; 0 is allowed and is used for
			// EMPTY_DOUBLE_SET.
			if (size < 0) {
				throw new IllegalArgumentException("Illegal size: " + size + " < 0");
			}

			return new DoubleArraySeries(new double[size], 0, 1, 0, Double.MIN_VALUE, Double.MAX_VALUE, null);
		}

		/**
		 * Creates a {@link DataSet} of a single double element.
		 */
		public static DataSet<double[]> wrapDouble(double element) {
			// Wraps a new one-element array, so later writes to the caller's variable do not reach
			// the set.
			return wrapDoubles(new double[] {
				element
			});
		}

		public static DataSet<double[]> wrapDoubles(final double[] elements) {
			DataSet<double[]> seq = createDoubleRange(elements, 0, 1, elements.length, 0, 0);

			seq.calculateMaxAndMin();

			return seq;
		}

		public static DataSet<double[]> createDoubleRange(final double[] elements, int offset, final int stride, int capacity, double secondaryMax,
			double secondaryMin) {

			checkNotNull(elements, double[].class);

			return new DoubleArraySeries(elements, offset, stride, capacity, secondaryMax, secondaryMin, null);
		}

	}
}
