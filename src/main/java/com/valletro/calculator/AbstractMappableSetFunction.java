/*
 * Runs source change events through an index mapping from source positions to result positions,
 * then recalculates and notifies listeners in result terms. Each incoming event validates the
 * source index, sizes the result to the mapped length and maps the affected region twice, once for
 * each side. It then calls calculateBySyncMode between its start and end hooks. Each fire method
 * takes the context's lock, maps the same way and hands both coordinate sets to a protected
 * overload that subclasses may replace. The base Context maps every index and length to itself, so
 * a subclass changes the correspondence by overriding its map methods.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

public abstract class AbstractMappableSetFunction<Fx extends AbstractMappableSetFunction.Context> extends AbstractSetFunction<Fx> {

    private static final boolean DEBUG = false;

    /**
     * Holds the mapping rules; here every index and length maps to itself, and the region methods
     * ignore the type code.
     */
    public static class Context extends AbstractSetFunction.AbstractSetContext {

        /**
         * Scratch pair [start, end] returned by both region mappers; each mapping call overwrites
         * the previous pair.
         */
        private int[] aiIndex;

        public Context(AbstractSetFunction<?> oCaller) {
            super(oCaller);
        }

        public Context(AbstractSetFunction<?> oCaller, int iMemSize) {
            super(oCaller, iMemSize);
        }

        /**
         * Allocated on first use and then reused. Every caller in this class copies both elements
         * into locals before making the next mapping call, so the source pair is read before the
         * result pair replaces it.
         */
        protected final int[] getLocalIndex() {
            if (aiIndex == null) {
                aiIndex = new int[2];
            }
            return aiIndex;
        }

        /**
         * The type code tells which event asked: append 1, update 2, add 3, insert 4, data update
         * 5, offset 6, limit 7. This base version ignores it and maps both ends through mapSrc2Fx.
         */
        protected int[] mapAffectedRegionFxByType(int iStart, int iEnd, byte dType) {
            final int[] aiIndex = this.getLocalIndex();
            aiIndex[0] = mapSrc2Fx(iStart);
            aiIndex[1] = mapSrc2Fx(iEnd);
            return aiIndex;
        }

        /**
         * On the source side, the base class returns the region unchanged.
         */
        protected int[] mapAffectedRegionSrcByType(int iStart, int iEnd, byte dType) {
            final int[] aiIndex = this.getLocalIndex();
            aiIndex[0] = iStart;
            aiIndex[1] = iEnd;
            return aiIndex;
        }

        protected int mapFx2Src(int iFxIdx) {
            return iFxIdx;
        }

        /**
         * Maps a source length to a result length; callers clamp a negative answer to 0.
         */
        protected int mapLengthSrc2Fx(int iSrcLen) {
            return iSrcLen;
        }

        protected int mapSrc2Fx(int iSrcIdx) {
            return iSrcIdx;
        }
    }

    /**
     * Should both changes in result and source correspond with the range given (range mapped from [iStart, iEnd] of Source to [iMapFxStart, iMapFxEnd] of Result)
     */
    @Override
    public final void addData(Fx oContext, int iId, int iStart, int iEnd) {
        // The event is dropped unless the index maps to a non-negative result position and a
        // result exists. The result is then grown to, and limited at, the mapped length of iEnd;
        // with the identity map, iEnd = 10 gives capacity at least 10 and limit 10.
        if (!validate(oContext, iId)) {
            return;
        }
        // [1] Calculate Mapping indices - mLength, mStart, mEnd
        int mLength = Math.max(0, oContext.mapLengthSrc2Fx(iEnd));
        DataSet<?> oSrcResult = oContext.getResult();
        oSrcResult.ensureCapacity(mLength);
        oSrcResult.setLimit(mLength);

        // Both region calls share one array, so the source pair is copied out before the
        // result-side call overwrites it.
        int[] aiMapping = oContext.mapAffectedRegionSrcByType(iId, iStart, (byte) 3);
        int iAffectedArea_Start = aiMapping[0];
        int iAffectedArea_End = aiMapping[1];
        aiMapping = oContext.mapAffectedRegionFxByType(iId, iStart, (byte) 3);
        int iMapFxStart = aiMapping[0];
        int iMapFxEnd = aiMapping[1];
        // Any Throwable from the start hook or the calculation is printed and swallowed. The
        // caller never sees it, and the end hook always runs, which keeps start and end hooks
        // paired.
        try {
            this.startAddData(oContext, iId, iStart);
            this.calculateBySyncMode(oContext, this.getDefinition().onDataAdd(), iAffectedArea_Start, iAffectedArea_End, iMapFxStart, iMapFxEnd);
        } catch (Throwable ex) {
            // Log exception, but do not rethrow to enable execute finally
            ex.printStackTrace();
        } finally {
            this.endAddData(oContext, iId, iStart);
        }
    }

    @Override
    public final void append(Fx oContext, int iId, double dDatum) {
        if (!validate(oContext, iId)) {
            return;
        }
        // [1] Calculate Mapping indices - mLength, mStart, mEnd
        int iSrcCap = oContext.getSource().getCapacity();
        // Sizing uses the source's capacity rather than an end index, and the region is the single
        // element [iId, iId + 1).
        int mLength = Math.max(0, oContext.mapLengthSrc2Fx(iSrcCap));
        DataSet<?> oSrcResult = oContext.getResult();
        oSrcResult.ensureCapacity(mLength);
        oSrcResult.setLimit(mLength);

        int[] aiMapping = oContext.mapAffectedRegionSrcByType(iId, iId + 1, (byte) 1);
        int iMapStart = aiMapping[0];
        int iMapEnd = aiMapping[1];
        aiMapping = oContext.mapAffectedRegionFxByType(iId, iId + 1, (byte) 1);
        int iMapFxStart = aiMapping[0];
        int iMapFxEnd = aiMapping[1];
        try {
            this.startAppend(oContext, iId, dDatum);
            this.calculateBySyncMode(oContext, this.getDefinition().onDatumAdd(), iMapStart, iMapEnd, iMapFxStart, iMapFxEnd);
        } catch (Throwable ex) {
            // Log exception, but do not rethrow to enable execute finally
            ex.printStackTrace();
        } finally {
            this.endAppend(oContext, iId, dDatum);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Fx createContext() {
        // The base Context is cast to Fx unchecked; a subclass whose Fx is a narrower Context type
        // must override this to return that type.
        return (Fx) new Context(this, this.getDefinition().numberOfMemoryValue());
    }

    @Override
    public final void fireAddData(Fx oContext, int iResId, int iStart, int iEnd) {
        // Holding the context's lock keeps the other fire methods here from overwriting the shared
        // index array between the two mapping calls. The result's capacity is passed on with both
        // mapped ranges.
        synchronized (oContext) {
            int[] aiMapping = oContext.mapAffectedRegionSrcByType(iResId, iStart, (byte) 3);
            int iSrcStart = aiMapping[0];
            int iSrcEnd = aiMapping[1];
            aiMapping = oContext.mapAffectedRegionFxByType(iResId, iStart, (byte) 3);
            int iResStart = aiMapping[0];
            int iResEnd = aiMapping[1];
            int iResCap = oContext.getResult().getCapacity();
            fireAddData(oContext, iResId, iStart, iSrcStart, iSrcEnd, iEnd, iResStart, iResEnd, iResCap);
        }
    }

    @Override
    public final void fireAppend(Fx oContext, int iResId, double dDatum) {
        // The current result value at the mapped start is passed on if that index lies inside the
        // result's capacity; otherwise FormulaCalculator.UNDEFINED is sent. For example, capacity
        // 5 and mapped start 5 give UNDEFINED.
        synchronized (oContext) {
            int[] aiMapping = oContext.mapAffectedRegionSrcByType(iResId, iResId + 1, (byte) 1);
            int iMapStart = aiMapping[0];
            aiMapping = oContext.mapAffectedRegionFxByType(iResId, iResId + 1, (byte) 1);
            int iResStart = aiMapping[0];
            DataSet<?> oResult = oContext.getResult();
            fireAppend(oContext, iResId, iMapStart, dDatum, iResStart, iResStart < oResult.getCapacity() ? oResult.getDatum(iResStart) : FormulaCalculator.UNDEFINED);
        }
    }

    @Override
    public final void fireInsertData(Fx oContext, int iResId, int iStart, int iEnd) {
        synchronized (oContext) {
            int[] aiMapping = oContext.mapAffectedRegionSrcByType(iResId, iStart, (byte) 4);
            int iSrcStart = aiMapping[0];
            int iSrcEnd = aiMapping[1];
            aiMapping = oContext.mapAffectedRegionFxByType(iResId, iStart, (byte) 4);
            int iResStart = aiMapping[0];
            int iResEnd = aiMapping[1];
            int iResCap = oContext.getResult().getCapacity();
            fireInsertData(oContext, iResId, iStart, iSrcStart, iSrcEnd, iEnd, iResStart, iResEnd, iResCap);
        }
    }

    @Override
    public final void fireLimitChange(Fx oContext, int iResId) {
        synchronized (oContext) {
            // Only the end of the mapped pair is used; a limit event carries no range, so iResId
            // is passed as both ends.
            int[] aiMapping = oContext.mapAffectedRegionFxByType(iResId, iResId, (byte) 7);
            int iResEnd = aiMapping[1];
            fireLimitChange(oContext, iResId, iResEnd);
        }
    }

    @Override
    public final void fireOffsetChange(Fx oContext, int iResId) {
        synchronized (oContext) {
            // Only the start of the mapped pair is used for an offset event.
            int[] aiMapping = oContext.mapAffectedRegionFxByType(iResId, iResId, (byte) 6);
            int iResStart = aiMapping[0];
            fireOffsetChange(oContext, iResId, iResStart);
        }
    }

    @Override
    public final void fireUpdate(Fx oContext, int iResId, double dDatum) {
        synchronized (oContext) {
            int[] aiMapping = oContext.mapAffectedRegionSrcByType(iResId, iResId + 1, (byte) 2);
            int iMapStart = aiMapping[0];
            aiMapping = oContext.mapAffectedRegionFxByType(iResId, iResId + 1, (byte) 2);
            int iResStart = aiMapping[0];
            DataSet<?> oResult = oContext.getResult();
            fireUpdate(oContext, iResId, iMapStart, dDatum, iResStart, iResStart < oResult.getCapacity() ? oResult.getDatum(iResStart) : FormulaCalculator.UNDEFINED);
        }
    }

    @Override
    public final void fireUpdateData(Fx oContext, int iResId, int iStart, int iEnd) {
        synchronized (oContext) {
            int[] aiMapping = oContext.mapAffectedRegionSrcByType(iResId, iStart, (byte) 5);
            int iSrcStart = aiMapping[0];
            int iSrcEnd = aiMapping[1];
            aiMapping = oContext.mapAffectedRegionFxByType(iResId, iStart, (byte) 5);
            int iResStart = aiMapping[0];
            int iResEnd = aiMapping[1];
            int iResCap = oContext.getResult().getCapacity();
            fireUpdateData(oContext, iResId, iStart, iSrcStart, iSrcEnd, iEnd, iResStart, iResEnd, iResCap);
        }
    }

    @Override
    public final void insertData(Fx oContext, int iId, int iStart, int iEnd) {
        if (!validate(oContext, iId)) {
            return;
        }
        // [1] Calculate Mapping indices - mLength, mStart, mEnd
        int mLength = Math.max(0, oContext.mapLengthSrc2Fx(iEnd));
        DataSet<?> oSrcResult = oContext.getResult();
        // Unlike the other events, capacity is ensured through the overload that takes an extra
        // byte argument.
        oSrcResult.ensureCapacity(mLength, (byte) 1);
        oSrcResult.setLimit(mLength);

        int[] aiMapping = oContext.mapAffectedRegionSrcByType(iId, iStart, (byte) 4);
        int iAffectedArea_Start = aiMapping[0];
        int iAffectedArea_End = aiMapping[1];
        aiMapping = oContext.mapAffectedRegionFxByType(iId, iStart, (byte) 4);
        int iMapFxStart = aiMapping[0];
        int iMapFxEnd = aiMapping[1];
        try {
            this.startInsertData(oContext, iId, iStart);
            this.calculateBySyncMode(oContext, this.getDefinition().onDataInsert(), iAffectedArea_Start, iAffectedArea_End, iMapFxStart, iMapFxEnd);
        } catch (Throwable ex) {
            // Log exception, but do not rethrow to enable execute finally
            ex.printStackTrace();
        } finally {
            // Of the end hooks, only the insert one also receives iEnd.
            this.endInsertData(oContext, iId, iStart, iEnd);
        }
    }

    @Override
    public final void limitChange(Fx oContext, int iId) {
        if (!validate(oContext, iId)) {
            return;
        }
        try {
            this.startLimitChange(oContext, iId);
            // The result's limit is set to the mapped end, and no recalculation runs for a limit
            // change.
            int[] aiMapping = oContext.mapAffectedRegionFxByType(iId, iId, (byte) 7);
            int iAffectedArea_End = aiMapping[1];
            DataSet<?> oSrcResult = oContext.getResult();
            oSrcResult.setLimit(iAffectedArea_End);
        } catch (Throwable ex) {
            // Log exception, but do not rethrow to enable execute finally
            ex.printStackTrace();
        } finally {
            this.endLimitChange(oContext, iId);
        }
    }

    @Override
    public final void offsetChange(Fx oContext, int iId) {
        if (!validate(oContext, iId)) {
            return;
        }
        try {
            this.startOffsetChange(oContext, iId);
            // Element 0 of the mapped pair becomes the result's offset; as with limits, nothing is
            // recalculated.
            int[] aiMapping = oContext.mapAffectedRegionFxByType(iId, iId, (byte) 6);
            int iAffectedArea_End = aiMapping[0];
            DataSet<?> oSrcResult = oContext.getResult();
            oSrcResult.setOffset(iAffectedArea_End);
        } catch (Throwable ex) {
            // Log exception, but do not rethrow to enable execute finally
            ex.printStackTrace();
        } finally {
            this.endOffsetChange(oContext, iId);
        }
    }

    @Override
    public final void update(Fx oContext, int iId, double dDatum) {
        if (!validate(oContext, iId)) {
            return;
        }
        // [1] Calculate Mapping indices - mLength, mStart, mEnd
        int iSrcCap = oContext.getSource().getCapacity();
        // Sized like append, from the source's capacity, and recalculated over one element with
        // the definition's onDatumUpdate mode.
        int mLength = Math.max(0, oContext.mapLengthSrc2Fx(iSrcCap));
        DataSet<?> oSrcResult = oContext.getResult();
        oSrcResult.ensureCapacity(mLength);
        oSrcResult.setLimit(mLength);

        int[] aiMapping = oContext.mapAffectedRegionSrcByType(iId, iId + 1, (byte) 2);
        int iMapStart = aiMapping[0];
        int iMapEnd = aiMapping[1];
        aiMapping = oContext.mapAffectedRegionFxByType(iId, iId + 1, (byte) 2);
        int iMapFxStart = aiMapping[0];
        int iMapFxEnd = aiMapping[1];
        try {
            this.startUpdate(oContext, iId, dDatum);
            this.calculateBySyncMode(oContext, this.getDefinition().onDatumUpdate(), iMapStart, iMapEnd, iMapFxStart, iMapFxEnd);
        } catch (Throwable ex) {
            // Log exception, but do not rethrow to enable execute finally
            ex.printStackTrace();
        } finally {
            this.endUpdate(oContext, iId, dDatum);
        }
    }

    @Override
    public final void updateData(Fx oContext, int iId, int iStart, int iEnd) {
        if (!validate(oContext, iId)) {
            return;
        }
        // [1] Calculate Mapping indices - mLength, mStart, mEnd
        int mLength = Math.max(0, oContext.mapLengthSrc2Fx(iEnd));
        DataSet<?> oSrcResult = oContext.getResult();
        oSrcResult.ensureCapacity(mLength);
        oSrcResult.setLimit(mLength);

        int[] aiMapping = oContext.mapAffectedRegionSrcByType(iId, iStart, (byte) 5);
        int iAffectedArea_Start = aiMapping[0];
        int iAffectedArea_End = aiMapping[1];
        aiMapping = oContext.mapAffectedRegionFxByType(iId, iStart, (byte) 5);
        int iMapFxStart = aiMapping[0];
        int iMapFxEnd = aiMapping[1];
        try {
            this.startUpdateData(oContext, iId, iStart);
            this.calculateBySyncMode(oContext, this.getDefinition().onDataUpdate(), iAffectedArea_Start, iAffectedArea_End, iMapFxStart, iMapFxEnd);
        } catch (Throwable ex) {
            // Log exception, but do not rethrow to enable execute finally
            ex.printStackTrace();
        } finally {
            this.endUpdateData(oContext, iId, iStart);
        }
    }

    /**
     * These protected fire overloads receive both source and result coordinates. The base versions
     * forward only the result-side ones to AbstractSetFunction, so a subclass overrides them to
     * use the rest.
     */
    protected void fireAddData(Fx oContext, int iResId, int iStart, int iSrcStart, int iSrcEnd, int iEnd, int iResStart, int iResEnd, int iResCap) {
        super.fireAddData(oContext, iResStart, iResEnd, iResCap);
    }

    protected void fireAppend(Fx oContext, int iResId, int iMapStart, double dDatum, int iResStart, double dResDatum) {
        super.fireAppend(oContext, iResStart, dResDatum);
    }

    protected void fireInsertData(Fx oContext, int iResId, int iStart, int iSrcStart, int iSrcEnd, int iEnd, int iResStart, int iResEnd, int iResCap) {
        super.fireInsertData(oContext, iResStart, iResEnd, iResCap);
    }

    protected void fireLimitChange(Fx oContext, int iResId, int iResEnd) {
        super.fireLimitChange(oContext, iResEnd);
    }

    protected void fireOffsetChange(Fx oContext, int iResId, int iResStart) {
        super.fireOffsetChange(oContext, iResStart);
    }

    protected void fireUpdate(Fx oContext, int iResId, int iMapStart, double dDatum, int iResStart, double dResDatum) {
        super.fireUpdate(oContext, iResStart, dResDatum);
    }

    protected void fireUpdateData(Fx oContext, int iResId, int iStart, int iSrcStart, int iSrcEnd, int iEnd, int iResStart, int iResEnd, int iResCap) {
        super.fireUpdateData(oContext, iResStart, iResEnd, iResCap);
    }

    /**
     * A negative mapped index means the source element has no result position. For example, a
     * context mapping source index i to i - 3 rejects sources 0 to 2.
     */
    protected boolean validate(Fx oContext, int iSrcIdx) {
        int iMapIdx = oContext.mapSrc2Fx(iSrcIdx);
        if (iMapIdx < 0) {
            return false;
        }
        // [1] Check if there is any exist result
        return oContext.getResult() != null;
    }
}
