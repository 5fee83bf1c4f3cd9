/*
 * Joins and pads object arrays through a shared instance. Both append and prepend delegate to
 * concatArrays and differ only in which array is placed first in the result.
 */
package com.valletro.util;

import java.util.Arrays;

public class ArrayUtils {
	private static ArrayUtils instance = new ArrayUtils();

	public static ArrayUtils getInstance() {
		return instance;
	}

	/**
	 * If src or additional is null, the other array is returned as is, with no copy made. With
	 * first true, additional leads: prepend([a, b], c) copies [c] into a length-3 array and then
	 * writes src at offset 1, giving [c, a, b].
	 */
	private <A> A[] concatArrays(final Class<A[]> cls, final boolean first, final A[] src, final A... additional) {
		if (src == null) {
			return additional;
		} else if (additional == null) {
			return src;
		}

		int nextLen = src.length + additional.length;
		final Object rs;
		// With no explicit cls, the runtime type of the array that is copied first decides the
		// element type of the result.
		Class<A[]> resultType = cls == null ? (first ? (Class<A[]>) additional.getClass() : (Class<A[]>) src.getClass()) : cls;
		if (first) {
			rs =  Arrays.copyOf(additional, nextLen, resultType);
			System.arraycopy(src, 0, rs, additional.length, src.length);
		} else {
			rs = Arrays.copyOf(src, nextLen, resultType);
			System.arraycopy(additional, 0, rs, src.length, additional.length);
		}
		return (A[])rs;
	}

	/**
	 * Returns the same array when it is already long enough. Otherwise it returns a copy padded
	 * with nulls, so [a, b] grown to 4 becomes [a, b, null, null]. A null array fails at
	 * array.length.
	 */
	public <A> A[] ensureLength(final A[] array, final int length) {
		if (array.length < length) {
			return (A[]) Arrays.copyOf(array, length);
		} else {
			return array;
		}
	}

	/*
	 * The type of the resulting array can be supplied explicitly; when null, the type of
	 * the given array is used
	 */
	public <A> A[] append(Class<A[]> outCls, final A[] array, final A... extraElems) {
		return concatArrays(outCls, false, array, extraElems);
	}

	public <A> A[] prepend(final A[] array, final A... extraElems) {
		return concatArrays(null, true, array, extraElems);
	}

	protected ArrayUtils() {
		super();
	}
}
