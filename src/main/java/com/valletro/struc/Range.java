package com.valletro.struc;

/**
 * A tuple that containing the start and the end of a searchable range.
 *
 */
public class Range<T> implements Cloneable {
private Comparable<T> lower;

private Comparable<T> upper;

/**
 * Used only as the fallback when super.clone() fails.
 */
private Range() {
}

@SuppressWarnings("unchecked")
public T getLower() {
	return (T) lower;
}

@SuppressWarnings("unchecked")
public T getUpper() {
	return (T) upper;
}

@SuppressWarnings("unchecked")
@Override
public Object clone() {
	Range<T> clone;
	try {
		clone = (Range<T>) super.clone();
	} catch (CloneNotSupportedException e) {
		// This should not happen
		clone = new Range<T>();
	}
	// The bounds are shared with the copy, not duplicated. These assignments also fill the
	// fallback instance.
	clone.lower = lower;
	clone.upper = upper;
	return clone;
}

/**
 * Tests if the range contains the input timestamp.
 * 
 * @param timestamp
 *            to be tested
 * @return {@code true} if the range contains the timestamp
 */
public boolean contains(Comparable<T> timestamp) {
	// Both bounds are inclusive, and a null bound throws NullPointerException.
	return lower.compareTo((T) timestamp) <= 0 && upper.compareTo((T) timestamp) >= 0;
}

public boolean equals(Object obj) {
	if (obj instanceof Range) {
		@SuppressWarnings("unchecked")
		Range<T> r = (Range<T>) obj;
		// Matches any Range whatever its type argument. A null bound on obj throws
		// NullPointerException.
		return r.lower.equals(lower) && r.upper.equals(upper);
	}
	return false;
}

public int hashCode() {
	return 31 * (lower == null ? 0 : lower.hashCode()) + (upper == null ? 0 : upper.hashCode());
}

public String toString() {
	return new StringBuilder(40).append('[').append(lower).append(',').append(upper).append(']').toString();
}

public Range(Comparable<T> lower, Comparable<T> upper) {
	super();
	this.lower = lower;
	this.upper = upper;
}
}
