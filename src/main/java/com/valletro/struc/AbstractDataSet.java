/*
 * Provides the shared base for padded numeric data sets whose storage lives in subclasses, keeping
 * an offset/limit window inside a capacity and turning view indices into storage indices through a
 * swappable IndexMapper. Typed add, set and get calls check room, move the limit, write through
 * abstract per-type accessors and then raise events. Events go through an observer list that calls
 * every observer directly, then asks data-set observers to re-fire to their own observers, so
 * changes cascade down chains of derived views and synchronized copies. Derived sets register as
 * observers of their source and raise its reference count; clearResource tears that chain down.
 * Sorted views swap in a delegating mapper that can be removed and put back around bulk writes.
 */
package com.valletro.struc;

import com.valletro.calculator.Functions;
import com.valletro.util.BitFlags;
import com.valletro.util.ObserverList;
import com.valletro.util.Tagged;
import app.filter.Filter2;
import search.SearchSpec;
import sync.ResourceOwner;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply storage, the padding unit and typed accessors; this class keeps the window
 * bookkeeping, derived-set links, reference counting and event fan-out shared by all of them.
 */
abstract class AbstractDataSet<E> implements DataSet<E>
{
	/**
	 * Put between the source key and a counter value to build the key of each set made by
	 * derviveSynchronizedSet.
	 */
	private static final String SYNC_SUFFIX = "_SYNC_";
	/**
	 * @see #derviveSynchronizedSet(byte)
	 * @see #getKey()
	 */
	private static final AtomicInteger SYNC_ID = new AtomicInteger();

	/**
	 * Marker for sets that own their storage; clearResource calls clearDataImpl only for sets
	 * still carrying this marker.
	 */
	private static final byte ORINDARY_SET = 0x01; // 0000,0001
	private static final byte DERIVED_SYNCHRONIZED_SET = 0x04; // 0000,0100

	/**
	 * Padding and padding group size as given to the constructor; the two InPU fields below hold
	 * the same values multiplied by the subclass padding unit, possibly adjusted by the default
	 * index mapper.
	 */
	protected int m_iPadding;
	protected int m_iPaddingGroupSize;
	protected int m_iPaddingInPU;
	protected int m_iPaddingGroupSizeInPU;
	/**
	 * Capacity in view indices; setLimit rejects any limit above it.
	 */
	protected int m_iCapacity;
	/**
	 * Already multiplied by the padding unit in the constructor, so getLeadingOffset returns pad
	 * units, not view indices.
	 */
	protected int m_iLdOffset;
	/**
	 * @see #getOffset()
	 * @see #setOffset(int, boolean)
	 */
	protected int m_iOffset;
	/**
	 * @see #getLimit()
	 * @see #setLimit(int, boolean)
	 */
	protected int m_iLimit;

	/**
	 * @see #getPaddingGroupDataType(int)
	 * @see #setPaddingGroupDataType(int, byte)
	 */
	private byte[] m_abPaddingGroupTypeHint;
	/**
	 * @see #getMaxPaddingGroupIndex()
	 */
	private int m_iMaxPaddingGroupIdx = -1;
	/**
	 * @see #getMinPaddingGroupIndex()
	 */
	private int m_iMinPaddingGroupIdx = -1;
	/**
	 * @see #getPrimaryPaddingGroupIndex()
	 */
	private int m_iPrimaryPaddingGroupIdx = 0;
	/**
	 * @see #setMax(double)
	 * @see #setMin(double)
	 * @see #setLimit(int, boolean)
	 * @see #setOffset(int, boolean)
	 */
	private int m_bDirtyMasks = 0;
	/**
	 * Raised by addObserver and incrementRefCount, lowered by deleteObserver and
	 * decrementRefCount; a synchronized copy starts again at zero.
	 */
	private int m_iRefCount = 0;
	private int m_iMaxIndex;
	private int m_iMinIndex;
	/**
	 * -5 fires every event, -2 aggregates the events per padding group.
	 */
	private byte m_bEventFiringMode = -5;
	/**
	 * Passed to the floor and ceiling searches that search from the offset.
	 */
	private SearchSpec.SearchClause m_oSearchClause;
	/**
	 * Observer list, created on the first registration.
	 */
	ObserverNotifier m_oObsCtrl;
	/**
	 * The DataSet which observe from.
	 */
	private DataSet<?> m_dsObserving;
	private MarkState m_oState;
	private Object m_oKey;
	private Object m_oUsrObject = null;
	protected byte m_bSyncMode = 16;
	/**
	 * @see DataSetListener
	 * @see #dataAdded(DataSet, int, int, int)
	 */
	protected DataSetListener m_dsSynchronizer = null;
	/**
	 * @see #getPool()
	 */
	private Tagged<E> m_oPool;
	/**
	 * Counts events since the last one that was let through in the aggregated firing mode; it
	 * wraps at the padding group size.
	 */
	private int m_iEventAccumCount = 0;
	/**
	 * Every index, length, remaining-room and window query goes through this mapper; sorted views
	 * replace it with a delegating mapper that wraps the previous one.
	 */
	protected IndexMapper m_oIdxResolver;
	/**
	 * Mapper put aside by saveIndexResolver so resetViewSort can bring a sorted view back after
	 * markAndClearViewSort.
	 */
	private IndexMapper m_oSavedIdxResolver;
	/**
	 * @see #isViewSorting()
	 */
	boolean m_bSortedView = false;
	/**
	 * @see #isViewSorting()
	 * @see #m_bSortedView
	 */
	protected DataSet<?> m_dsIndexing = null;
	/**
	 * @see #isCleared()
	 */
	protected boolean m_bIsCleared = false;
	/**
	 * @see #clearResource()
	 */
	private boolean m_bIsClearing = false;
	private byte m_bDerivedType = ORINDARY_SET;

	protected AbstractDataSet(int iOffset, int iLimit, int iCap)
	{
		// Uses padding 1 and no pool; the chained constructor then uses leading offset 0 and
		// padding group size 1.
		this(iOffset, 1, iLimit, iCap, (Tagged<E>)null);
	}

	protected AbstractDataSet(int iOffset, int iPad, int iLimit, int iCap, Tagged<E> pool)
	{
		// The pool argument is not forwarded; leading offset 0, group size 1 and no mapper are
		// used, so the main constructor builds the default mapper.
		this(0, iOffset, iPad, 1, iLimit, iCap, (Object)null, (IndexMapper)null, (Tagged<E>)null);
	}

	protected AbstractDataSet(int iLdOffset, int iOffset, int iPad, int iPadGrpSize, int iLimit, int iCap, Object oTaken, IndexMapper idxResolver, Tagged<E> pool)
	{
		// Checks run before any field is set: a negative leading offset or capacity, or a group
		// size above the padding, throws at once, while a non-positive padding is only warned
		// about and replaced by 1.
		if(iLdOffset < 0)
			throw new IllegalArgumentException("Invalid leading offset: " + iLdOffset + " < 0");
		if(iCap < 0)
			throw new IllegalArgumentException("Invalid capacity: " + iCap + " <= 0");
		if(iPadGrpSize > iPad)
			throw new IllegalArgumentException("Invalid padding group size: " + iPadGrpSize + " > Padding: "
					+ iPad);
		if(iPad <= 0)
		{ // Fall back to a padding of 1
			dumpInvalidPadding(iPad);
			iPad = 1;
		}

		// Called before getPaddingUnit is read, so whatever a subclass sets up here is in place
		// for that call and for the values built from it.
		beforeConstructor(oTaken);

		// All InPU values are the given count times this unit; for example padding 3 with unit 4
		// gives 12.
		final int padUnit = getPaddingUnit();
		int iPadGrpSizeInPU = iPadGrpSize * padUnit;
		int iPadInPU = iPad * padUnit;
		if(idxResolver == null)
		{ // Default mapping for non-leaf derived class
			// The array is both input and output: after createIndexMapper returns, slots 1 and 2
			// are read back so the padding and group size in pad units match what the mapper uses.
			final int[] aMap = {iLdOffset * padUnit, iPadInPU, iPadGrpSizeInPU, padUnit};
			idxResolver = DataSetUtils.createIndexMapper(aMap);
			iPadInPU = aMap[1];// Correct the P & PG values
			iPadGrpSizeInPU = aMap[2];
		}
		m_oIdxResolver = idxResolver;
		m_iPadding = iPad;
		m_iPaddingGroupSize = iPadGrpSize;
		m_iPaddingInPU = iPadInPU;
		m_iPaddingGroupSizeInPU = iPadGrpSizeInPU;
		m_iCapacity = iCap;
		m_iLdOffset = iLdOffset * padUnit;
		// The limit is set before the offset because setOffset rejects an offset above the current
		// limit, which is still 0 at this point; capacity is already stored so setLimit can check
		// against it.
		setLimit(iLimit);
		setOffset(iOffset);
	}

	/**
	 * Accepts the mode when bit 16 is set, or when any of bits 1, 2 or 4 is set; for example 3
	 * passes, while 8 alone or 0 throws.
	 */
	static void checkSyncMask(byte bSyncMode)
	{
		if(BitFlags.isSet(bSyncMode, 16))
			return;
		if(BitFlags.isSet(bSyncMode, 1) || BitFlags.isSet(bSyncMode, 2)
				|| BitFlags.isSet(bSyncMode, 4))
			return;

		throw new IllegalArgumentException(
				"Invalid synchronize set mode, see IDataSet#SYNC_XXXX constants for detail!.");
	}

	protected void beforeConstructor(Object oTaken)
	{}

	protected abstract E createOrphanData(int iSize);

	/**
	 * Turns the view capacity into a padding-group index with the set's padding layout and
	 * allocates unattached storage of that size through createCompatibleDataInPU.
	 */
	protected E createCompatibleDataInPGPU(int iCap)
	{
		return createCompatibleDataInPU(DataSetUtils.toPaddingGroupIndex(iCap, m_iPadding, m_iPaddingGroupSize, getPaddingUnit()));
	}

	protected E createCompatibleDataInPU(int iSize)
	{
		return createOrphanData(iSize);
	}

	// ------------------------ Public Interface --------------------------------------

	@Override
	public int determineSize(int iSize)
	{
		// Every request maps to one slot, so in this class each add moves the limit by exactly one
		// whatever the byte width passed in; subclasses can override this.
		return 1;
	}

	@Override
	public void setEventFiringMode(byte bMode)
	{
		// Only the fire-all (-5) and the aggregated (-2) modes are accepted
		if(bMode == -5 || bMode == -2)
			m_bEventFiringMode = bMode;
	}

