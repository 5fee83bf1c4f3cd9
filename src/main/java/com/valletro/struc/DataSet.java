/*
 * Declares the contract for a numeric series backed by a store of type E, which the DataSets
 * factories bind to double[], float[], int[], long[], ByteBuffer or Double, and DataSetContainer
 * binds to an array of child sets. Values are read and written through typed accessors returning
 * double, float, int, long, short, byte or CharSequence, within a window described by offset,
 * limit, capacity and padding. Sets can be derived as views or cursors, counted by reference, and
 * chained as observers that relay add, insert, update, offset and limit events.
 */
package com.valletro.struc;

import java.util.Iterator;

import com.valletro.util.Observable;

import app.filter.Filter2;
import resource.Revalidatable;

/**
 * Being both an Observable of DataSetObserver and a DataSetObserver lets one set listen to
 * another; the fire...FromObserved methods take the child set that raised the change.
 */
public interface DataSet<E> extends Cloneable, Observable<DataSetObserver>, DataSetObserver, Revalidatable {

	abstract void clearAllView();

	@Override
	void clearResource();

	/**
	 * Together with incrementRefCount, getRefCount and isEmptyRefCount this forms the shared-use
	 * counter of the set.
	 */
	void decrementRefCount();

	public int getRefCount();

	void incrementRefCount();

	boolean isCleared();

	boolean isClearing();

	boolean isEmptyRefCount();

	public void setDataSynchronizer(final DataSetListener dataSynchronizer);

	@Deprecated
	void markAndClearViewSort();

	@Deprecated
	void resetViewSort();

	int determineSize(int capacity);

	void addAll(DataSet<?> data, boolean forceNoUpdateEvent);

	/**
	 * Typed adds for double, float and int come with and without a sorted flag; the short and byte
	 * forms exist only with the flag, and the CharSequence form takes a slice by offset and length
	 * and returns an int rather than a boolean.
	 */
	boolean addDatum2D(final double datum, boolean sorted);

	boolean addDatum2D(final double datum);

	boolean addDatum2F(final float datum, boolean sorted);

	boolean addDatum2F(final float datum);

	boolean addDatum2I(final int datum, boolean sorted);

	boolean addDatum2I(final int datum);

	boolean addDatum2S(final short datum, boolean sorted);

	boolean addDatum2B(final byte datum, boolean sorted);

	int addDatum2C(final CharSequence datum, final int offset, final int length, boolean sorted);

	void addDatum(final double datum, boolean sorted);

	/**
	 * The byte data type here is the same kind of value returned by getDataType and taken by
	 * ensureCapacity and setPaddingGroupDataType.
	 */
	void addDatum(final double datum, final byte dataType, boolean sorted);

	void addFinalObserver(DataSetObserver observer);

	void calculateMaxAndMin();

	void ensureCapacity(int newCapacity);

	void ensureCapacity(int newCapacity, byte dataType);

	/**
	 * binarySearch, ceilingIndex and floorIndex each take a double key and return an int index.
	 */
	public int binarySearch(final double targetKey);

	void reset();

	public int indexOf(double datum);

	int ceilingIndex(final double value);

	int floorIndex(final double value);

	public abstract DataSet<E> derive(int offset, int limit, int padding);

	/**
	 * Besides the window, the cursor is given padding, paddingUnit, a sign and the values sum and
	 * sum2.
	 */
	public abstract DataCursor<E> deriveCursor(int offset, int limit, final int padding, final int paddingUnit, final int sign,
		final double sum, final double sum2);

	public abstract DataSet<E> deriveView(int newOffset, int newLimit, final int offsetX, final int limitX, final int signal,
		final byte stepType, double highOfAll, double lowOfAll, final IndexMapper indexMapper, final DatumAccessor datumAccess);

	/**
	 * Same as the other deriveView form without an IndexMapper or DatumAccessor.
	 */
	public abstract DataSet<E> deriveView(int newOffset, int newLimit, final int offsetX, final int limitX, final int signal,
		final byte stepType, double highOfAll, double lowOfAll);

	public abstract DataSet<E> deriveView(Filter2 filter);

	DataSet<?> derviveSynchronizedSet(byte type);

	abstract double getDatum(int index);

	byte getDatum2B(int index);

	byte getDatum2BAbs(int index);

	CharSequence getDatum2C(int index, int length);

	/**
	 * Most typed getters come in pairs, one taking only the index and one adding a sorted flag,
	 * the same flag mapToGetIndex(int, boolean) takes.
	 */
	public abstract CharSequence getDatum2C(int index, int length, boolean sorted);

	/**
	 * Most Abs getters are deprecated; the LAbs forms (getDatum2DLAbs, getDatum2FLAbs,
	 * getDatum2ILAbs, getDatumLAbs) take only an index and are not.
	 */
	@Deprecated
	CharSequence getDatum2CAbs(int index, int length);

	@Deprecated
	public abstract CharSequence getDatum2CAbs(int index, int length, boolean sorted);

	double getDatum2D(int index);

	@Deprecated
	double getDatum2DAbs(int index);

	abstract double getDatum2DAbs(int index, boolean sorted);

	double getDatum2DLAbs(int index);

	float getDatum2F(int index);

	@Deprecated
	float getDatum2FAbs(int index);

	@Deprecated
	abstract float getDatum2FAbs(int index, boolean sorted);

	float getDatum2FLAbs(int index);

	int getDatum2I(int index);

	public abstract int getDatum2I(int index, boolean sorted);

	@Deprecated
	public abstract int getDatum2IAbs(int index);

	@Deprecated
	abstract int getDatum2IAbs(int index, boolean sorted);

