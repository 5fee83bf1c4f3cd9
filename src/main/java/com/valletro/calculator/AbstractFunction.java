/*
 * Computes a function result from one or more DataSets and keeps that result in step with later
 * changes to the sources. A call to execute or executeAsync creates a context and checks the
 * sources and parameters against the class's FunctionDefinition annotation. It then computes the
 * result and links the context to it, registering the context as an observer of the sources when
 * the definition asks for data sync. The context filters source events against its synchronizing
 * sources, records the event source and type for the duration of the call, and forwards the event
 * to the owning function's hooks, which are empty here for subclasses to override. clearResource
 * reverses the linkage once.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetListener;
import com.valletro.util.ArrayUtils;
import com.valletro.util.ValueAccessor;
import com.valletro.util.Observable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFunction<I extends AbstractFunction.AbstractContext<R>, R> implements Function<I, R> {

    /**
     * Per-execution state shared between a function and its result: sources, an optional transient
     * copy of them, parameters, memory values, local variables and the result. It also receives
     * change events from the sources it observes and passes them to the owning function.
     */
    public static class AbstractContext<R> implements Function.IContext, DataSetListener {

        /**
         * When false, the logging branches in the event handlers are skipped.
         */
        public static final boolean DEBUG = false;

        /**
         * When true, the fire*FromObserved methods forward events without checking isSyncSource;
         * with false each one returns early for a data set that is not a synchronizing source.
         */
        public static final boolean COMPILE_FLAG_SKIP_BOARDCAST_SOURCE_VALIDATION = false;

        private final Function<IContext, R> m_fxContextOwner;
        /**
         * Selects which result getResult returns; it is set by setResultTransient and
         * setUseTransient.
         */
        boolean m_bResultUseTransient;
        /**
         * While true, getSource and setSource(int, ...) work on m_dsSourceTransient instead of
         * m_adsSource.
         */
        boolean m_bSourceUseTransient;
        /**
         * Holds the configured sources, which also serve as the synchronizing sources once linkage
         * is set up; null until setSource is called.
         */
        DataSet<?>[] m_adsSource;
        /**
         * Holds duplicates of the sources, one slot per source, filled on demand by
         * getSourceTransientSet.
         */
        DataSet<?>[] m_dsSourceTransient;

        private R m_oResult;
        private R m_oResultTransient;

        /**
         * Set on the first clearResource call and never reset, so a context is torn down at most
         * once.
         */
        boolean m_bIsClearing = false;

        /**
         * Index into the sources of the data set returned by getPrimaryDataSet; -1 means none.
         */
        int m_iPrimaryDataSetIndex;
        private Object m_oParam;

        /**
         * Created lazily on the first setLocalVariable call, so a context that never stores a
         * variable holds no map.
         */
        private Map<Object, Object> m_hLocalVariable;
        /**
         * Numeric scratch values, sized by initMemoryValue; setMemoryValue writes into this array
         * in place.
         */
        private double[] m_adMemVal;

        /**
         * Data sets whose events this context accepts; isSyncSource compares against them by
         * identity.
         */
        private DataSet<?>[] m_dsSyncSource = null;
        private DataSet<?> m_dsSyncSet = null;

        /**
         * Guards setupSourcesAndResultLinkage and tearDownSourcesAndResultLinkage so that each
         * runs once per link and unlink cycle.
         */
        private boolean m_bLinkageDone = false;

        /**
         * Non-null only while an event handler is forwarding to the owner, so getEventSource is
         * meaningful only inside those callbacks.
         */
        private DataSet<?> m_dsEventSource = null;

        /**
         * Event type codes stored in m_iEventType while an event is being forwarded;
         * EVENT_TYPE_NORMAL marks the idle state outside any event.
         */
        public static final byte EVENT_TYPE_DATUM_ADDED = 1;
        public static final byte EVENT_TYPE_DATUM_UPDATED = 2;
        public static final byte EVENT_TYPE_DATA_ADDED = 3;
        public static final byte EVENT_TYPE_DATA_INSERTED = 4;
        public static final byte EVENT_TYPE_DATA_UPDATED = 5;
        public static final byte EVENT_TYPE_OFFSET_CHANGED = 6;
        public static final byte EVENT_TYPE_LIMIT_CHANGED = 7;

        public static final byte EVENT_TYPE_NORMAL = 8;

        private int m_iEventType = EVENT_TYPE_NORMAL;

        /**
         * iNumberMemVal sets the initial size of the memory value array; 0 gives an empty array,
         * not null.
         */
        public AbstractContext(final Function<IContext, R> fxOwner, final int iNumberMemVal) {
            m_fxContextOwner = fxOwner;
            initMemoryValue(iNumberMemVal);
        }

        /**
         * Sizes memory values from the owner's definition. this(fxOwner, 0) first creates an empty
         * array, and initMemoryValue then replaces it when the definition asks for more. For
         * example, 3 values turn length 0 into a new double[3]. fxOwner must be non-null because
         * getDefinition is called on it.
         */
        public AbstractContext(final Function<IContext, R> fxOwner) {
            this(fxOwner, 0);
            final FunctionDefinition definition = fxOwner.getDefinition();
            initMemoryValue(definition != null ? definition.numberOfMemoryValue() : 0);
        }

        @Override
        public void clearResource() {
            // A repeated or re-entrant call returns here, so observers are removed and reference
            // counts are dropped only once.
            if (m_bIsClearing) {
                return;
            }
            m_bIsClearing = true;
            // Teardown still needs the source array and the primary index to remove observers and
            // drop reference counts, so they are reset only afterwards.
            tearDownSourcesAndResultLinkage();
            m_iPrimaryDataSetIndex = -1;
            m_adsSource = null;
            m_dsSourceTransient = null;
        }

        public void configurateEnd() {
        }

        public void configurateStart() {
        }

        @Override
        public final void dataAdded(final DataSet<?> dsEventSource, final int iOffset, final int iLimit, final int iCapacity) {
            // For example, offset 10, limit 5 and capacity 20 become dataUpdated(ds, 10, 20, 20),
            // so the owner sees an update over the whole capacity. Only a limit equal to the
            // capacity counts as a real add.
            if (iLimit != iCapacity) {
                // limit and capacity differ: handle as an update
                dataUpdated(dsEventSource, iOffset, iCapacity, iCapacity);
                return;
            }

            // The event source and type are set only after the source check passes. The finally
            // block resets them even if the owner throws or the check fails, so a later
            // getEventSource never reports a stale source.
            try {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
                m_dsEventSource = dsEventSource;
                if (DEBUG) {
                    log(dsEventSource, "DATA_ADDED", iOffset, iLimit, iCapacity);
                }
                m_iEventType = EVENT_TYPE_DATA_ADDED;
                // The owner receives this context, not the event source; it can read the source
                // through getEventSource while this call runs.
                m_fxContextOwner.addData(this, iOffset, iLimit, iCapacity);
            } finally {
                m_iEventType = EVENT_TYPE_NORMAL;
                m_dsEventSource = null;
            }
        }

        @Override
        public final void dataInserted(final DataSet<?> dsEventSource, final int iOffset, final int iLimit, final int iCapacity) {
            try {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
                m_dsEventSource = dsEventSource;
                m_iEventType = EVENT_TYPE_DATA_INSERTED;
                if (DEBUG) {
                    log(dsEventSource, "DATA_INSERTED", iOffset, iLimit, iCapacity);
                }
                m_fxContextOwner.insertData(this, iOffset, iLimit, iCapacity);
            } finally {
                m_iEventType = EVENT_TYPE_NORMAL;
                m_dsEventSource = null;
            }
        }

        @Override
        public final void dataUpdated(final DataSet<?> dsEventSource, final int iOffset, final int iLimit, final int iSize) {
            try {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
                m_dsEventSource = dsEventSource;
                m_iEventType = EVENT_TYPE_DATA_UPDATED;
                if (DEBUG) {
                    log(dsEventSource, "DATA_UPDATED", iOffset, iLimit, iSize);
                }
                m_fxContextOwner.updateData(this, iOffset, iLimit, iSize);
            } finally {
                m_iEventType = EVENT_TYPE_NORMAL;
                m_dsEventSource = null;
            }
        }

        @Override
        public final void datumAdded(final DataSet<?> dsEventSource, final int iDatumIndex, final double dDatumValue, final int iSize) {
            try {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }

                m_dsEventSource = dsEventSource;
                m_iEventType = EVENT_TYPE_DATUM_ADDED;

                if (DEBUG) {
                    log(dsEventSource, "DATUM_ADDED", iDatumIndex, dDatumValue, iSize);
                }
                // A single new value is forwarded through append with its index and value; iSize
                // is used only for logging.
                m_fxContextOwner.append(this, iDatumIndex, dDatumValue);
            } finally {
                m_iEventType = EVENT_TYPE_NORMAL;
                m_dsEventSource = null;
            }
        }

        @Override
        public final void datumUpdated(final DataSet<?> dsEventSource, final int iDatumIndex, final double dDatumValue) {
            try {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }

                m_dsEventSource = dsEventSource;
                m_iEventType = EVENT_TYPE_DATUM_UPDATED;

                if (DEBUG) {
                    log(dsEventSource, "DATUM_UPDATED", iDatumIndex, dDatumValue, 0);
                }
                // Forwards a changed single value to the owner's update hook with its index and
                // new value.
                m_fxContextOwner.update(this, iDatumIndex, dDatumValue);
            } finally {
                m_iEventType = EVENT_TYPE_NORMAL;
                m_dsEventSource = null;
            }
        }

        /**
         * Each source must be non-null. A data set whose reference count becomes empty is cleared
         * here, because this context may be its last user. It pairs with incrementSourcesRefCount,
         * which setup calls once per link.
         */
        void decrementAndClearSourcesRefCount() {
            final int iLength = m_adsSource == null ? 0 : m_adsSource.length;
            for (int i = 0; i < iLength; i++) {
                m_adsSource[i].decrementRefCount();
                if (m_adsSource[i].isEmptyRefCount()) {
                    m_adsSource[i].clearResource();
                }
            }
        }

        /**
         * A null array gives a new array of exactly iCapacity entries; otherwise growing is left
         * to ArrayUtils.ensureLength.
         */
        DataSet<?>[] ensureSourceCapacity(final DataSet<?>[] adsSource, final int iCapacity) {
            if (adsSource == null) {
                return new DataSet<?>[iCapacity];
            }
            return ArrayUtils.getInstance().ensureLength(adsSource, iCapacity);
        }

        @Override
        public final void fireDataAddedFromObserved(final DataSet<?> dsEventSource, final int iOffset, final int iLimit, final int iCapacity) {
            if (COMPILE_FLAG_SKIP_BOARDCAST_SOURCE_VALIDATION) {
            } else {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
            }
            synchronized (m_oEventLock) {
                try {
                    m_fxContextOwner.fireAddData(this, iOffset, iLimit, iCapacity);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public final void fireDataInsertedFromObserved(final DataSet<?> dsEventSource, final int iOffset, final int iLimit, final int iCapacity) {
            if (COMPILE_FLAG_SKIP_BOARDCAST_SOURCE_VALIDATION) {
            } else {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
            }
            synchronized (m_oEventLock) {
                try {
                    m_fxContextOwner.fireInsertData(this, iOffset, iLimit, iCapacity);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public final void fireDataUpdatedFromObserved(final DataSet<?> dsEventSource, final int iOffset, final int iLimit, final int iSize) {
            if (COMPILE_FLAG_SKIP_BOARDCAST_SOURCE_VALIDATION) {
            } else {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
            }
            synchronized (m_oEventLock) {
                try {
                    m_fxContextOwner.fireUpdateData(this, iOffset, iLimit, iSize);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public final void fireDatumAddedFromObserved(final DataSet<?> dsEventSource, final int iDatumIndex, final double dDatumValue, final int iSize) {
            if (COMPILE_FLAG_SKIP_BOARDCAST_SOURCE_VALIDATION) {
            } else {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
            }
            synchronized (m_oEventLock) {
                try {
                    m_fxContextOwner.fireAppend(this, iDatumIndex, dDatumValue);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * iSize is accepted but not passed on; only the index and value reach fireUpdate.
         */
        @Override
        public final void fireDatumUpdatedFromObserved(final DataSet<?> dsEventSource, final int iDatumIndex, final double dDatumValue, final int iSize) {
            if (COMPILE_FLAG_SKIP_BOARDCAST_SOURCE_VALIDATION) {
            } else {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
            }
            synchronized (m_oEventLock) {
                try {
                    m_fxContextOwner.fireUpdate(this, iDatumIndex, dDatumValue);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void fireLimitChangedFromObserved(final DataSet<?> dsEventSource, final int iNewLimit) {
            if (COMPILE_FLAG_SKIP_BOARDCAST_SOURCE_VALIDATION) {
            } else {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
            }
            synchronized (m_oEventLock) {
                try {
                    m_fxContextOwner.fireLimitChange(this, iNewLimit);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void fireOffsetChangedFromObserved(final DataSet<?> dsEventSource, final int iNewOffset) {
            if (COMPILE_FLAG_SKIP_BOARDCAST_SOURCE_VALIDATION) {
            } else {
                if (!isSyncSource(dsEventSource)) {
                    return;
                }
            }
            synchronized (m_oEventLock) {
                try {
                    m_fxContextOwner.fireOffsetChange(this, iNewOffset);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        public final DataSet<?> getEventSource() {
            return m_dsEventSource;
        }

        /**
         * The key is whatever toString returns for this context.
         */
        public final Object getKey() {
            return toString();
        }

        @Override
        public Object getLocalVariable(final String strName) {
            if (m_hLocalVariable == null) {
                return null;
            }
            return m_hLocalVariable.get(strName);
        }

        @Override
        public final double getMemoryValue() {
            // Reads slot 0, so it throws unless at least one memory value was allocated.
            return getMemoryValue(0);
        }

        @Override
        public final double getMemoryValue(final int iIndex) {
            // Indexes past the end throw instead of returning a default, while setMemoryValue
            // ignores them silently.
            if (m_adMemVal == null || iIndex >= m_adMemVal.length) {
                throw new IllegalArgumentException("No memory spaces defined at index: " + iIndex);
            }
            return m_adMemVal[iIndex];
        }

        @Override
        public final double[] getMemoryValues() {
            if (m_adMemVal == null) {
                return new double[0];
            }
            // A copy is returned, so callers cannot change the stored values through it; with no
            // array, the result is empty and not null.
            return Arrays.copyOf(m_adMemVal, m_adMemVal.length);
        }

        @Override
        public final DataSet<?> getObservingSet() {
            return getPrimaryDataSet();
        }

        protected Function<IContext, R> getOwner() {
            return m_fxContextOwner;
        }

        @Override
        public Object getParameters() {
            return m_oParam;
        }

        @Override
        public DataSet<?> getPrimaryDataSet() {
            // -1 gives null. Any other index goes through getSource, so in transient mode it
            // yields the duplicated copy.
            return m_iPrimaryDataSetIndex == -1 ? null : getSource(m_iPrimaryDataSetIndex);
        }

        public R getResult() {
            // With the transient flag set, this returns m_oResultTransient, which setResult does
            // not write.
            return m_bResultUseTransient ? m_oResultTransient : m_oResult;
        }

        @Override
        public DataSet<?> getSource() {
            return getSource(0);
        }

        @Override
        public DataSet<?> getSource(final int iIndex) {
            // In transient mode the transient array is read directly, so it must exist and cover
            // iIndex. In normal mode an out-of-range index or a missing array gives null.
            if (m_bSourceUseTransient) {
                return m_dsSourceTransient[iIndex];
            }
            if (m_adsSource == null || iIndex >= m_adsSource.length) {
                return null;
            }
            return m_adsSource[iIndex];
        }

        @Override
        public DataSet<?> getSourceTransientSet() {
            return getSourceTransientSet(0);
        }

        @Override
        public DataSet<?> getSourceTransientSet(final int iIndex) {
            if (m_dsSourceTransient == null) {
                m_dsSourceTransient = new DataSet<?>[m_adsSource.length];
            }
            m_dsSourceTransient = ArrayUtils.getInstance().ensureLength(m_dsSourceTransient, m_adsSource.length);
            m_dsSourceTransient[iIndex] = m_adsSource[iIndex].duplicate();
            return m_dsSourceTransient[iIndex];
        }

        @Override
        public int getSourceCount() {
            if (m_adsSource != null) {
                return m_adsSource.length;
            }
            return 0;
        }

        @Override
        public DataSet<?>[] getSources() {
            // Returns the stored array itself, so changes to its elements affect this context; the
            // result is null until sources are set.
            return m_adsSource;
        }

        void incrementSourcesRefCount() {
            final int iLength = m_adsSource == null ? 0 : m_adsSource.length;
            for (int i = 0; i < iLength; i++) {
                m_adsSource[i].incrementRefCount();
            }
        }

        @Override
        public final void initMemoryValue(final int iNumVal) {
            // Only grows the array: a request for fewer values than it already holds keeps it
            // unchanged. Growing replaces the array, so values stored earlier are lost.
            if (m_adMemVal == null || m_adMemVal.length < iNumVal) {
                m_adMemVal = new double[iNumVal];
            }
        }

        boolean isResultTransient() {
            return m_bResultUseTransient;
        }

        // a null source matches only when no synchronizing sources are set
        protected boolean isSyncSource(final DataSet<?> dsEventSource) {
            // Matching is by reference, not equals: an equal but distinct DataSet instance is
            // rejected. For example, with sync sources {A, B}, events from B pass and events from
            // a copy of B do not.
            final int iSyncSrcCnt = m_dsSyncSource == null ? 0 : m_dsSyncSource.length;
            if (dsEventSource == null && iSyncSrcCnt == 0) {
                return true;
            }
            for (int i = 0; i < iSyncSrcCnt; i++) {
                if (m_dsSyncSource[i] == dsEventSource) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isUseTransient() {
            return m_bSourceUseTransient;
        }

        /**
         * Serializes every fire*FromObserved call on this context, so two broadcasts never run the
         * owner's fire hooks at the same time.
         */
        private final Object m_oEventLock = new Object();

        @Override
        public void limitChanged(final DataSet<?> dsEventSource, final int iNewLimit) {
            try {
                m_dsEventSource = dsEventSource;
                m_iEventType = EVENT_TYPE_LIMIT_CHANGED;
                if (DEBUG) {
                    log("LIMIT_CHANGED", "new limit: " + iNewLimit);
                }
                m_fxContextOwner.limitChange(this, iNewLimit);
            } finally {
                m_iEventType = EVENT_TYPE_NORMAL;
                m_dsEventSource = null;
            }
        }

        @Override
        public void offsetChanged(final DataSet<?> dsEventSource, final int iNewOffset) {
            try {
                m_dsEventSource = dsEventSource;
                m_iEventType = EVENT_TYPE_OFFSET_CHANGED;
                if (DEBUG) {
                    log("OFFSET_CHANGED", "new offset: " + iNewOffset);
                }
                m_fxContextOwner.offsetChange(this, iNewOffset);
            } finally {
                m_iEventType = EVENT_TYPE_NORMAL;
                m_dsEventSource = null;
            }
        }

        @Override
        public void setLocalVariable(final String strName, final Object oValue) {
            if (m_hLocalVariable == null) {
                // Initial capacity 2 with load factor 1 keeps the map small; it holds two entries
                // before resizing.
                m_hLocalVariable = new HashMap<>(2, 1);
            }
            m_hLocalVariable.put(strName, oValue);
        }

        @Override
        public final void setMemoryValue(final int iIndex, final double dValue) {
            // Out-of-range indexes are ignored without error, so memory must be sized by
            // initMemoryValue before writing.
            if (m_adMemVal != null && iIndex < m_adMemVal.length) {
                m_adMemVal[iIndex] = dValue;
            }
        }

        @Override
        public void setParameters(final Object oParameters) {
            m_oParam = oParameters;
        }

        @Override
        public void setPrimaryDataSourceIndex(final int iPrimaryDataSetIndex) {
            // Only stores the index; nothing checks it against the source count, and -1 makes
            // getPrimaryDataSet return null.
            m_iPrimaryDataSetIndex = iPrimaryDataSetIndex;
        }

        public void setResult(final R oResult) {
            m_oResult = oResult;
        }

        public void setResultTransient(final boolean bUseTransient) {
            m_bResultUseTransient = bUseTransient;
        }

        @Override
        public void setSource(final DataSet<?> dsSource) {
            setSource(0, dsSource);
        }

        @Override
        public void setSource(final int iIndex, final DataSet<?> dsSource) {
            if (m_bSourceUseTransient) {
                m_dsSourceTransient[iIndex] = dsSource;
            } else {
                m_adsSource = ensureSourceCapacity(m_adsSource, iIndex + 1);
                m_adsSource[iIndex] = dsSource;
            }
        }

        @Override
        public void setSource(final DataSet<?>... adsSource) {
            m_adsSource = adsSource;
            if (adsSource != null) {
                m_dsSourceTransient = new DataSet<?>[adsSource.length];
            }
        }

        @Override
        public void setSourceTransient(final boolean bUseTransient) {
            m_bSourceUseTransient = bUseTransient;
        }

        @Override
        public void setSynchronizingSet(final DataSet<?> dsSyncSource) {
            m_dsSyncSet = dsSyncSource;
        }

        @Override
        public void setSynchronizingSource(final DataSet<?> dsSyncSource) {
            // Wraps the single source in a one-element array, so only that set passes
            // isSyncSource.
            setSynchronizingSources(dsSyncSource);
        }

        public void setSynchronizingSources(final DataSet<?>... adsSyncSources) {
            m_dsSyncSource = adsSyncSources;
        }

        @Override
        public void setUseTransient(final boolean bUseTransient) {
            m_bSourceUseTransient = bUseTransient;
            m_bResultUseTransient = bUseTransient;
        }

        void setupSourcesAndResultLinkage(final R oResult) {
            // Observes the sources by default, which is the behaviour execute relies on.
            setupSourcesAndResultLinkage(oResult, true);
        }

        protected void syncToResult() {
        }

        void tearDownSourcesAndResultLinkage() {
            // Nothing is undone unless setup completed. Setup leaves the flag false when the owner
            // has no definition, so teardown then does nothing.
            if (!m_bLinkageDone) {
                return;
            }

            final R oResult = getResult();
            if (oResult instanceof DataSet<?>) {
                final FunctionDefinition definition = m_fxContextOwner.getDefinition();

                int iPrimarySrcIndex = m_iPrimaryDataSetIndex;
                // With no primary index set (-1) the last source is used, as in setup. Three
                // sources give index 2; none give 0.
                if (iPrimarySrcIndex == -1) {
                    iPrimarySrcIndex = Math.max(0, getSourceCount() - 1);
                }

                // The local copy of the index is still used below to find the observed source,
                // even though the field is now -1.
                setPrimaryDataSourceIndex(-1);

                final DataSet<?> dsResult = (DataSet<?>) oResult;
                // Removal mirrors setup: the same syncData and syncOnAllSources choice decides
                // whether every source or only the primary one stops being observed. The reference
                // counts that setup added are dropped here as well.
                if (definition.syncData()) {
                    if (definition.syncOnAllSources()) {
                        final int iLength = m_adsSource == null ? 0 : m_adsSource.length;
                        for (int i = 0; i < iLength; i++) {
                            m_adsSource[i].deleteObserver(this);
                        }
                    } else {
                        final Observable dss = getSource(iPrimarySrcIndex);
                        if (dss != null) {
                            dss.deleteObserver(this);
                        }
                    }

                    setSynchronizingSet(null);
                    setSynchronizingSources(null);
                    dsResult.setDataSynchronizer(null);
                    decrementAndClearSourcesRefCount();
                }

                // The user object is cleared only while it still points to this context, so a
                // result later claimed by another context keeps its link.
                if (dsResult.getUserObject() == this) {
                    dsResult.setUserObject(null);
                }
            }
            // Resetting the flag lets a later setupSourcesAndResultLinkage call link the context
            // again.
            m_bLinkageDone = false;
        }

        void setupSourcesAndResultLinkage(final R oResult, final boolean bObserveSources) {
            // Repeated calls are no-ops while linked, so observers and reference counts are not
            // added twice.
            if (m_bLinkageDone) {
                return;
            }
            // The result is stored before the definition check, so getResult works even for a
            // function without a definition. In that case linkage is not marked done, and a later
            // call will try again.
            setResult(oResult);

            final FunctionDefinition definition = m_fxContextOwner.getDefinition();

            if (definition == null) {
                return;
            }

            // A definition value of -1 picks the last source. For example, two sources give index
            // 1 and zero sources give 0.
            int iPrimarySrcIndex = definition.primarySourceIndex();
            if (iPrimarySrcIndex == -1) {
                iPrimarySrcIndex = Math.max(0, getSourceCount() - 1);
            }

            setPrimaryDataSourceIndex(iPrimarySrcIndex);

            if (oResult instanceof DataSet<?>) {
                final DataSet<?> dsResult = (DataSet<?>) oResult;
                dsResult.setUserObject(this);

                // With bObserveSources false, as in executeAsync, the result still gets this
                // context as its user object and a primary index. No observers, synchronizer or
                // reference counts are added.
                if (definition.syncData() && bObserveSources) {
                    if (definition.syncOnAllSources()) {
                        final int iLength = m_adsSource == null ? 0 : m_adsSource.length;
                        for (int i = 0; i < iLength; i++) {
                            m_adsSource[i].addObserver(this);
                        }
                    } else {
                        final Observable dss = getSource(iPrimarySrcIndex);
                        if (dss != null) {
                            dss.addObserver(this);
                        }
                    }
                    setSynchronizingSet(dsResult);
                    // All configured sources become synchronizing sources, even when only the
                    // primary one is observed, so events that other sources deliver still pass
                    // isSyncSource.
                    setSynchronizingSources(getSources());
                    dsResult.setDataSynchronizer(this);
                    incrementSourcesRefCount();
                }
            }

            m_bLinkageDone = true;
        }

        private void log(final DataSet<?> dsEventSource, final String strMethodName, final int iOffset, final double dValue, final int iSize) {
            // Writes to standard error with the function symbol and the source key, or an empty
            // key when no source is given; this overload prints the value with four decimals.
            System.err.printf("[ABFx] Op:[%15s] Symbol:[%5s] DS-Key: %s, idx %d, val %4f, Cap %d\n", strMethodName, m_fxContextOwner.getSymbol(), dsEventSource != null ? dsEventSource.getKey() : "", iOffset, dValue, iSize);
        }

        private void log(final DataSet<?> dsEventSource, final String strMethodName, final int iOffset, final int iLimit, final int iSize) {
            System.err.printf("[ABFx] Op:[%15s] Symbol:[%5s] DS-Key: %s, Of %d, Lt %d, Cap %d\n", strMethodName, m_fxContextOwner.getSymbol(), dsEventSource != null ? dsEventSource.getKey() : "", iOffset, iLimit, iSize);
        }

        private void log(final DataSet<?> dsEventSource, final String strMethodName, final String strMessage) {
            // Same format as the other log overloads, with a free-text message in place of the
            // numeric fields.
            System.err.printf("[ABFx] Op:[%15s] Symbol:[%5s] DS-Key: %s, Msg: %s\n", strMethodName, m_fxContextOwner.getSymbol(), dsEventSource != null ? dsEventSource.getKey() : "", strMessage);
        }

        private void log(final String strMethodName, final String strMessage) {
            System.err.printf("[ABFx] Op:[%15s] Symbol:[%5s] Msg: %s\n", strMethodName, m_fxContextOwner.getSymbol(), strMessage);
        }
    }

    /**
     * Hooks called by the context's event handlers, such as addData, append, insertData, update
     * and updateData. They do nothing here; a subclass overrides the ones its result must react
     * to.
     */
    @Override
    public void addData(final I fc, final int iOffset, final int iNewDataCount, final int iNewSize) {
    }

    @Override
    public void append(final I fc, final int iIndex, final double dValue) {
    }

    /**
     * Overrides of configure can add setup but should keep calling configureSourceAndParameter,
     * which validates and stores the input.
     */
    @Override
    public void configure(final I fc, final Object oParameter, final DataSet<?>... adsSource) {
        configureSourceAndParameter(fc, oParameter, adsSource);
    }

    /**
     * Checks run only when a definition exists. A required source count of 0 accepts any number,
     * while 2 rejects a single source. One declared parameter requires a non-null value, and more
     * than one requires an Object[]; 0 accepts anything. Sources and parameters are stored on the
     * context only after all checks pass.
     */
    public void configureSourceAndParameter(final I fc, final Object oParameter, final DataSet<?>... adsSource) {
        final FunctionDefinition ptnFxDefine = getDefinition();
        if (ptnFxDefine != null) {
            final int iSrcCount = ptnFxDefine.numberOfSources();
            if (iSrcCount != 0 && adsSource.length < iSrcCount) {
                throw new IllegalArgumentException("The set of source data-set does not have required number of source:  Expected: " + iSrcCount + " Actual: " + adsSource.length);
            }

            final int iParamCount = ptnFxDefine.numberOfParameters();
            if (iParamCount == 1 && oParameter == null) {
                throw new IllegalArgumentException("The parameter SET is invalid, expecting one parameter but found null");
            } else if (iParamCount > 1 && (oParameter == null || !(oParameter instanceof Object[]))) {
                throw new IllegalArgumentException("The parameter SET is invalid. Expecting " + iParamCount + " parameters but found null or it isn't an instanceof Object[]");
            }
        }

        fc.setSource(adsSource);
        fc.setParameters(oParameter);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public I createContext() {
        final Function<I, R> fx = getUniqueInstance();
        return (I) new AbstractContext<R>((Function) fx);
    }

    /**
     * Subclasses append extra key parts here; the builder returned is the one the key generators
     * continue to extend.
     */
    protected StringBuilder decorateKey(final I fc, final StringBuilder sb) {
        return sb;
    }

    /**
     * End hooks called by the owning code after the matching start hooks; all of them are empty
     * here.
     */
    @Override
    public void endAddData(final I fc, final int iOffset, final int iNewDataCount) {
    }

    @Override
    public void endAppend(final I fc, final int iIndex, final double dValue) {
    }

    @Override
    public void endInsertData(final I fc, final int iOffset, final int iNewDataCount, final int iNewSize) {
    }

    @Override
    public void endLimitChange(final I fc, final int iNewLimit) {
    }

    @Override
    public void endOffsetChange(final I fc, final int iNewOffset) {
    }

    @Override
    public void endUpdate(final I fc, final int iIndex, final double dValue) {
    }

    @Override
    public void endUpdateData(final I fc, final int iOffset, final int iNewDataCount) {
    }

    @Override
    public R execute(final Object oParameter, final DataSet<?>... adsSource) {
        final I fc = init(oParameter, adsSource);
        final R oResult = execute(fc);
        fc.setupSourcesAndResultLinkage(oResult, true);
        return oResult;
    }

    @Override
    public R executeAsync(final Object oParameter, final DataSet<?>... adsSource) {
        final I fc = init(oParameter, adsSource);
        final R oResult = execute(fc);
        fc.setupSourcesAndResultLinkage(oResult, false);
        return oResult;
    }

    /**
     * Targets of the context's fire*FromObserved forwarding, called under the context's event
     * lock; they are empty here.
     */
    @Override
    public void fireAddData(final I fc, final int iOffset, final int iNewDataCount, final int iNewSize) {
    }

    @Override
    public void fireAppend(final I fc, final int iIndex, final double dValue) {
    }

    @Override
    public void fireInsertData(final I fc, final int iOffset, final int iNewDataCount, final int iNewSize) {
    }

    @Override
    public void fireLimitChange(final I fc, final int iNewLimit) {
    }

    @Override
    public void fireOffsetChange(final I fc, final int iNewOffset) {
    }

    @Override
    public void fireUpdate(final I fc, final int iIndex, final double dValue) {
    }

    @Override
    public void fireUpdateData(final I fc, final int iOffset, final int iNewDataCount, final int iNewSize) {
    }

    @Override
    public String generateKey(final I fc) {
        final DataSet<?> dsSrc = fc.getSource();
        final StringBuilder sbKey = new StringBuilder();
        if (dsSrc != null && dsSrc.getKey() != null) {
            sbKey.append(dsSrc.getKey().toString());
            sbKey.append("_");
        }

        return decorateKey(fc, sbKey).append(fc.hashCode()).append("_").append(getDefinition().symbol()).toString();
    }

    protected String generateSharedKey(final I fc) {
        // Unlike generateKey, this omits the context hash, so contexts over the same sources and
        // symbol get the same key.
        final StringBuilder aKey = new StringBuilder();
        final FunctionDefinition ptnFxDefine = getDefinition();
        if (ptnFxDefine != null) {
            if (ptnFxDefine.syncOnAllSources()) {
                final int iSrcCnt = fc.getSourceCount();
                for (int i = 0; i < iSrcCnt; i++) {
                    final DataSet<?> dsSrc = fc.getSource(i);
                    if (dsSrc != null && dsSrc.getKey() != null) {
                        aKey.append(dsSrc.getKey().toString());
                        // The separator goes only between sources that have keys. For example,
                        // sources A and B with symbol S give A_B_S. If the last source has no key,
                        // the earlier underscore stays, as in A__S.
                        if (i != iSrcCnt - 1) {
                            aKey.append("_");
                        }
                    }
                }
            } else {
                final DataSet<?> dsSrc = fc.getSource();
                if (dsSrc != null && dsSrc.getKey() != null) {
                    aKey.append(dsSrc.getKey().toString());
                }
            }
        }
        return decorateKey(fc, aKey).append("_").append(getDefinition().symbol()).toString();
    }

    protected final boolean getBooleanValue(final Object oParameter, final int iIndex, final boolean bDefaultValue) {
        return ValueAccessor.getValue(oParameter, iIndex, bDefaultValue).booleanValue();
    }

    protected final byte getByteValue(final Object oParameter, final int iIndex, final byte btDefaultValue) {
        return ValueAccessor.getByte(oParameter, iIndex, btDefaultValue);
    }

    @Override
    public FunctionDefinition getDefinition() {
        // Reads the FunctionDefinition annotation of the runtime class; a class without one gets
        // null, which turns off the checks in configureSourceAndParameter.
        return getClass().getAnnotation(FunctionDefinition.class);
    }

    /**
     * The default is passed as an int and widened to double.
     */
    protected final double getDoubleValue(final Object oParameter, final int iIndex, final int iDefaultValue) {
        return ValueAccessor.getDouble(oParameter, iIndex, iDefaultValue);
    }

    protected int getFirstNumericValue(final Object oParameter, final int iDefaultValue) {
        return getNumericValue(oParameter, 0, iDefaultValue);
    }

    protected final int getIntValue(final Object oParameter, final int iIndex, final int iDefaultValue) {
        return ValueAccessor.getInt(oParameter, iIndex, iDefaultValue);
    }

    protected int getNumericValue(final Object oParameter, final int iIndex, final int iDefaultValue) {
        return ValueAccessor.getNumber(oParameter, iIndex, iDefaultValue).intValue();
    }

    @Override
    public String getSymbol() {
        return getDefinition().symbol();
    }

    /**
     * Returns null here, so createContext needs a subclass override of this method to build a
     * usable context.
     */
    public Function<I, R> getUniqueInstance() {
        return null;
    }

    @Override
    public I init(final Object oParameters, final DataSet<?>... adsSource) {
        final I fc = createContext();
        configure(fc, oParameters, adsSource);
        return fc;
    }

    @Override
    public void insertData(final I fc, final int iOffset, final int iNewDataCount, final int iNewSize) {
    }

    @Override
    public void limitChange(final I fc, final int iNewLimit) {
    }

    @Override
    public void offsetChange(final I fc, final int iNewOffset) {
    }

    /**
     * Start hooks paired with the end hooks above; both sets are empty here, and subclasses
     * override them as needed.
     */
    @Override
    public void startAddData(final I fc, final int iOffset, final int iNewDataCount) {
    }

    @Override
    public void startAppend(final I fc, final int iIndex, final double dValue) {
    }

    @Override
    public void startInsertData(final I fc, final int iOffset, final int iNewDataCount) {
    }

    @Override
    public void startLimitChange(final I fc, final int iNewLimit) {
    }

    @Override
    public void startOffsetChange(final I fc, final int iNewOffset) {
    }

    @Override
    public void startUpdate(final I fc, final int iIndex, final double dValue) {
    }

    @Override
    public void startUpdateData(final I fc, final int iOffset, final int iNewDataCount) {
    }

    @Override
    public void update(final I fc, final int iIndex, final double dValue) {
    }

    @Override
    public void updateData(final I fc, final int iOffset, final int iNewDataCount, final int iNewSize) {
    }

}