	public int countObservers()
	{
		// The notifier is only created on the first registration, so no registration means zero
		// observers, a null observer and a null iterator.
		return m_oObsCtrl == null ? 0 : m_oObsCtrl.size();
	}

	public DataSetObserver getObserver(int iIdx)
	{
		if(m_oObsCtrl != null)
		{
			return m_oObsCtrl.get(iIdx);
		}
		return null;
	}

	@Override
	public Iterator<DataSetObserver> getObserverIterator()
	{
		return m_oObsCtrl != null ? m_oObsCtrl.iterator() : null;
	}

	@Override
	public final int getPadding()
	{
		return m_iPadding;
	}

	@Override
	public Object getUserObject()
	{
		return m_oUsrObject;
	}

	@Override
	public void setUserObject(Object oUsrObject)
	{
		m_oUsrObject = oUsrObject;
	}

	@Override
	public final int getPaddingGroupSize()
	{
		return m_iPaddingGroupSize;
	}

	public DataSetListener getDataSetSynchronizer()
	{
		return m_dsSynchronizer;
	}

	@Override
	public void setDataSynchronizer(DataSetListener dsSynchronizer)
	{
		// A null argument is ignored and leaves any earlier synchronizer in place; otherwise the
		// listener is linked back to this set and the sync mode becomes 8, after which the
		// observer callbacks below forward to it instead of applying the sync bits.
		if(dsSynchronizer != null)
		{
			m_dsSynchronizer = dsSynchronizer;
			dsSynchronizer.setSynchronizingSet(this);
			m_bSyncMode = 8;
		}
	}

	public byte getEventFiringMode()
	{
		return m_bEventFiringMode;
	}

	public SearchSpec.SearchClause getSearchValueClause()
	{
		return m_oSearchClause;
	}

	public void setSearchClause(SearchSpec.SearchClause oSearchClause)
	{
		m_oSearchClause = oSearchClause;
	}

	@Override
	public final int getLeadingOffset()
	{
		return m_iLdOffset;
	}

	@Override
	public int getMaxPaddingGroupIndex()
	{
		return m_iMaxPaddingGroupIdx;
	}

	@Override
	public int getMinPaddingGroupIndex()
	{
		return m_iMinPaddingGroupIdx;
	}

	@Override
	public int getMinIndex()
	{
		return m_iMinIndex;
	}

	@Override
	public int getMaxIndex()
	{
		return m_iMaxIndex;
	}

	@Override
	public int getLength()
	{
		return m_oIdxResolver.getSize(this);
	}

	@Override
	public int getRefCount()
	{
		return m_iRefCount;
	}

	@Override
	public boolean isViewSorting()
	{
		return m_bSortedView;
	}

	@Override
	public DataSet<?> getObservingSet()
	{
		return m_dsObserving;
	}

	@Override
	public boolean isCleared()
	{
		return m_bIsCleared;
	}

	@Override
	public boolean isClearing()
	{
		return m_bIsClearing;
	}

	@Override
	public Object getKey()
	{
		return m_oKey;
	}

	@Override
	public void setKey(Object key)
	{
		m_oKey = key;
	}