	int getDatum2ILAbs(int index);

	long getDatum2L(int index);

	public abstract long getDatum2L(int index, boolean sorted);

	@Deprecated
	public abstract long getDatum2LAbs(int index);

	abstract long getDatum2LAbs(int index, boolean sorted);

	public short getDatum2S(final int index);

	public short getDatum2S(final int index, boolean sorted);

	@Deprecated
	public short getDatum2SAbs(int index);

	@Deprecated
	public short getDatum2SAbs(int index, boolean sorted);

	abstract double getDatumLAbs(int index);

	/**
	 * Returns the backing store of type E.
	 */
	public E getData();
	
	public int getMinIndex();
	
	public int getMaxIndex();

	public abstract int getCapacity();

	public abstract double getMax();

	public abstract double getMin();

	public abstract Object getKey();

	public abstract int getLeadingOffset();

	public abstract int getLength();

	public abstract int getLimit();

	public abstract int getPadding();

	public abstract int getOffset();

	public abstract int getRemaining();

	public abstract boolean isViewSorting();

	/**
	 * Four index mappings from int to int: mapToGetIndex with and without a sorted flag,
	 * mapToSortedIndex and mapToUnsortedGetIndex.
	 */
	abstract int mapToGetIndex(int index);

	public abstract int mapToGetIndex(int index, boolean sorted);

	public abstract int mapToSortedIndex(int index);

	public abstract int mapToUnsortedGetIndex(int index);

	public abstract void mark();

	public abstract void rollOffset(int delta);

	public abstract void setKey(Object key);

	/**
	 * leftShift and rightShift return an int and have overloads bounded by offset and limit;
	 * rightShift also has an offset-only form.
	 */
	public abstract int leftShift(int amount);

	int leftShift(int amount, int offset, int limit);

	public abstract void setLimit(int newLimit);

	/**
	 * setLimit, setDatum and setDatum2D each have an overload with an invalidate flag.
	 */
	void setLimit(int newLimit, boolean invalidate);

	public abstract void setMax(double newMax);

	public abstract void setMin(double newMin);

	public abstract int rightShift(int amount);

	int rightShift(int amount, int offset);

	int rightShift(int amount, int offset, int limit);

	public abstract void setOffset(int newOffset);

	public Object swap(final int fromIndex, final int toIndex, final int count, final int padding, Object swap);

	public abstract void setOffset(int newOffset, boolean isRightShift);

	public abstract void setOffsetAndLimit(int newOffset, int newLimit);

	public void setOffsetAndLimit(int newOffset, int newLimit, boolean append, boolean left);

	public abstract void setDatum(int index, double datum);

	abstract void setDatum(int index, double datum, boolean invalidate);

	void setDatum2B(int index, byte datum);

	int setDatum2C(int index, CharSequence datum, int offset, int length);

	public abstract void setDatum2D(int index, double datum);

	void setDatum2D(int index, double datum, boolean invalidate);

	public abstract void setDatum2F(int index, float datum);

	public abstract void setDatum2I(int index, int datum);

	public abstract void setDatum2L(int index, long datum);

	public void setDatum2S(final int index, final short datum);

	public void setUserObject(final Object userObject);

	public Object getUserObject();

	/**
	 * Padding groups are indexed and each has a byte data type; the valid range comes from
	 * getMinPaddingGroupIndex and getMaxPaddingGroupIndex.
	 */
	public void setPaddingGroupDataType(final int index, final byte byteValue);

	public byte getDataType();

	byte getPaddingGroupDataType(int index);

	public int getPaddingGroupSize();

	public int getPaddingUnit();

	int getMaxPaddingGroupIndex();

	int getMinPaddingGroupIndex();

	/**
	 * Duplicates DataSet itself.
	 */
	@SuppressWarnings("unchecked")
	DataSet<E> duplicate();

	Iterator<DataSetObserver> getObserverIterator();

	public void setEventFiringMode(final byte eventFiringMode);

	/**
	 * Every fire method has a FromObserved twin; the data and datum twins share the same
	 * arguments, while the limit twin takes the observed child in place of newValue and the offset
	 * twin adds it before oldValue.
	 */
	public void fireLimitChangedFromObserved(DataSet<?> observedChild, int oldValue);

	public void fireLimitChanged(int oldValue, int newValue);

	public void fireOffsetChangedFromObserved(DataSet<?> observedChild, int oldValue);

	public void fireOffsetChanged(int oldValue);

	/**
	 * Data events carry the source set, an offset to limit range and a stride; datum events carry
	 * one index and its double value.
	 */
	public void fireDataAddedFromObserved(final DataSet<?> source, final int offset, final int limit, final int stride);

	public void fireDataAdded(final DataSet<?> source, final int offset, final int limit, final int stride);

	public void fireDataInsertedFromObserved(final DataSet<?> source, final int offset, final int limit, final int stride);

	public void fireDataInserted(final DataSet<?> source, final int offset, final int limit, final int stride);

	public void fireDataUpdatedFromObserved(final DataSet<?> source, final int offset, final int limit, final int stride);

	public void fireDataUpdated(final DataSet<?> source, final int offset, final int limit, final int stride);

	public void fireDatumAddedFromObserved(final DataSet<?> source, final int index, final double datum, final int stride);

	public void fireDatumAdded(final DataSet<?> source, final int index, final double datum, final int stride);

	public void fireDatumUpdatedFromObserved(final DataSet<?> source, final int index, final double datum, final int stride);

	public void fireDatumUpdated(final DataSet<?> source, final int index, final double datum, final int stride);

}