	final String getDebugKey()
	{
		final Object key = getKey();
		// Falls back to the simple class name plus the identity-style hash in hex when no key is
		// set, so logs still tell sets apart.
		return (key == null ? getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) : key).toString();
	}

	IndexMapper getIndexResolver()
	{
		return m_oIdxResolver;
	}

	/**
	 * The two-argument add shortcuts differ in their default: the char, long and short forms add
	 * without events, while the double, float and int forms fire.
	 */
	public int addDatum2C(CharSequence oSeq, int iMinLen, int iMaxLen)
	{
		return addDatum2C(oSeq, iMinLen, iMaxLen, false);
	}

	@Override
	public boolean addDatum2D(double dData)
	{
		return addDatum2D(dData, true);
	}

	@Override
	public boolean addDatum2F(float fData)
	{
		return addDatum2F(fData, true);
	}

	@Override
	public boolean addDatum2I(int iData)
	{
		return addDatum2I(iData, true);
	}

	public boolean addDatum2L(long LData)
	{
		return addDatum2L(LData, false);
	}

	public boolean addDatum2S(short dData)
	{
		return addDatum2S(dData, false);
	}

	@Override
	public boolean addDatum2B(byte bData, boolean bFire)
	{
		// Unlike the other typed adds, room is tested as any remaining space rather than remaining
		// minus the slot size.
		final int iSize = determineSize(Byte.SIZE / Byte.SIZE);
		if(getRemaining() != 0)
		{
			// The old limit is the index the new value lands on; the limit is raised first so the
			// write at that index falls inside the window.
			final int iLmt = getLimit();
			setLimit(iSize + iLmt);
			setDatum2B(iLmt, bData);

			if(bFire)
				fireDatumAdded(this, iLmt, bData, m_iCapacity);
			return true;
		}

		return false;
	}

	@Override
	public int addDatum2C(CharSequence oSeq, int iMinLen, int iMaxLen, boolean bFire)
	{
		// The error is reported but the method carries on, so what happens next depends on whether
		// reportError throws.
		if(iMaxLen <= 0)
		{
			DataSetUtils.reportError(this, "Unable to #addDatum2C for iMaxLen < 0");
		}

		final int len = getLimit();
		// Null or empty input adds nothing and returns the unchanged limit, the same value
		// returned when there is not enough room.
		if(oSeq == null || oSeq.length() == 0)
			return len;

		final byte bType = getDataType();
		// The length is the larger of the minimum and the text length, capped at the maximum; for
		// example "abc" with min 5 and max 4 gives max(5,3)=5 then min(5,4)=4, doubled to 8 for
		// data type 0.
		int iLen = Math.max(iMinLen, oSeq.length()); // max(|Min|, |Src|)
		iLen = Math.min(iLen, iMaxLen); // |Len| <= |Max|

		// A char takes two bytes in a byte data set
		if(bType == 0)
			iLen *= 2;

		if(getRemaining() - iLen >= 0)
		{
			// The limit grows by the full computed length before the write; the returned end comes
			// from the subclass setDatum2C and is also the end of the fired added range.
			setLimit(iLen + len);
			final int iEnd = setDatum2C(len, oSeq, iMinLen, iMaxLen);
			if(bFire)
				fireDataAdded(this, len, iEnd, m_iCapacity);
			return iEnd;
		}

		return len;
	}

	@Override
	public boolean addDatum2D(double dData, boolean bFire)
	{
		// Each typed add follows the same steps: size the slot, check room, raise the limit, write
		// at the old limit, then fire a datum-added event carrying the current capacity.
		final int iSize = determineSize(Double.SIZE / Byte.SIZE);
		if(getRemaining() - iSize >= 0)
		{
			final int iLmt = getLimit();
			setLimit(iSize + iLmt);
			setDatum2D(iLmt, dData);

			if(bFire)
				fireDatumAdded(this, iLmt, dData, m_iCapacity);
			return true;
		}

		return false;
	}

	@Override
	public boolean addDatum2F(float fData, boolean bFire)
	{
		final int iSize = determineSize(Float.SIZE / Byte.SIZE);
		if(getRemaining() - iSize >= 0)
		{
			final int iLmt = getLimit();
			setLimit(iSize + iLmt);
			setDatum2F(iLmt, fData);

			if(bFire)
				fireDatumAdded(this, iLmt, fData, m_iCapacity);
			return true;
		}

		return false;
	}

	@Override
	public boolean addDatum2I(int iData, boolean bFire)
	{
		final int iSize = determineSize(Integer.SIZE / Byte.SIZE);
		if(getRemaining() - iSize >= 0)
		{
			final int iLmt = getLimit();
			setLimit(iSize + iLmt);
			setDatum2I(iLmt, iData);

			if(bFire)
				fireDatumAdded(this, iLmt, iData, m_iCapacity);
			return true;
		}

		return false;
	}

	public boolean addDatum2L(long lData, boolean bFire)
	{
		final int iSize = determineSize(Long.SIZE / Byte.SIZE);
		if(getRemaining() - iSize >= 0)
		{
			final int iLmt = getLimit();
			setLimit(iSize + iLmt);
			setDatum2L(iLmt, lData);

			if(bFire)
				fireDatumAdded(this, iLmt, lData, m_iCapacity);
			return true;
		}

		return false;
	}

	@Override
	public boolean addDatum2S(final short sData, boolean bFire)
	{
		final int iSize = determineSize(Short.SIZE / Byte.SIZE);
		if(getRemaining() - iSize >= 0)
		{
			final int iLmt = getLimit();
			setLimit(iSize + iLmt);
			setDatum2S(iLmt, sData);

			if(bFire)
				fireDatumAdded(this, iLmt, sData, m_iCapacity);
			return true;
		}

		return false;
	}

	public byte getDatum2BLAbs(int iIdx)
	{
		// Converts an absolute index to one relative to the offset before reading; for example
		// with offset 10, absolute index 12 reads relative index 2.
		return getDatum2B(iIdx - getOffset());
	}

	public CharSequence getDatum2CPD(int iIdx)
	{
		// Reads half the padding group size as the character count, for example 3 characters for a
		// group size of 6.
		return getDatum2C(iIdx, getPaddingGroupSize() / 2);
	}

	@Override
	public double getDatum2DLAbs(int iIdx)
	{
		return getDatum2D(iIdx - getOffset());
	}

	@Override
	public float getDatum2FLAbs(int iIdx)
	{
		return getDatum2F(iIdx - getOffset());
	}

	@Override
	public int getDatum2ILAbs(int iIdx)
	{
		return getDatum2I(iIdx - getOffset());
	}

	public long getDatum2LLAbs(int iIdx)
	{
		return getDatum2L(iIdx - getOffset());
	}

	public short getDatum2SLAbs(int iIdx)
	{
		return getDatum2S(iIdx - getOffset());
	}

	@Override
	public double getDatumLAbs(int iIdx)
	{
		return getDatum(iIdx - getOffset());
	}

	final double getDatum(int iIdx, byte bType)
	{
		// Symbolic indices are turned into real ones first; type codes 0, 1, 3, 4 and 6 pick the
		// byte, int, double, short and long readers, and any other code reads as float.
		iIdx = resolveSymbolicIndex(iIdx);
		switch(bType)
		{
			case 0:
				return (double)getDatum2B(iIdx);
			case 1:
				return (double)getDatum2I(iIdx);
			case 3:
				return getDatum2D(iIdx);
			case 4:
				return (double)getDatum2S(iIdx);
			case 6:
				return (double)getDatum2L(iIdx);
			default:
				return (double)getDatum2F(iIdx);
		}
	}

	@Override
	public double getDatum(int iIdx)
	{
		return getDatum(iIdx, getDataType());
	}

	@Override
	public byte getPaddingGroupDataType(int iPaddingGroupIdx)
	{
		// The hint array stays null until the first setPaddingGroupDataType call, and -127 in a
		// slot means that group uses the set's own data type.
		final byte[] aHintType = m_abPaddingGroupTypeHint;
		if(aHintType == null)
			return getDataType();
		final byte bType = aHintType[iPaddingGroupIdx];
		return bType == -127 ? getDataType() : bType;
	}

	@Override
	public void setPaddingGroupDataType(int iPaddingGroupIdx, byte bType)
	{
		if(iPaddingGroupIdx >= m_iPaddingGroupSize)
			throw new IllegalArgumentException("Invalid 'iPaddingGroupIdx' >= paddingGroupSize:"
					+ m_iPaddingGroupSize);
		if(m_abPaddingGroupTypeHint == null)
		{
			// Created lazily with every slot set to the -127 marker, so groups never set keep
			// following getDataType.
			m_abPaddingGroupTypeHint = new byte[m_iPaddingGroupSize];
			for(int i = 0; i < m_iPaddingGroupSize; i++)
				m_abPaddingGroupTypeHint[i] = -127; // Use the set's data type
		}

		m_abPaddingGroupTypeHint[iPaddingGroupIdx] = bType;
	}

	@Override
	public int getOffset()
	{
		return m_iOffset;
	}

	@Override
	public int getLimit()
	{
		return m_iLimit;
	}

	@Override
	public final int getRemaining()
	{
		// Delegated to the mapper, so a sorted or custom mapper decides how much room is left, not
		// capacity minus limit.
		return m_oIdxResolver.getFreeCount(this);
	}

	@Override
	public int getCapacity()
	{
		return m_iCapacity;
	}

	int mapPhysicalToViewIndex(int iIdx)
	{
		return m_oIdxResolver.indexOf(this, 0, iIdx);
	}

	final int getOffsetInPU()
	{
		return m_oIdxResolver.getOffset(this);
	}

	final int getLimitInPU()
	{
		return m_oIdxResolver.getEndIndex(this);
	}

	final int getCapacityInPU()
	{
		return m_oIdxResolver.getCapacity(this);
	}

	/**
	 * Called by ensureCapacity when growing, with the new capacity as a padding-group index and
	 * the pad mode; m_iCapacity still holds the old value during this call.
	 */
	protected abstract void sizeChanged(int iPaddingGroupIdx, byte bWay);

	/**
	 * Takes the first and last storage index of the range and a move in pad units whose sign gives
	 * the direction: positive right, negative left.
	 */
	protected abstract int shiftImpl(int iLdPUIdx, int iTrPUIdx, int iMovePU);

	@Override
	public int rightShift(int iRtIdx)
	{
		// The range is the whole window, from view index 0 to limit minus offset minus one; the
		// step is made positive with Math.abs and scaled to pad units, for example 3 steps with
		// unit 4 move 12.
		return shiftImpl(mapToGetIndex(0), mapToGetIndex(m_iLimit - m_iOffset - 1), Math.abs(iRtIdx * getPaddingUnit()));
	}

	@Override
	public int leftShift(int iLftIdx)
	{
		// Same window as rightShift, but the move is forced negative so a negative or positive
		// step both shift left.
		return shiftImpl(mapToGetIndex(0), mapToGetIndex(m_iLimit - m_iOffset - 1), -Math.abs(iLftIdx * getPaddingUnit()));
	}

	@Override
	public int rightShift(int iPos, int iRtIdx)
	{
		return shiftImpl(mapToGetIndex(iPos), mapToGetIndex(m_iLimit - m_iOffset - 1), Math.abs(iRtIdx * getPaddingUnit()));
	}

	@Override
	public int rightShift(int iPos, int iLen, int iRtIdx)
	{
		// An empty range returns 0 without calling shiftImpl, which also avoids mapping the index
		// before iPos.
		if(iLen == 0)
			return 0;
		return shiftImpl(mapToGetIndex(iPos), mapToGetIndex(iPos + iLen - 1), Math.abs(iRtIdx * getPaddingUnit()));
	}

	@Override
	public int leftShift(int iPos, int iLen, int iLftIdx)
	{
		if(iLen == 0)
			return 0;
		return shiftImpl(mapToGetIndex(iPos), mapToGetIndex(iPos + iLen - 1), -Math.abs(iLftIdx * getPaddingUnit()));
	}

	@Override
	public Object swap(int iPosIdx, int iWtIdx, final int iDestIdx, final int iDestEndIdx, Object oArgOut)
	{
		// Swapping a region with itself returns the caller's object untouched.
		if(iPosIdx == iDestIdx && iWtIdx == iDestEndIdx)
			return oArgOut;

		// Source and destination must have the same span and each must end at or after its start;
		// failures are reported and the method returns null if reporting does not throw.
		if(iWtIdx - iPosIdx != iDestEndIdx - iDestIdx)
			DataSetUtils.reportError(this, "#swap DEST region does not equal to SRC region");
		else if(iWtIdx < iPosIdx)
			DataSetUtils.reportError(this, "#swap SRC endIndex < startIndex");
		else if(iDestEndIdx < iDestIdx)
			DataSetUtils.reportError(this, "#swap DEST endIndex < startIndex");
		else
		{
			final int iPhyPosIdx = mapToGetIndex(iPosIdx);
			final int iPhyWtIdx = mapToGetIndex(iWtIdx);
			// Both view and storage indices are passed on, with the storage length taken from the
			// mapped source ends; this base implementation returns null, so subclasses do the
			// actual swap.
			return swapImpl(iPosIdx, iWtIdx, iDestIdx, iDestEndIdx, iPhyPosIdx, iPhyWtIdx,
					mapToGetIndex(iDestIdx), mapToGetIndex(iDestEndIdx), iPhyWtIdx - iPhyPosIdx,
					oArgOut);
		}

		return null;
	}

	Object swapImpl(int iPosIdx, int iWtIdx, int iDestIdx, int iDestEndIdx, int iPhyPosIdx, int iPhyWtIdx,
			int iPhyDestIdx, int iPhyDestEndIdx, int iPhyLen, Object oArgOut)
	{
		return null;
	}

	// ------------------------ Setters --------------------------------------

	@Override
	public void setMax(double dMax)
	{
		// Only marks the maximum as dirty; the value itself is not kept by this class.
		m_bDirtyMasks = BitFlags.set(m_bDirtyMasks, 4);
	}

	@Override
	public void setMin(double dMin)
	{
		m_bDirtyMasks = BitFlags.set(m_bDirtyMasks, 8);
	}

	public void setMinIndex(int iIdx)
	{
		m_iMinIndex = iIdx;
	}

	public void setMaxIndex(int iIdx)
	{
		m_iMaxIndex = iIdx;
	}

	@Override
	public void calculateMaxAndMin()
	{
		// Recalculate only when the limit or the offset has changed
		if(BitFlags.isSet(m_bDirtyMasks, 2) || BitFlags.isSet(m_bDirtyMasks, 1))
		{
			// Recomputes through calculateMaxAndMinSpi when the offset or limit has changed since
			// the flags were last set.
			calculateMaxAndMinSpi();
			BitFlags.clear(m_bDirtyMasks, 0);
		}
	}

	protected void calculateMaxAndMinSpi()
	{
		// MIN_MAX returns min, max, min index and max index in slots 0 to 3; the indices are
		// stored as truncated ints.
		final double[] aMinMax = Functions.MIN_MAX(this);
		setMin(aMinMax[0]);
		setMax(aMinMax[1]);
		setMinIndex((int)aMinMax[2]);
		setMaxIndex((int)aMinMax[3]);
	}

	/**
	 * Ensures the data set capacity, keeping the offset and limit valid.
	 * 
	 * @param iCap
	 *            The valid range is >= 0.
	 * @see #sizeChanged(int, byte)
	 * @see #ensureCapacity(int, byte)
	 * @see #correctOffsetAndLimit(int)
	 */
	@Override
	public void ensureCapacity(final int iCap)
	{
		// Pad mode 0 is the default growth mode.
		ensureCapacity(iCap, (byte)0);
	}

	@Override
	public void ensureCapacity(final int iCap, byte bPadMode)
	{
		if(iCap < 0)
			DataSetUtils.reportError(this, "Illegal Capacity when #ensureCapacity: " + iCap);

		final int iCurCap = getCapacity();
		if(iCurCap < iCap) // Incrementally size
		{
			// Pad mode 2 is treated as 0 when growing; the window is clamped to the new capacity
			// before sizeChanged runs, and the capacity field is only updated after the storage
			// has been resized.
			bPadMode = bPadMode == 2 ? 0 : bPadMode;
			correctOffsetAndLimit(iCap); // Preserve the valid offset and limit
			sizeChanged(DataSetUtils.toPaddingGroupIndex(iCap, m_iPadding, m_iPaddingGroupSize, getPaddingUnit()), bPadMode);
			m_iCapacity = iCap;
		}
		else if(iCurCap > iCap)
		{ // Skip shrinking
			// Shrinking keeps the storage and the stored capacity and only pulls the offset and
			// limit back inside the smaller capacity.
			correctOffsetAndLimit(iCap);
		}
	}

	/**
	 * @see #getOffset()
	 * @see #getLimit()
	 * @see #setOffset(int, boolean)
	 * @see #setLimit(int, boolean)
	 */
	void correctOffsetAndLimit(final int iCap)
	{
		int iOffset;
		int iLmt;
		// Three cases: capacity below the offset moves the offset back by one padding and sets the
		// limit to the capacity, for example cap 5, padding 2 gives offset 3 and limit 5; capacity
		// inside the window only cuts the limit; otherwise nothing changes.
		if(iCap < getOffset())
		{
			iOffset = Math.max(0, iCap - m_iPadding);
			iLmt = iCap;
		}
		else if(iCap >= getOffset() && iCap < getLimit())
		{
			iOffset = getOffset(); // Adjust the limit only and retain offset.
			iLmt = iCap;
		}
		else
		{
			iOffset = getOffset(); // The capacity is larger than offset and limit.
			iLmt = getLimit();
		}

		// Offset goes first so that, when the limit is lowered afterwards, setLimit already sees
		// the lowered offset and the new limit is not below it.
		setOffset(iOffset);
		setLimit(iLmt);
	}

	public int setDatum2C(int iPosMark, CharSequence oSrc, int iMinLen, int iMaxLen, boolean bFire)
	{
		// The returned end position reuses iMinLen; -1 from the subclass write means no updated
		// event is fired.
		iMinLen = setDatum2C(iPosMark, oSrc, iMinLen, iMaxLen);
		if(bFire && iMinLen != -1)
		{
			fireDataUpdated(this, iPosMark, iMinLen, m_iCapacity);
		}

		return iMinLen;
	}

	@Override
	public void setDatum2D(int iIdx, double dData, boolean bFire)
	{
		setDatum2D(iIdx, dData);
		if(bFire)
			fireDatumUpdated(this, iIdx, dData, m_iCapacity);
	}

	public void setDatum2F(int iIdx, float dData, boolean bFire)
	{
		setDatum2F(iIdx, dData);
		if(bFire)
			fireDatumUpdated(this, iIdx, dData, m_iCapacity);
	}

	public void setDatum2I(int iIdx, int iData, boolean bFire)
	{
		setDatum2I(iIdx, iData);
		if(bFire)
			fireDatumUpdated(this, iIdx, iData, m_iCapacity);
	}

	public void setDatum2L(int iIdx, long dData, boolean bFire)
	{
		setDatum2L(iIdx, dData);
		if(bFire)
			fireDatumUpdated(this, iIdx, dData, m_iCapacity);
	}

	public void setDatum2B(int iIdx, final byte bData, boolean bFire)
	{
		setDatum2B(iIdx, bData);
		if(bFire)
			fireDatumUpdated(this, iIdx, bData, m_iCapacity);
	}

	public void setDatum2S(int iIdx, final short dData, boolean bFire)
	{
		setDatum2S(iIdx, dData);
		if(bFire)
			fireDatumUpdated(this, iIdx, dData, m_iCapacity);
	}

	final void setDatum(int iIdx, double dData, byte bType, boolean bFire)
	{
		// Narrowing follows Java casts: 3.7 stored as int becomes 3, and 300.0 stored as byte goes
		// through int 300 and becomes 44.
		switch(bType)
		{
			case 0:
				setDatum2B(iIdx, (byte)dData, bFire);
				break;
			case 1:
				setDatum2I(iIdx, (int)dData, bFire);
				break;
			case 3:
				setDatum2D(iIdx, dData, bFire);
				break;
			case 4:
				setDatum2S(iIdx, (short)dData, bFire);
				break;
			case 6:
				setDatum2L(iIdx, (long)dData, bFire);
				break;
			default:
				setDatum2F(iIdx, (float)dData, bFire);
				break;
		}
	}

	@Override
	public void setDatum(int iIdx, double dData)
	{
		// Writes with the set's own data type and fires no event.
		setDatum(iIdx, dData, false);
	}

	@Override
	public void setDatum(int iIdx, double dData, boolean bFire)
	{
		setDatum(iIdx, dData, getDataType(), bFire);
	}

	@Override
	public final void addDatum(double dData, byte bType, boolean bFire)
	{
		switch(bType)
		{
			case 0:
				addDatum2B((byte)dData, bFire);
				break;
			case 1:
				addDatum2I((int)dData, bFire);
				break;
			case 3:
				addDatum2D(dData, bFire);
				break;
			case 4:
				addDatum2S((short)dData, bFire);
				break;
			case 6:
				addDatum2L((long)dData, bFire);
				break;
			default:
				addDatum2F((float)dData, bFire);
				break;
		}
	}

	@Override
	public void addDatum(double dData, boolean bFire)
	{
		addDatum(dData, getDataType(), bFire);
	}

	final int resolveSymbolicOffset(int iOffset)
	{
		// Both branches return the value as given, so every offset passes through unchanged.
		return iOffset == 0 ? 0 : iOffset;
	}

	final int resolveSymbolicLimit(int iLimit)
	{
		// -992365412 stands for the current limit
		return iLimit == -992365412 ? getLimit() : iLimit;
	}

	/**
	 * @param iIdx
	 *            The absolute index
	 * @see #resolveSymbolicOffset(int)
	 * @see #resolveSymbolicLimit(int)
	 */
	final int resolveSymbolicIndex(int iIdx)
	{
		// 0 stays 0, -992365412 becomes the last index inside the limit (limit 10 gives 9) and
		// -992456413 becomes the last index inside the capacity; any other index passes through.
		switch(iIdx)
		{
			case 0:
				iIdx = 0;
				break;
			case -992365412: // Last index before the current limit
				iIdx = getLimit() - 1;
				break;
			case -992456413: // Last index before the capacity
				iIdx = getCapacity() - 1;
				break;
		}

		return iIdx;
	}

	@Override
	public void setLimit(int iLmt, boolean bFire)
	{
		// Here the sentinel is replaced by the capacity, not by the current limit as in
		// resolveSymbolicLimit.
		if(iLmt == -992365412)
			iLmt = getCapacity();
		// The new limit must lie between the offset and the capacity, both ends included; an
		// unchanged value sets no dirty bit and fires nothing.
		if(iLmt < getOffset()) // Offset -> Lmt
		{
			DataSetUtils.reportError(this, "Invalid limit mark: " + iLmt + "< offset:" + getOffset());
		}
		else if(iLmt <= getCapacity())
		{
			final int iOldLmt = m_iLimit;
			if(iOldLmt != iLmt)
			{
				m_iLimit = iLmt;
				m_bDirtyMasks = BitFlags.set(m_bDirtyMasks, 2);
				if(bFire)
					fireLimitChanged(iOldLmt, iLmt);
			}
		}
		else
		{
			DataSetUtils.reportError(this, "Invalid limit mark: " + iLmt + "> capacity:" + getCapacity());
		}
	}

	@Override
	public void setLimit(int iLmt)
	{
		setLimit(iLmt, false);
	}

	@Override
	public void setOffset(int iOffset, boolean bFire)
	{
		// The sentinel leaves the offset as it is.
		if(iOffset == -992365412)
			return;
		// The offset must lie between 0 and the current limit, both ends included, so an offset
		// equal to the limit gives an empty window; an unchanged value sets no dirty bit and fires
		// nothing.
		if(iOffset < 0)
		{
			DataSetUtils.reportError(this, "Invalid offset mark: " + iOffset + "< 0");
		}
		else if(iOffset <= getLimit())
		{
			if(this.m_iOffset != iOffset)
			{
				m_iOffset = iOffset;
				m_bDirtyMasks = BitFlags.set(m_bDirtyMasks, 1);
				if(bFire)
					fireOffsetChanged(iOffset);
			}
		}
		else
		{
			DataSetUtils.reportError(this, "Invalid offset mark: " + iOffset + ">= limit:" + getLimit());
		}
	}

	@Override
	public void setOffset(int iOffset)
	{
		setOffset(iOffset, false);
	}

	@Override
	public void rollOffset(int iStep)
	{
		rollOffset(iStep, false);
	}

	public void rollOffset(int iStep, boolean bFire)
	{
		// Moves relative to the current offset, so a negative step moves back; range checks are
		// those of setOffset.
		setOffset(m_iOffset + iStep, bFire);
	}

	public int getPrimaryPaddingGroupIndex()
	{
		return m_iPrimaryPaddingGroupIdx;
	}

	/**
	 * Sets the primary padding group index.
	 * 
	 * @param iPrimaryPGIdx
	 *            0 <= PGIdx < m_iPaddingGroupSize;
	 */
	public void setPrimaryPaddingGroupIndex(int iPrimaryPGIdx)
	{
		// Only the upper bound against the padding group size is checked.
		if(iPrimaryPGIdx >= m_iPaddingGroupSize)
			throw new IllegalArgumentException("Primary padding group index is too large: " + iPrimaryPGIdx);
		m_iPrimaryPaddingGroupIdx = iPrimaryPGIdx;
	}

	/**
	 * @see #getMaxPaddingGroupIndex()
	 */
	public void setMaxPaddingGroupIndex(int iPGIdx)
	{
		if(iPGIdx >= m_iPaddingGroupSize)
			throw new IllegalArgumentException("Max padding group index is too large: " + iPGIdx);
		m_iMaxPaddingGroupIdx = iPGIdx;
	}

	/**
	 * @see #getMinPaddingGroupIndex()
	 */
	public void setMinPaddingGroupIndex(int iPGIdx)
	{
		if(iPGIdx >= m_iPaddingGroupSize)
			throw new IllegalArgumentException("Min padding group index is too large: " + iPGIdx);
		m_iMinPaddingGroupIdx = iPGIdx;
	}

	@Override
	public void setOffsetAndLimit(int iOffset, int iLimit)
	{
		setOffsetAndLimit(iOffset, iLimit, false, false);
	}

	@Override
	public void setOffsetAndLimit(int iOffset, int iLimit, boolean bFireOffsetCh, boolean bFireLmtCh)
	{
		// The limit sentinel skips the offset-above-limit report, since it stands for the capacity
		// once setLimit resolves it.
		if((iOffset > iLimit && iLimit != -992365412))
		{
			DataSetUtils.reportError(this, "Invalid limit/offset, offset > limit: " + iOffset + "," + iLimit);
		}

		// The order avoids a temporary offset above the limit: with window 0..10 and a new window
		// 15..20, the limit goes to 20 first and then the offset to 15; with window 15..20 and new
		// 2..5, the offset drops to 2 first and then the limit to 5.
		if(iOffset < getLimit())
		{
			setOffset(iOffset, bFireOffsetCh);
			setLimit(iLimit, bFireLmtCh);
		}
		else
		{ // Set the limit first to prevent the offset overriding the limit
			setLimit(iLimit, bFireLmtCh);
			setOffset(iOffset, bFireOffsetCh);
		}
	}

	@Override
	public void reset()
	{
		// Without a mark the window resets to 0..0; with one, the marked window is restored and
		// the mark is dropped, so a second reset goes to 0..0.
		int iMark = 0;
		int iLmt = 0;
		if(m_oState != null)
		{
			iMark = getMarkedOffset();
			iLmt = getMarkedLimit();
			m_oState = null;
		}

		setOffsetAndLimit(iMark, iLmt, false, false);
	}

	@Override
	public void mark()
	{
		// The same holder is reused, so a later mark overwrites the earlier one.
		if(m_oState == null)
			m_oState = new MarkState();
		m_oState.markedOffset = getOffset();
		m_oState.markedLimit = getLimit();
	}

	public int getMarkedLimit()
	{
		// Both getters return -1 when no mark exists.
		return m_oState == null ? -1 : m_oState.markedLimit;
	}

	public int getMarkedOffset()
	{
		return m_oState == null ? -1 : m_oState.markedOffset;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object clone()
	{
		AbstractDataSet c;
		try
		{
			// Object.clone copies fields by reference, so the hint array and mark state are copied
			// again below so that changes on either set do not show in the other.
			c = (AbstractDataSet)super.clone();
			if(m_abPaddingGroupTypeHint != null)
			{
				final int iLen = m_abPaddingGroupTypeHint.length;
				c.m_abPaddingGroupTypeHint = new byte[iLen];
				System.arraycopy(m_abPaddingGroupTypeHint, 0, c.m_abPaddingGroupTypeHint, 0, iLen);
			}

			if(m_oState != null)
				c.m_oState = (MarkState)m_oState.clone();

			// The copy starts with no observers; otherwise both sets would share one observer list
			// and notify the same observers twice.
			c.m_oObsCtrl = null; // prevent duplicate observer
		}
		catch(final CloneNotSupportedException e)
		{
			// If Object.clone refuses, the method returns null rather than throwing.
			c = null;
		}

		return c;
	}

	@Override
	public DataSet<E> duplicate()
	{
		return (DataSet<E>)clone();
	}

	public DataSet<E> duplicateDeep()
	{
		// Derives an empty set with the same capacity and copies all values in without events,
		// giving storage of its own unlike duplicate.
		final DataSet<E> dsDup = derive(0, 0, getCapacity());
		dsDup.addAll(this, false);
		return dsDup;
	}

	// ----------------------------- Fire events ------------------------------------------------

	@Override
	public void fireLimitChanged(int iOldLmt, int iNewLmt)
	{
		if(m_oObsCtrl != null)
			m_oObsCtrl.notifyLimitChanged(this, iOldLmt, iNewLmt);
	}

	@Override
	public void fireLimitChangedFromObserved(DataSet<?> dsObserved, int iLmt)
	{
		// With a synchronizer the event is handed to it; otherwise this set fires its own limit
		// change with its current limit as both old and new value.
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.fireLimitChangedFromObserved(dsObserved, iLmt);
		}
		else
			fireLimitChanged(getLimit(), getLimit());
	}

	@Override
	public void fireOffsetChanged(int iOffset)
	{
		if(m_oObsCtrl != null)
			m_oObsCtrl.notifyOffsetChanged(this, iOffset);
	}

	@Override
	public void fireOffsetChangedFromObserved(DataSet<?> dsObserved, int iOffset)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.fireOffsetChangedFromObserved(dsObserved, iOffset);
		}
		else
			fireOffsetChanged(getOffset());
	}

	@Override
	public void fireDatumAdded(DataSet<?> dsSrc, int iIdx, double dData, int iNewCap)
	{
		// In mode -5 every call notifies and the counter is untouched; in mode -2 the counter is
		// advanced modulo the padding group size and only the call that brings it back to 0
		// notifies, so with group size 3 the first two calls are silent and the third fires.
		if(m_oObsCtrl != null && (m_bEventFiringMode == -5 || m_bEventFiringMode == -2 && (m_iEventAccumCount = ++m_iEventAccumCount % m_iPaddingGroupSize) == 0))
		{
			m_oObsCtrl.notifyDatumAdded(dsSrc, iIdx, dData, iNewCap);
		}
	}

	@Override
	public void fireDatumAddedFromObserved(DataSet<?> dsSrc, int iIdx, double dData, int iNewCap)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.fireDatumAddedFromObserved(dsSrc, iIdx, dData, iNewCap);
		}
		else
			fireDatumAdded(this, iIdx, dData, iNewCap);
	}

	@Override
	public void fireDatumUpdated(DataSet<?> dsSrc, int iIdx, double dData, int iNewCap)
	{
		if(m_oObsCtrl != null && (m_bEventFiringMode == -5 || m_bEventFiringMode == -2
				&& (m_iEventAccumCount = ++m_iEventAccumCount % m_iPaddingGroupSize) == 0))
		{
			m_oObsCtrl.notifyDatumUpdated(dsSrc, iIdx, dData, iNewCap);
		}
	}

	@Override
	public void fireDatumUpdatedFromObserved(DataSet<?> dsSrc, int iIdx, double dData, int iNewCap)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.fireDatumUpdatedFromObserved(dsSrc, iIdx, dData, iNewCap);
		}
		else
			fireDatumUpdated(this, iIdx, dData, iNewCap);
	}

	static void dumpInvalidPadding(int p)
	{
		// The message says below 0, but zero padding also gets here.
		System.err.println("Warning: creating data-set with invalid padding: " + p
				+ " < 0. Padding is required to be at least 1 value, correction performed automatically.");
	}

	static void log(String s)
	{
		System.err.println("[DS]: " + s);
	}

	@Override
	public DataSet<?> derviveSynchronizedSet(byte bSyncMode)
	{
		// The copy comes from duplicate, so it shares storage references with this set but has no
		// observers of its own.
		@SuppressWarnings("unchecked")
		final AbstractDataSet<E> dsSync = (AbstractDataSet<E>)duplicate();
		// A synchronized set share the same data, but not double the refcount
		dsSync.m_iRefCount = 0;
		dsSync.m_bSyncMode = bSyncMode;
		// The key is the source key, the suffix and the next counter value, for example "price"
		// becomes "price_SYNC_0" and the next copy "price_SYNC_1"; a null key gives "null_SYNC_0"
		// by Java string concatenation.
		dsSync.setKey(m_oKey + SYNC_SUFFIX + SYNC_ID.getAndIncrement());

		// A scaled copy is registered with the set its source observes, any other copy with this
		// set; addObserver raises that set's reference count and sets the copy's back link.
		if(dsSync instanceof ScaledDataSet)
		{
			final DataSet<?> dsSup = ((ScaledDataSet<E>)dsSync).getObservingSet();
			dsSup.addObserver(dsSync);
		}
		else
		{
			this.addObserver(dsSync);
		}

		// The marker stops clearResource on the copy from calling clearDataImpl on the storage it
		// shares.
		dsSync.m_bDerivedType = DERIVED_SYNCHRONIZED_SET;
		return dsSync;
	}

	public boolean isDerivedSet(DataSet<?> dsDerv)
	{
		// After unwrapping a scaled set to the set it observes, returns true only when this set is
		// among that set's observers and this set was itself made by derviveSynchronizedSet.
		if(dsDerv instanceof ScaledDataSet)
			dsDerv = ((ScaledDataSet<?>)dsDerv).getObservingSet();
		return isObserver(dsDerv) && m_bDerivedType == DERIVED_SYNCHRONIZED_SET;
	}

	@Override
	public DataSet<E> derive(int iOffset, int iLimit, int iCap)
	{
		return deriveImpl(iOffset, iLimit, iCap);
	}

	public abstract DataSet<E> deriveImpl(int iOffset, int iLimit, int iCap);

	@Override
	public DataCursor<E> deriveCursor(int iLdOffset, int iOffset, int iPad, int iPadGrp, int iLimit, double dMax, double dMin)
	{
		// The group-size ratio scales the padding ratio; for example padding 2, group 2, capacity
		// 100 asked for padding 4, group 1 gives 0.5, then 4/2/0.5 = 4, capacity 25 and offset 8
		// becomes 2.
		final double dLdScale = (double)iPadGrp / m_iPaddingGroupSize;
		final double dScale = (double)iPad / m_iPadding / dLdScale;
		final int iNewCap = (int)(m_iCapacity / dScale);
		// The new capacity is passed as both the limit and the capacity of the cursor.
		return new ResizablePaddedDataSet<E>(this, iLdOffset, (int)(iOffset / dScale), iPad, iPadGrp, iNewCap, iNewCap);
	}

	public DataSet<E> deriveView()
	{
		// Reuses this set's own layout, window, data type and extrema, so the view starts as a
		// same-shaped copy of the window.
		return deriveView(m_iLdOffset, m_iOffset, m_iPadding, m_iPaddingGroupSize, m_iLimit, getDataType(), getMax(), getMin());
	}

	@Override
	public DataSet<E> deriveView(int iLdOffset, int iOffset, int iPadding, int iPaddingGroupSize, int iLimit,
			byte bDerviedType, double dMax, double dMin)
	{
		return deriveView(iLdOffset, iOffset, iPadding, iPaddingGroupSize, iLimit, bDerviedType, dMax, dMin,
				(IndexMapper)null, (DatumAccessor)null);
	}

	protected ScaledDataSet<E> deriveViewImpl(int iLdOffset, int iOffset, int iPadding, int iPaddingGrpSize, int iLimit,
			int iCurrentLmt, byte bDerviedType, double dMax, double dMin, IndexMapper oIdxResolver,
			DatumAccessor oDataAccessor)
	{
		return new ScaledDataSet<E>(this, iLdOffset, iOffset, iPadding, iPaddingGrpSize, iLimit, iCurrentLmt,
				bDerviedType, dMax, dMin, oIdxResolver, oDataAccessor);
	}

	/**
	 * Derives from current data set, not from source data source. The derived set observes the current set.
	 */
	@Override
	public DataSet<E> deriveView(int iLdOffset, int iOffset, int iPadding, int iPaddingGroupSize, int iLimit,
			byte bDerviedType, double dMax, double dMin, IndexMapper oIdxResolver, DatumAccessor oDataAccessor)
	{
		iOffset = resolveSymbolicOffset(iOffset);
		iLimit = resolveSymbolicLimit(iLimit);

		// Offset, limit and current limit are divided by the ratio and truncated, and both limits
		// then have the scaled leading offset taken off; for example ratio 2, leading offset 4,
		// offset 10, limit 20 give 2, 5 and 10-2=8.
		final double dLdRatio = DataSetUtils.computeScale(iPadding, iPaddingGroupSize, m_iPadding, m_iPaddingGroupSize);
		final int iScaledLdOffset = (int)(iLdOffset / dLdRatio);

		final ScaledDataSet<E> dsDerv = deriveViewImpl(iLdOffset, (int)(iOffset / dLdRatio), iPadding, iPaddingGroupSize,
				(int)(iLimit / dLdRatio) - iScaledLdOffset, (int)(m_iLimit / dLdRatio) - iScaledLdOffset,
				bDerviedType, dMax, dMin, oIdxResolver, oDataAccessor);

		// Registering the view raises this set's reference count and sets the view's back link to
		// this set.
		addObserver(dsDerv);

		return dsDerv;
	}

	@Override
	public DataSet<E> deriveView(Filter2 oFilter)
	{
		if(oFilter == null)
		{
			// deriveView registered the view as an ordinary observer and raised the reference
			// count; deleting it drops the count again, and addFinalObserver here does not raise
			// it.
			final DataSet<E> dsView = deriveView();
			// Move the view to the final observers
			deleteObserver(dsView);
			addFinalObserver(dsView);
			return dsView;
		}
		// A filtered view is added as a final observer only, so it does not change the reference
		// count.
		final FilteredDataSet<E> dsFiltered = new FilteredDataSet<E>(this, oFilter);
		addFinalObserver(dsFiltered);
		return dsFiltered;
	}

	// ------------------------ Observer ------------------------------------
	@Override
	public void addFinalObserver(DataSetObserver dsObs)
	{
		// Final observers are notified before ordinary ones in every ObserverNotifier broadcast.
		if(m_oObsCtrl == null)
			m_oObsCtrl = new ObserverNotifier();

		m_oObsCtrl.addFinalObserver(dsObs);
	}

	@Override
	public void addObserver(DataSetObserver dsObs)
	{
		if(m_oObsCtrl == null)
			m_oObsCtrl = new ObserverNotifier();

		m_oObsCtrl.addObserver(dsObs);
		// The back link is only set on observers that extend this class; clearResource later uses
		// it to unregister.
		if(dsObs instanceof AbstractDataSet)
		{
			((AbstractDataSet<?>)dsObs).m_dsObserving = this;
		}

		// Increase the reference count of the observed set.
		incrementRefCount();
	}

	@Override
	public boolean deleteObserver(DataSetObserver dsObs)
	{
		if(m_oObsCtrl != null)
		{
			final boolean b = m_oObsCtrl.deleteObserver(dsObs);
			// The count only drops when the observer was actually removed.
			if(b)
				decrementRefCount();
			return b;
		}

		return false;
	}

	/**
	 * The reference counter is increased when a observer/synchronized set registers, and is decreased when a
	 * observed/synchronizer set deregisters.
	 */
	@Override
	public void incrementRefCount()
	{
		m_iRefCount++;
	}

	/**
	 * Decreases the reference count of current DataSet.
	 * 
	 * @see #deleteObserver(DataSetObserver)
	 */
	@Override
	public void decrementRefCount()
	{
		m_iRefCount--;
	}

	void decrementRefCount(int withC)
	{
		// Subtracts several references at once and clamps at zero, for example count 2 minus 5
		// gives 0.
		if((m_iRefCount = m_iRefCount - withC) < 0)
			m_iRefCount = 0;
	}

	@Override
	public boolean isEmptyRefCount()
	{
		return m_iRefCount <= 0;
	}

	public boolean isObserver(DataSet<?> dsOb)
	{
		// Compares by identity across the other set's observer iterator; a set with no observers
		// yields null and the result is false.
		Iterator<DataSetObserver> iter = dsOb.getObserverIterator();
		if(iter != null)
			while(iter.hasNext())
				if(iter.next() == this)
					return true;

		return false;
	}

	public void deleteAllObserver()
	{
		// Removes every observer without changing the reference count.
		if(m_oObsCtrl != null)
			m_oObsCtrl.clear();
	}

	@Override
	public void clearResource()
	{
		if(m_oState != null)
			m_oState = null;

		if(m_dsSynchronizer != null)
		{
			// The field is cleared before the synchronizer is cleared, so a call back into this
			// set during that step finds no synchronizer.
			final DataSetListener tmp = m_dsSynchronizer;
			m_dsSynchronizer = null;
			if(tmp instanceof ResourceOwner)
			{
				((ResourceOwner)tmp).clearResource();
			}
		}

		// Unregisters from the observed set, which lowers that set's reference count.
		if(m_dsObserving != null && m_dsObserving.deleteObserver(this))
		{
			m_dsObserving.isEmptyRefCount();
		}

		// Storage is released at most once; isClearing reports true while clearDataImpl runs, and
		// derived synchronized sets skip the release.
		if(!m_bIsCleared)
		{
			m_bIsClearing = true;
			if(m_bDerivedType == ORINDARY_SET)
				clearDataImpl();
			m_bIsCleared = true;
			m_bIsClearing = false;
		}

		// Views are cleared while the notifier still exists, since clearAllView reads its
		// observers; the notifier is dropped only afterwards, with the count lowered by the
		// observers it held.
		clearAllView();

		if(m_oObsCtrl != null)
		{
			decrementRefCount(m_oObsCtrl.size());
			m_oObsCtrl.clear();
			m_oObsCtrl = null;
		}
	}

	/**
	 * Clears the resources of the derived views; other observing sets drop their synchronize state.
	 */
	@Override
	public void clearAllView()
	{
		if(m_oObsCtrl == null || m_oObsCtrl.size() <= 0)
			return;
		// Works on a snapshot because clearing a view unregisters it from this set and changes the
		// live list.
		final DataSetObserver[] oArr = m_oObsCtrl.toArray();
		for(final DataSetObserver obs : oArr)
		{
			try
			{
				// Scaled and dependent views are cleared completely; other observing data sets
				// only get sync mode 16, and any failure is printed so the remaining observers are
				// still handled.
				if(obs instanceof ScaledDataSet || obs instanceof DependentDataSet)
					((DataSet<?>)obs).clearResource();
				else if(obs instanceof AbstractDataSet)
				{ // Cancel synchronize state
					((AbstractDataSet<?>)obs).m_bSyncMode = 16;
				}
			}
			catch(final Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	public void clearViewSort()
	{
		// Removes the sorting mapper and goes back to the wrapped one.
		restoreSortedIndexResolver();
	}

	/**
	 * Release the data repository.
	 */
	void releaseData()
	{
		clearDataImpl();
	}

	protected abstract void clearDataImpl();

	@Override
	public void dataAdded(DataSet<?> ds, int idxFrom, int idxTo, int iNewCap)
	{
		// With a synchronizer all handling is left to it; otherwise each set sync bit copies one
		// aspect of the source.
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.dataAdded(ds, idxFrom, idxTo, iNewCap);
		}
		else
		{
			// Sync mode bits: 4 size, 1 offset, 2 limit
			if(BitFlags.isSet(m_bSyncMode, 4))
			{
				// Fields are written directly, so no range check, dirty bit or event follows; only
				// correctOffsetAndLimit goes through the setters.
				m_iCapacity = iNewCap;
				correctOffsetAndLimit(iNewCap);
			}

			if(BitFlags.isSet(m_bSyncMode, 1))
				m_iOffset = ds.getOffset();

			if(BitFlags.isSet(m_bSyncMode, 2))
				m_iLimit = ds.getLimit();
		}
	}

	@Override
	public void dataInserted(DataSet<?> ds, int idxFrom, int idxTo, int iNewCap)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.dataInserted(ds, idxFrom, idxTo, iNewCap);
		}
		else
		{
			if(BitFlags.isSet(m_bSyncMode, 4))
			{
				m_iCapacity = iNewCap;
				correctOffsetAndLimit(iNewCap);
			}

			// Unlike dataAdded, the inserted range itself becomes the offset and limit rather than
			// the source's window.
			if(BitFlags.isSet(m_bSyncMode, 1))
				m_iOffset = idxFrom;

			if(BitFlags.isSet(m_bSyncMode, 2))
				m_iLimit = idxTo;
		}
	}

	@Override
	public void dataUpdated(DataSet<?> ds, int idxFrom, int idxTo, int iNewCap)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.dataUpdated(ds, idxFrom, idxTo, iNewCap);
		}
	}

	@Override
	public void limitChanged(DataSet<?> ds, int idxTo)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.limitChanged(ds, idxTo);
		}
		else if(BitFlags.isSet(m_bSyncMode, 2))
		{
			// Uses the setters with events on, so the change passes on to this set's own
			// observers.
			setLimit(idxTo, true);
		}
	}

	@Override
	public void offsetChanged(DataSet<?> ds, int idxFrom)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.offsetChanged(ds, idxFrom);
		}
		else if(BitFlags.isSet(m_bSyncMode, 1))
		{
			setOffset(idxFrom, true);
		}
	}

	@Override
	public void datumAdded(DataSet<?> ds, int iIdx, double d, int iNewCap)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.datumAdded(ds, iIdx, d, iNewCap);
		}
		else
		{
			// Only the capacity is synced for single-value additions; offset and limit are left as
			// they are.
			if(BitFlags.isSet(m_bSyncMode, 4))
			{
				m_iCapacity = iNewCap;
				correctOffsetAndLimit(iNewCap);
			}
		}
	}

	@Override
	public void datumUpdated(DataSet<?> ds, int iIdx, double d)
	{
		if(m_dsSynchronizer != null)
			m_dsSynchronizer.datumUpdated(ds, iIdx, d);
	}

	/**
	 * Use binary search based on {@link Functions#BSEARCH(DataSet, double)}, with a prerequisite: this set has been
	 * sorted in ascending order.
	 */
	@Override
	public int binarySearch(double dV)
	{
		return Functions.BSEARCH(this, dV);
	}

	/**
	 * Use linear search based on {@link Functions#LSEARCH(DataSet, double, int)}.
	 */
	@Override
	public int indexOf(double d)
	{
		// Runs a linear search with a fixed third argument of 4.
		return Functions.LSEARCH(this, d, 4);
	}

	@Override
	public int floorIndex(double dMin)
	{
		return Functions.FLOORSEARCH(this, dMin, m_oSearchClause);
	}

	/**
	 * @see #floorIndex(double)
	 */
	public int floorIndex(double dMin, boolean bSearchFromOffset)
	{
		// True searches from the offset using the stored search clause; false uses the search
		// without that adjustment.
		if(bSearchFromOffset)
			return Functions.FLOORSEARCH(this, dMin, m_oSearchClause);
		return Functions.UNADJUSTEDFLOORSEARCH(this, dMin);
	}

	@Override
	public int ceilingIndex(double dMax)
	{
		return Functions.CEILINGSEARCH(this, dMax, m_oSearchClause);
	}

	/**
	 * @see #ceilingIndex(double)
	 */
	public int ceilingIndex(double dMax, boolean bSearchFromOffset)
	{
		if(bSearchFromOffset)
			return Functions.CEILINGSEARCH(this, dMax, m_oSearchClause);
		return Functions.UNADJUSTEDCEILINGEARCH(this, dMax);
	}

	@Override
	public void addAll(DataSet<?> fromDS, boolean bFire)
	{
		if(fromDS == null)
			return;
		// New values go after the current limit; capacity is grown first to hold limit plus the
		// source length, and a sorted view is lifted so writes go to the unsorted layout.
		final int len = fromDS.getLength();
		final int offset = getLimit();
		final int end = len + offset;
		ensureCapacity(end, (byte) 0);

		final boolean bHasDirtySortFlag = m_bSortedView;
		if(bHasDirtySortFlag)
		{ // Prevent internal fire ...
			markAndClearViewSort();
		}

		final byte dType = getDataType();
		// The copy fast paths need the same data type, leading offset, padding and group size, and
		// then also matching storage kinds.
		if(dType == fromDS.getDataType() && m_iLdOffset == fromDS.getLeadingOffset()
				&& m_iPaddingGroupSize == fromDS.getPaddingGroupSize() && m_iPadding == fromDS.getPadding())
		{
			if(this instanceof IntDataSet && fromDS instanceof IntDataSet)
			{
				// Copies the raw int arrays from the source's first mapped index to the mapped
				// end, after moving the limit to make room.
				final int[] oThisInternal = (int[])this.getData(); // Does not determine the ref & check clear state
				final int[] oFromInternal = (int[])fromDS.getData();
				final int iFrom = fromDS.mapToGetIndex(0);
				final int iEnd = fromDS.mapToGetIndex(fromDS.getLimit() - fromDS.getOffset());
				final int iToOffset = mapToGetIndex(offset - getOffset());
				setLimit(fromDS.getLength() + offset);
				System.arraycopy(oFromInternal, iFrom, oThisInternal, iToOffset, iEnd - iFrom);
			}
			else if(this instanceof BufferDataSet && fromDS instanceof BufferDataSet)
			{
				final ByteBuffer oThisInternal = (ByteBuffer)getData();
				final ByteBuffer oFromInternal = ((ByteBuffer)fromDS.getData());

				int iToOffset = mapToGetIndex(offset - getOffset());
				// slice covers the source buffer from its current position to its limit; the
				// target's position is moved to the write point and put back afterwards, since put
				// moves it.
				final ByteBuffer oSliceFrom = oFromInternal.slice();
				try
				{
					setLimit(fromDS.getLength() + offset);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// Restore the position afterwards
				final int iInternalPos = oThisInternal.position();
				((Buffer)oThisInternal).position(iToOffset);
				oThisInternal.put(oSliceFrom);
				((Buffer)oThisInternal).position(iInternalPos);
			}
			else
			{
				// Falls back to one add per value with events off, reading the source from index 0
				// up.
				for(int i = offset; i < end; i++)
					this.addDatum(fromDS.getDatum(i - offset), false);
			}
		}
		else
		{
			for(int i = offset; i < end; i++)
				this.addDatum(fromDS.getDatum(i - offset), false);
		}

		// One added event covers the whole appended range, with its end passed as the new
		// capacity.
		if(bFire)
			fireDataAdded(this, offset, end, end);

		if(bHasDirtySortFlag)
			resetViewSort();
	}

	public void insertAll(DataSet<?> fromDS, boolean bFire)
	{
		insertAll(fromDS, 0, bFire);
	}

	/**
	 * @see #addAll(DataSet, boolean)
	 */
	public void insertAll(DataSet<?> fromDS, int iInsertPt, boolean bFire)
	{
		if(fromDS == null)
			return;
		final int iInsertOffset = iInsertPt;

		if(iInsertOffset >= m_iCapacity)
			DataSetUtils.reportError(this, "#insertAll: " + iInsertOffset + "> cap: " + m_iCapacity);

		final int len = fromDS.getLength();
		final int iNewCap = getCapacity() + len;
		// Inserting at 0 grows with pad mode 1, any other point with mode 0; the loop then writes
		// over positions iInsertPt onwards and moves no existing values itself.
		if(iInsertPt == 0)
			ensureCapacity(iNewCap, (byte)1);
		else
			ensureCapacity(iNewCap, (byte)0);

		final boolean bHasDirtySortFlag = m_bSortedView;
		if(bHasDirtySortFlag)
		{
			markAndClearViewSort();
		}
		int iFromPos = 0;
		final int end = iInsertOffset + len;
		for(int i = iInsertOffset; i < end; i++)
		{
			this.setDatum(i, fromDS.getDatum(iFromPos++));
		}

		if(bFire)
			fireDataInserted(this, iInsertOffset, end, m_iCapacity);

		if(bHasDirtySortFlag)
			resetViewSort(); // Sort after insertion
	}

	public int setAll(DataSet<?> fromDS, int iInsertPt, boolean bFire)
	{
		int iFromPos = 0;
		if(fromDS == null)
			return 0;
		final int len = fromDS.getLength();
		final int limit = getLimit();
		if(iInsertPt >= limit)
			DataSetUtils.reportError(this, "#setAll: " + iInsertPt + "> limit: " + m_iLimit);

		final boolean bHasDirtySortFlag = m_bSortedView;
		if(bHasDirtySortFlag)
		{
			markAndClearViewSort();
		}
		int i;
		// Stops at whichever ends first, the limit or the source; for example limit 10, start 7
		// and a source of 5 write indices 7 to 9 and return 3.
		for(i = iInsertPt; i < limit && iFromPos < len; i++, iFromPos++)
		{
			setDatum(i, fromDS.getDatum(iFromPos));
		}

		if(bFire)
			fireDataUpdated(this, iInsertPt, i, getCapacity());
		if(bHasDirtySortFlag)
			resetViewSort();
		return iFromPos;
	}

	public void viewSort()
	{
		// Sorts with the default key index -1, direction -1 and algorithm 5.
		viewSort(-1, (byte)-1, 5);
	}

	/**
	 * Sort data view, do not affect the original data source. See {@link #viewSort()}
	 */
	public void viewSort(int iSortIdx, byte bSortValDirection, int iAlgorithm)
	{
		viewSort(iSortIdx, bSortValDirection, iAlgorithm, (DataSet<?>)null);
	}

	public void viewSort(int iSortIdx, byte bSortValDirection, int iAlgorithm, DataSet<?> arrExtraKey)
	{
		// QSORT yields an index set; the mapper is wrapped around the current one and the index
		// set is kept for mapToSortedIndex.
		final DataSet<?> sortedIdx = Functions.QSORT(this, arrExtraKey, iSortIdx, bSortValDirection, true, iAlgorithm);
		m_oIdxResolver = DataSetUtils.createSortedMapper(this, sortedIdx, m_oIdxResolver, iSortIdx == -1);
		m_dsIndexing = sortedIdx;
		m_bSortedView = true;
	}

	@Override
	@Deprecated
	public void markAndClearViewSort()
	{
		// Puts the sorting mapper aside and unwraps it, so following writes use the unsorted
		// layout; resetViewSort then brings the saved mapper back.
		if(m_bSortedView)
		{
			saveIndexResolver();
			restoreSortedIndexResolver();
		}
	}

	@Override
	@Deprecated
	public void resetViewSort()
	{
		// Only acts while the sort is lifted, so calling it on a set that is still sorted changes
		// nothing.
		if(!m_bSortedView)
			restoreSavedIndexResolver();
	}

	@Override
	public int mapToUnsortedGetIndex(int iIdx)
	{
		return m_oIdxResolver.mapToDataIndex(this, iIdx);
	}

	@Override
	public int mapToSortedIndex(int iAbsIdx)
	{
		if(m_bSortedView && m_dsIndexing != null)
		{
			// Searches the index set for the absolute index by value; an unsorted set returns the
			// index as given.
			return m_dsIndexing.indexOf(iAbsIdx);
		}

		return iAbsIdx;
	}

	public void saveIndexResolver()
	{
		m_oSavedIdxResolver = m_oIdxResolver;
	}

	public void restoreSavedIndexResolver()
	{
		// Restoring a delegating mapper also marks the view as sorted again, undoing
		// markAndClearViewSort.
		if(m_oSavedIdxResolver != null && m_oIdxResolver != m_oSavedIdxResolver)
		{
			m_oIdxResolver = m_oSavedIdxResolver;
			// for delegate mapper reset.
			if(m_oIdxResolver instanceof IndexMapper.DelegatingMapper)
			{
				m_bSortedView = true;
			}
		}
	}

	public void restoreSortedIndexResolver()
	{
		if(m_bSortedView)
		{
			final IndexMapper oResolver = m_oIdxResolver;
			// The sorted flag is cleared even when the mapper is not a delegating one and only a
			// warning is given.
			if(oResolver instanceof IndexMapper.DelegatingMapper)
				m_oIdxResolver = ((IndexMapper.DelegatingMapper)oResolver).getDelegate();
			else
				DataSetUtils.reportWarning(this, "Inconsistent index resolver for sorted view, unable to restore to normal situation");
			m_bSortedView = false;
		}
	}

	public int mapToSetIndex(int iIdx)
	{
		return m_oIdxResolver.mapToSetIndex(this, iIdx);
	}

	@Override
	public int mapToGetIndex(final int iIdx)
	{
		return m_oIdxResolver.mapToGetIndex(this, iIdx);
	}

	@Override
	public int mapToGetIndex(final int iIdx, boolean bUnsorted)
	{
		return bUnsorted ? mapToUnsortedGetIndex(iIdx) : mapToGetIndex(iIdx);
	}

	@Override
	public void fireDataInserted(DataSet<?> dsSrc, int iStartIdx, int iEndIdx, int iNewCap)
	{
		if(m_oObsCtrl != null && (m_bEventFiringMode == -5 || m_bEventFiringMode == -2))
		{
			if(m_bEventFiringMode == -2)
			{
				// In mode -2 the range length is added to the counter modulo the group size, and
				// ranges shorter than one padding group are not sent on; for example group size 4
				// and range 0..2 are held back.
				m_iEventAccumCount = m_iEventAccumCount + (iEndIdx - iStartIdx);
				m_iEventAccumCount = m_iEventAccumCount % m_iPaddingGroupSize;
				if(iEndIdx - iStartIdx < m_iPaddingGroupSize)
					return;// Suppress
			}

			m_oObsCtrl.notifyDataEvent(dsSrc, iStartIdx, iEndIdx, iNewCap, (byte)0);
		}
	}

	@Override
	public void fireDataInsertedFromObserved(DataSet<?> dsSrc, int iStartIdx, int iEndIdx, int iNewCap)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.fireDataInsertedFromObserved(dsSrc, iStartIdx, iEndIdx, iNewCap);
		}
		else
			fireDataInserted(this, iStartIdx, iEndIdx, iNewCap);
	}

	@Override
	public void fireDataUpdated(DataSet<?> dsSrc, int iStartIdx, int iEndIdx, int iNewCap)
	{
		if(m_oObsCtrl != null && (m_bEventFiringMode == -5 || m_bEventFiringMode == -2))
		{
			if(m_bEventFiringMode == -2)
			{
				m_iEventAccumCount = m_iEventAccumCount + (iEndIdx - iStartIdx);
				m_iEventAccumCount = m_iEventAccumCount % m_iPaddingGroupSize;
				// Possible Fire-updated all
				if(iEndIdx - iStartIdx < m_iPaddingGroupSize && (iEndIdx != 0 || iStartIdx != 0))
					return;// Suppress
			}

			m_oObsCtrl.notifyDataEvent(dsSrc, iStartIdx, iEndIdx, iNewCap, (byte)1);
		}
	}

	@Override
	public void fireDataUpdatedFromObserved(DataSet<?> dsSrc, int iStartIdx, int iEndIdx, int iNewCap)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.fireDataUpdatedFromObserved(dsSrc, iStartIdx, iEndIdx, iNewCap);
		}
		else
			fireDataUpdated(this, iStartIdx, iEndIdx, iNewCap);
	}

	@Override
	public void fireDataAdded(DataSet<?> dsSrc, int iStartIdx, int iEndIdx, int iNewCap)
	{
		if(m_oObsCtrl != null && (m_bEventFiringMode == -5 || m_bEventFiringMode == -2))
		{
			if(m_bEventFiringMode == -2)
			{ // Fire after accumulate is match padding group size
				m_iEventAccumCount = m_iEventAccumCount + (iEndIdx - iStartIdx);
				m_iEventAccumCount = m_iEventAccumCount % m_iPaddingGroupSize;
				if(iEndIdx - iStartIdx < m_iPaddingGroupSize)
					return; // Suppress
			}
			m_oObsCtrl.notifyDataEvent(dsSrc, iStartIdx, iEndIdx, iNewCap, (byte)2);
		}
	}

	@Override
	public void fireDataAddedFromObserved(DataSet<?> dsSrc, int iStartIdx, int iEndIdx, int iNewCap)
	{
		if(m_dsSynchronizer != null)
		{
			m_dsSynchronizer.fireDataAddedFromObserved(dsSrc, iStartIdx, iEndIdx, iNewCap);
		}
		else
			fireDataAdded(this, iStartIdx, iEndIdx, iNewCap);
	}

	public boolean identical(DataSet<?> ds)
	{
		// Compares layout, window, extremum indices and values, then every value; a NaN maximum or
		// minimum never compares equal.
		return ds != null && m_iLdOffset == ds.getLeadingOffset() && m_iOffset == ds.getOffset()
				&& m_iPaddingGroupSize == ds.getPaddingGroupSize() && m_iPadding == ds.getPadding()
				&& m_iLimit == ds.getLimit() && m_iMaxIndex == ds.getMaxIndex() && m_iMinIndex == ds.getMinIndex()
				&& getMax() == ds.getMax() && getMin() == ds.getMin()
				&& dataEqual(ds);
	}

	public boolean dataEqual(DataSet<?> ds)
	{
		// Values are compared with != on doubles, so any NaN makes the sets differ while 0.0 and
		// -0.0 count as equal.
		if(ds == null)
			return false;
		if(ds == this)
			return true;
		if(ds.getLength() != getLength())
			return false;
		final int iLmt = ds.getLength();
		for(int i = 0; i < iLmt; i++)
			if(getDatum(i) != ds.getDatum(i))
				return false;
		return true;
	}

	/**
	 * Event type: 0 inserted, 1 updated, 2 added.
	 */
	class ObserverNotifier extends ObserverList<DataSetObserver>
	{
		@Override
		protected DataSetObserver[] newArray(int iSize)
		{
			return new DataSetObserver[iSize];
		}

		/**
		 * Final observers are notified before ordinary ones, each through notifyDataEventTo.
		 */
		void notifyDataEvent(DataSet<?> dsSrc, int iStartIdx, int iEndIdx, int iNewCap, byte bType)
		{
			notifyDataEventTo(dsSrc, iStartIdx, iEndIdx, iNewCap, bType, super.getFinalObservers());
			notifyDataEventTo(dsSrc, iStartIdx, iEndIdx, iNewCap, bType, super.getObservers());
		}

		void notifyDataEventTo(DataSet<?> dsSrc, int iStartIdx, int iEndIdx, int iNewCap, byte bType, DataSetObserver[] arr)
		{
			if(arr == null)
				return;

			int i, len = arr.length;
			// The first pass gives every observer its direct callback; only then does the second
			// pass ask data-set and listener observers to re-fire to their own observers, so all
			// direct observers are updated before the event goes further down.
			for(i = 0; i < len; i++)
			{
				try
				{
					switch(bType)
					{
						case 0:
							arr[i].dataInserted(dsSrc, iStartIdx, iEndIdx, iNewCap);
							break;
						case 1:
							arr[i].dataUpdated(dsSrc, iStartIdx, iEndIdx, iNewCap);
							break;
						case 2:
							arr[i].dataAdded(dsSrc, iStartIdx, iEndIdx, iNewCap);
							break;
					}
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}

			for(i = 0; i < len; i++)
			{
				try
				{
					if(arr[i] instanceof DataSet)
					{
						final DataSet<?> ds = (DataSet<?>)arr[i];
						switch(bType)
						{
							case 0:
								ds.fireDataInsertedFromObserved(dsSrc, iStartIdx, iEndIdx, iNewCap);
								break;
							case 1:
								ds.fireDataUpdatedFromObserved(dsSrc, iStartIdx, iEndIdx, iNewCap);
								break;
							case 2:
								ds.fireDataAddedFromObserved(dsSrc, iStartIdx, iEndIdx, iNewCap);
								break;
						}
					}
					else if(arr[i] instanceof DataSetListener)
					{
						final DataSetListener ds = (DataSetListener)arr[i];
						switch(bType)
						{
							case 0:
								ds.fireDataInsertedFromObserved(dsSrc, iStartIdx, iEndIdx, iNewCap);
								break;
							case 1:
								ds.fireDataUpdatedFromObserved(dsSrc, iStartIdx, iEndIdx, iNewCap);
								break;
							case 2:
								ds.fireDataAddedFromObserved(dsSrc, iStartIdx, iEndIdx, iNewCap);
								break;
						}
					}

				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
		}

		void notifyDatumAdded(DataSet<?> dsSrc, int i, double d, int iNewCap)
		{
			notifyDatumAddedTo(dsSrc, i, d, iNewCap, super.getFinalObservers());
			notifyDatumAddedTo(dsSrc, i, d, iNewCap, super.getObservers());
		}

		void notifyDatumAddedTo(DataSet<?> dsSrc, int i, double d, int iNewCap, DataSetObserver[] arr)
		{
			if(arr == null)
				return;
			int j, len = arr.length;
			for(j = 0; j < len; j++)
			{
				try
				{
					arr[j].datumAdded(dsSrc, i, d, iNewCap);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}

			// Re-fires through data-set observers first and listeners otherwise; an observer that
			// is both goes through the data-set path only.
			for(j = 0; j < len; j++)
			{
				try
				{
					if(arr[j] instanceof DataSet)
						((DataSet<?>)arr[j]).fireDatumAddedFromObserved(dsSrc, i, d, iNewCap);
					else if(arr[j] instanceof DataSetListener)
						((DataSetListener)arr[j]).fireDatumAddedFromObserved(dsSrc, i, d, iNewCap);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}

		}

		void notifyDatumUpdated(DataSet<?> dsSrc, int i, double d, int iNewCap)
		{
			notifyDatumUpdatedTo(dsSrc, i, d, iNewCap, super.getFinalObservers());
			notifyDatumUpdatedTo(dsSrc, i, d, iNewCap, super.getObservers());
		}

		void notifyDatumUpdatedTo(DataSet<?> dsSrc, int iIdx, double d, int iNewCap, DataSetObserver[] arr)
		{
			if(arr == null)
				return;

			int i, len = arr.length;
			for(i = 0; i < len; i++)
			{
				try
				{
					arr[i].datumUpdated(dsSrc, iIdx, d);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}

			for(i = 0; i < len; i++)
			{
				try
				{
					if(arr[i] instanceof DataSet)
						((DataSet<?>)arr[i]).fireDatumUpdatedFromObserved(dsSrc, iIdx, d, iNewCap);
					else if(arr[i] instanceof DataSetListener)
						((DataSetListener)arr[i]).fireDatumUpdatedFromObserved(dsSrc, iIdx, d, iNewCap);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}

		}

		void notifyLimitChanged(DataSet<?> dsSrc, int iOldLmt, int iNewLmt)
		{
			notifyLimitChangedTo(dsSrc, iOldLmt, iNewLmt, super.getFinalObservers());
			notifyLimitChangedTo(dsSrc, iOldLmt, iNewLmt, super.getObservers());
		}

		void notifyLimitChangedTo(DataSet<?> dsSrc, int iOldLmt, int iNewLmt, DataSetObserver[] arr)
		{
			if(arr == null)
				return;

			int i, len = arr.length;
			for(i = 0; i < len; i++)
			{
				try
				{
					arr[i].limitChanged(dsSrc, iNewLmt);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}

			// The limit re-fire pass only covers observers that are data sets; listeners get only
			// the direct callback.
			for(i = 0; i < len; i++)
			{
				try
				{
					if(arr[i] instanceof DataSet)
					{
						((DataSet<?>)arr[i]).fireLimitChangedFromObserved(dsSrc, iNewLmt);
					}
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}

		}

		void notifyOffsetChanged(DataSet<?> dsSrc, int iOffset)
		{
			notifyOffsetChangedTo(dsSrc, iOffset, super.getFinalObservers());
			notifyOffsetChangedTo(dsSrc, iOffset, super.getObservers());
		}

		void notifyOffsetChangedTo(DataSet<?> ds, int iOffset, DataSetObserver[] arr)
		{
			if(arr == null)
				return;

			// Offset changes get a single direct pass with no re-fire to the observers' own
			// observers.
			int k, len = arr.length;
			for(k = 0; k < len; k++)
			{
				try
				{
					arr[k].offsetChanged(ds, iOffset);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	Tagged<E> getPool()
	{
		// Always returns null here; the pool field is not read.
		return null;
	}

	/**
	 * Holds the window saved by mark; its shallow clone is a full copy since it has only two int
	 * fields.
	 */
	private static class MarkState implements Cloneable
	{
		int markedOffset;

		int markedLimit;

		@Override
		protected Object clone()
		{
			try
			{
				return super.clone();
			}
			catch(CloneNotSupportedException e)
			{
				return null;
			}
		}
	}

	@Override
	public String toString()
	{
		final StringBuilder oBld = new StringBuilder();
		// The text comes from DataSetPrinter starting at indent 0.
		DataSetPrinter.print(this, 0, oBld);
		return oBld.toString();
	}

}
