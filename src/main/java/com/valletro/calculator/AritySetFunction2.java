/*
 * Computes a set function over a moving window of "arity" source items and keeps named,
 * window-sized set variables whose older values are held in a short cache. configure sets the
 * arity and wires the inputs. execute then sets the full-calculation flag and calls calculate.
 * calculate maps the affected region, picks the data type and its calculator, and hands the work
 * to the calculateDefault hook. The returned arity function set is linked to the sources and
 * result. The start/end/fire event hooks shift or reset the cached set variables and forward every
 * change to both the arity function set and the result. Subclasses walk output indices with begin,
 * next and end, and each next also advances the cached variables.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetWrapper;
import com.valletro.util.ExceptionThrower;

import java.util.HashMap;
import java.util.Map;

/**
 * Set function whose result is calculated over the arity of its sources. Named set variables
 * defined in the {@link Context} cache the latest values of a calculation unit.
 * 
 * @param <Fx>
 *            Speciality of {@link Context}
 */
public abstract class AritySetFunction2<Fx extends AritySetFunction2.Context> extends AbstractMappableSetFunction<Fx> {

    /**
     * An arity of zero gives a result of length 0, makes validate return false, and makes
     * calculate return the result set without calculating.
     */
    static final int ZERO_ARITY = 0;

    /**
     * Runs after every end* event. getArityFunctionSet creates the set on first use, so this call
     * also initializes it; the cast holds because setupArityFunctionSet always creates a
     * DataSetFunction.
     */
    private void validateArityFunctionSet(final Fx fx) {
        final DataSet ds = fx.getArityFunctionSet();
        if (ds != null) {
            ((DataSetFunction) ds).recalculateCapacity();
            ds.setLimit(-992365412);
        }
    }

    @Override
    public DataSet<?> calculate(final Fx fx) {
        // Inclusive region to compute, or a -1 pair when there is nothing to compute; see
        // mapAffectedRegionSrc2Fx for the bounds.
        final int[] range = fx.mapAffectedRegionSrc2Fx();
        // checkIsAffectedRegionValid is true for a null range or any -1 end, so an empty region
        // only creates or resizes the result.
        if (fx.checkIsAffectedRegionValid(range)) {
            return createResultSet(fx);
        }

        final int arity = fx.getArity();
        if (ZERO_ARITY == arity) {
            return createResultSet(fx);
        }

        final DataSet<?> primary = fx.getPrimaryDataSet();
        // Without a primary set, the data type of source 0 decides which calculator is used.
        final byte dt = (primary == null) ? fx.getSource(0).getDataType() : primary.getDataType();

        // range[0] and range[1] become xs and xe, both inclusive.
        return calculateDefault(fx, Formula.getCalculator(dt), arity, dt, range[0], range[1]);
    }

    /**
     * Hook for subclasses: receives the calculator chosen for dt and the inclusive bounds from
     * mapAffectedRegionSrc2Fx. This base version computes nothing and returns null.
     */
    protected DataSet<?> calculateDefault(final Fx fx, final FormulaCalculator cl, final int arity, final byte dt, final int xs,
            final int xe) {
        return null;
    }

    /**
     * Arity is taken from the instance parameters through getFirstNumericValue with 1 as the
     * fallback argument. Displacement is reset to 0, so windows start exactly arity-1 items into
     * the source.
     */
    protected void configureArity(final Fx fx, final Object arity, final DataSet<?>... inputs) {
        fx.setArity(//
                getFirstNumericValue(arity, 1)//
                );

        fx.setDisplace(0);
    }

    /**
     * Sizes the result from the source capacity: for capacity 10 and arity 3 with displace 0,
     * mapLengthSrc2Fx gives 10-3+1 = 8 outputs. An existing result is only grown. A new one is
     * created under a shared key that includes the arity.
     */
    protected DataSet<?> createResultSet(final Fx fx) {
        final DataSet<?> primary = fx.getSource();

        final DataSet<?> rs = fx.getResult();
        int length;

        if (fx.getArity() == ZERO_ARITY) {
            length = 0;
        } else {
            // mapLengthSrc2Fx also caps the length at the capacity of the primary set, or of this
            // source if there is no primary.
            length = fx.mapLengthSrc2Fx(primary.getCapacity());
        }

        if (rs == null) {// Not yet initialized
            return super.createResultSet(//
                    rs, //
                    primary.getDataType(), //
                    length, //
                    generateSharedKey(fx)//
                    );
        }

        rs.ensureCapacity(length);

        return rs;
    }

    @Override
    public Function<Fx, DataSet<?>> getUniqueInstance() {
        return this;
    }

    /**
     * Exact comparison against the marker that cached set variables are filled with on reset.
     */
    protected final boolean isUndefined(final double f) {
        return f == FormulaCalculator.UNDEFINED;
    }

    /**
     * super.configure runs first, then the arity is set, and only then are the inputs rewired by
     * mode. In CALCULATED mode, function inputs are replaced in the caller's array by their
     * results, and other inputs get offset 0 and a fixed limit. In the other mode each input is
     * wrapped in a derived synchronized set, which becomes source i of the context.
     */
    @Override
    public void configure(final Fx fx, final Object instanceParams, final DataSet<?>... inputs) {
        super.configure(fx, instanceParams, inputs);

        configureArity(fx, instanceParams, inputs);

        if (super.getDefinition().mode() == FunctionMode.CALCULATED) {
            for (int i = 0, iCount = inputs.length; i < iCount; i++) {
                final DataSet ds = inputs[i];
                if (ds instanceof DataSetFunction) {
                    final DataSetFunction dsrc = ((DataSetFunction) ds);
                    // Writes back into the inputs array, so the caller sees each function input
                    // replaced by its result set.
                    inputs[i] = dsrc.getResult();
                    if (i == 0) {
                        // Windows chain: an input of arity 5 reports displacement 4, which becomes
                        // this padding. With arity 3, getDisplacement then gives 3+4-1 = 6.
                        fx.setFxPadding(dsrc.getFuncContext().getDisplacement());
                    }
                } else {
                    ds.setOffset(0);
                    inputs[i].setLimit(-992365412);
                }
            }
        } else {// Sources are replaced by derived synchronized sets
            for (int i = 0, iCount = inputs.length; i < iCount; i++) {
                final DataSet source = inputs[i].derviveSynchronizedSet((byte) 4);
                source.setOffset(0);
                source.setLimit(-992365412);
                fx.setSource(i, source);
            }
        }
    }

    /**
     * Same sizing rule as createResultSet(fx), except the caller chooses the data type of a newly
     * created result; an existing result keeps its type and is only grown.
     */
    protected DataSet<?> createResultSet(final Fx fx, final byte type) {
        final DataSet<?> primary = fx.getSource();
        final DataSet<?> rs = fx.getResult();
        int length;

        if (fx.getArity() == ZERO_ARITY) {
            length = 0;
        } else {
            length = fx.mapLengthSrc2Fx(primary.getCapacity());
        }

        if (rs == null) {// Not yet initialized
            return super.createResultSet(rs, type, length, generateSharedKey(fx));
        }

        rs.ensureCapacity(length);
        return rs;
    }

    @Override
    public final void endAddData(final Fx fx, final int addCount, final int indexOfDataSet) {
        super.endAddData(fx, addCount, indexOfDataSet);

        validateArityFunctionSet(fx);
    }

    @Override
    public final void endAppend(final Fx fx, final int indexOfDataSet, final double xValue) {
        super.endAppend(fx, indexOfDataSet, xValue);

        validateArityFunctionSet(fx);
    }

    @Override
    public final void endInsertData(final Fx fx, final int insertCount, final int inputIndex, final int indexOfDataSet) {
        super.endInsertData(fx, insertCount, inputIndex, indexOfDataSet);

        validateArityFunctionSet(fx);
    }

    @Override
    public final void endUpdateData(final Fx fx, final int startPosition, final int endPosition) {
        super.endUpdateData(fx, startPosition, endPosition);

        validateArityFunctionSet(fx);
    }

    @Override
    @SuppressWarnings("unchecked")
    public DataSet<?> execute(final Fx fx) {
        try {
            final DataSet ds;
            // With this flag set, mapAffectedRegionSrc2Fx starts at index 0 instead of
            // arity-1-displace, so the whole source is computed.
            fx.markFlag(AbstractSetFunction.AbstractSetContext.FLAG_CALCULATE_FULLY);
            final DataSet<?> rs = calculate(fx);
            fx.setupSourcesAndResultLinkage(rs, true);

            fx.setupArityFunctionSet();
            fx.getArityFunctionSet().setLimit(-992365412);

            ds = fx.getArityFunctionSet();

            return ds;
        } catch (final Throwable th) {
            // Unchecked exceptions and errors pass through unchanged; checked exceptions are
            // wrapped in a RuntimeException.
            if (th instanceof RuntimeException) {
                throw (RuntimeException) th;
            }
            if (th instanceof Error) {
                throw (Error) th;
            }
            throw new RuntimeException(th);
        } finally {
            // Cleared even on failure, so later incremental calculations start at arity-1-displace
            // again.
            fx.clearFlag(AbstractSetFunction.AbstractSetContext.FLAG_CALCULATE_FULLY);
        }
    }

    @Override
    protected final void fireAddData(final Fx fx, final int addCount, final int startPosition, final int originalPosition, final int newLimit, final int indexOfDataSet, //
            final int dataSetOffset, final int dsAddStartPos, final int dsAddCount) {
        DataSet ds = fx.getArityFunctionSet();
        if (ds != null) {
            ds.fireDataAdded(//
                    ds, //
                    addCount, //
                    startPosition, //
                    ds.getCapacity()//
                    );
        }

        ds = fx.getResult();
        if (ds != null) {
            ds.fireDataAdded(//
                    ds, //
                    dataSetOffset, //
                    dsAddStartPos, //
                    ds.getCapacity()//
                    );
        }

    }

    @Override
    protected final void fireAppend(final Fx fx, final int indexOfDataSet, final int dataSetOffset, final double xValue, //
            final int position, final double newValue) {
        DataSet ds = fx.getArityFunctionSet();
        if (ds != null) {
            ds.fireDatumAdded(//
                    ds, //
                    indexOfDataSet, //
                    xValue, //
                    ds.getCapacity()//
                    );
        }

        ds = fx.getResult();
        if (ds != null) {
            ds.fireDatumAdded(//
                    ds, //
                    position, //
                    newValue, //
                    ds.getCapacity()//
                    );
        }
    }

    @Override
    protected final void fireInsertData(final Fx fx, final int insertCount, final int indexOfDataSet, final int dataSetOffset, final int dataSetLimitUpdate, //
            final int newLimit, final int startPosition, final int affectionStart, final int affectionCount) {
        DataSet ds = fx.getArityFunctionSet();
        if (ds != null) {
            ds.fireDataInserted(//
                    ds, //
                    insertCount, //
                    indexOfDataSet, //
                    ds.getCapacity()//
                    );
        }

        ds = fx.getResult();
        if (ds != null) {
            ds.fireDataInserted(//
                    ds, //
                    startPosition, //
                    affectionStart, //
                    ds.getCapacity()//
                    );
        }
    }

    @Override
    protected final void fireLimitChange(final Fx fx, final int limitChangeOffset, final int newLimit) {
        DataSet ds = fx.getArityFunctionSet();
        if (ds != null) {
            ds.fireLimitChanged(//
                    limitChangeOffset, //
                    limitChangeOffset//
                    );
        }

        ds = fx.getResult();
        if (ds != null) {
            ds.fireLimitChanged(//
                    newLimit, //
                    newLimit//
                    );
        }
    }

    @Override
    protected final void fireOffsetChange(final Fx fx, final int offset, final int offsetChange) {
        DataSet ds = fx.getArityFunctionSet();
        if (ds != null) {
            ds.fireOffsetChanged(offset);
        }

        ds = fx.getResult();
        if (ds != null) {
            ds.fireOffsetChanged(offsetChange);
        }
    }

    @Override
    protected final void fireUpdate(final Fx fx, final int indexOfDataSet, final int dataSetOffset, final double xValue, //
            final int position, final double newValue) {
        DataSet ds = fx.getArityFunctionSet();
        if (ds != null) {
            ds.fireDatumUpdated(//
                    ds, //
                    indexOfDataSet, //
                    xValue, //
                    ds.getCapacity()//
                    );
        }

        ds = fx.getResult();
        if (ds != null) {
            ds.fireDatumUpdated(//
                    ds, //
                    position, //
                    newValue, //
                    ds.getCapacity()//
                    );
        }
    }

    @Override
    protected final void fireUpdateData(final Fx fx, final int startPosition, final int endPosition, final int indexOfDataSet, //
            final int dataSetOffset, final int affectionStart, final int affectionCount, final int dataSetStart, final int dataSetCount) {
        DataSet ds = fx.getArityFunctionSet();
        if (ds != null) {
            ds.fireDataUpdated(//
                    ds, //
                    startPosition, //
                    endPosition, //
                    ds.getCapacity()//
                    );
        }

        ds = fx.getResult();
        if (ds != null) {
            ds.fireDataUpdated(//
                    ds, //
                    affectionCount, //
                    dataSetStart, //
                    ds.getCapacity()//
                    );
        }
    }

    @Override
    protected String generateSharedKey(final Fx fx) {
        return new StringBuilder(super.generateSharedKey(fx))//
                .append("_")//
                .append(fx.getArity())//
                .toString();
    }

    @Override
    public final void startAddData(final Fx fx, final int addCount, final int indexOfDataSet) {
        super.startAddData(fx, addCount, indexOfDataSet);
        ((AritySetFunction2.Context) fx).leftShiftAllSetVariablesToDatum();
    }

    @Override
    public void startAppend(final Fx fx, final int indexOfDataSet, final double xValue) {
        ((AritySetFunction2.Context) fx).leftShiftAllSetVariablesToDatum();
    }

    @Override
    public final void startInsertData(final Fx fx, final int insertCount, final int startIndex) {
        super.startInsertData(fx, insertCount, startIndex);

        fx.reset();
    }

    @Override
    protected boolean validate(final Fx fx, final int outputIndex) {
        return ((ZERO_ARITY != fx.getArity()) //
        && super.validate(fx, outputIndex));
    }

    @Override
    public Fx createContext() {
        return (Fx) (new Context((AbstractSetFunction) getUniqueInstance(), getDefinition().numberOfMemoryValue()));
    }

    /**
     * Per-use state: arity, displacement, padding, the output cursor, a lazily created arity
     * function set and a lazily created map of named cached set variables.
     */
    public static class Context extends AbstractMappableSetFunction.Context {

        /**
         * Special cache depths read by leftShiftCachedDatum: FULL shifts every slot from index 1
         * up, LAST_TWO shifts the last two slots, and any other depth shifts that many trailing
         * slots.
         */
        protected  final static int DEPTH_REGION_FULL = 500000;
        protected  final static int DEPTH_REGION_LAST_TWO = DEPTH_REGION_FULL + 1;

        /**
         * Window size; output i covers source items up to i + arity - 1.
         */
        private int m_iArity;
        /**
         * Added to source-to-output index mapping and subtracted from the cached variable window
         * size.
         */
        private int m_iDisplace;
        /**
         * Displacement taken from the first input when it is itself a function in CALCULATED mode.
         */
        private int m_iFxPadding = 0;

        /**
         * Created on demand by setupArityFunctionSet and cleared together with this context.
         */
        private DataSet<?> m_dsFx = null;

        /**
         * Name-to-value map created on the first defineSetVariable; only DataSetArityCachedSet
         * entries are treated as set variables.
         */
        private Map<String, Object> m_hVariables;

        /**
         * Current output index during a begin/next walk, and -1 once end is called.
         */
        private int iActiveIndex;

        /**
         * Inclusive last index that next may return.
         */
        private int iEnd;

        private int iStart;

        protected Context(final AbstractSetFunction<?> owner, final int memoryCount) {
            super(owner, memoryCount);
        }

        protected Context(final AbstractSetFunction<?> owner) {
            super(owner);
        }

        /**
         * Shifts each cached variable down by one slot, skipping values that are not cached sets.
         */
        private void leftShiftAllSetVariablesToDatum() {
            final Map<String, Object> hVariables = m_hVariables;
            if (hVariables != null) {
                for (final Object o: hVariables.values()) {
                    if (o instanceof DataSetArityCachedSet) {
                        ((DataSetArityCachedSet) o).leftShiftCachedDatum();
                    }
                }
            }
        }

        /**
         * Sets every slot of every cached variable back to the undefined marker.
         */
        private void resetAllSetVariables() {
            final Map<String, Object> hVariables = m_hVariables;
            if (hVariables != null) {
                for (final Object o: hVariables.values()) {
                    if (o instanceof DataSetArityCachedSet) {
                        ((DataSetArityCachedSet) o).resetDatum();
                    }
                }
            }
        }

        /**
         * Shifts only variables whose window the active index has run past; see
         * tryLeftShiftCachedDatum.
         */
        private void shiftAllSetVariablesToDatum() {
            final Map<String, Object> hVariables = m_hVariables;
            if (hVariables != null) {
                for (final Object o: hVariables.values()) {
                    if (o instanceof DataSetArityCachedSet) {
                        ((DataSetArityCachedSet) o).tryLeftShiftCachedDatum(iActiveIndex);
                    }
                }
            }
        }

        protected final void begin(final int iStart, final int iEnd) {
            // Set one below the start so the first next returns iStart: begin(2, 5) gives 2, 3, 4,
            // 5 and then -1.
            iActiveIndex = iStart - 1;
            this.iStart = iStart;
            this.iEnd = iEnd;
        }

        protected boolean checkIsAffectedRegionValid(final int[] range) {
            return range == null || range[0] == -1 || range[1] == -1;
        }

        @Override
        public void clearResource() {
            super.clearResource();
            // Skips a set already cleared or being cleared, so a clear in progress is not started
            // again.
            if (m_dsFx != null && !m_dsFx.isCleared() && !m_dsFx.isClearing()) {
                m_dsFx.clearResource();
            }
        }

        void configure(final int nArity, final int iFxPadding) {
            setArity(nArity);
            setFxPadding(iFxPadding);
        }

        DataSet<?> defineSetVariable(final String sVarName) {
            // Depth 2 shifts the last two underlying slots on each step.
            return defineSetVariable(sVarName, 2);
        }

        protected final void end() {
            iActiveIndex = -1;
        }

        int getArity() {
            return m_iArity;
        }

        DataSet<?> getArityFunctionSet() {
            // Lazy creation means callers never see null here.
            if (m_dsFx == null) {
                setupArityFunctionSet();
            }

            return m_dsFx;
        }

        int getDisplace() {
            return m_iDisplace;
        }

        @Override
        public int getDisplacement() {
            // Floored at 0 so arity 0 with no padding reports 0 rather than -1.
            return Math.max(0, m_iArity + m_iFxPadding - 1);
        }

        int getFxPadding() {
            return m_iFxPadding;
        }

        DataSet<?> getSetVariable(final String sVarName) {
            // Returns only cached set variables; any other value under that name yields null.
            if (isDefinedSetVariable(sVarName)) {
                return (DataSet<?>) m_hVariables.get(sVarName);
            }

            return null;
        }

        boolean isDefinedSetVariable(final String sVarName) {
            final Map<String, Object> hVariables = m_hVariables;
            if (hVariables != null) {
                final Object o = hVariables.get(sVarName);
                if (o != null && o instanceof DataSetArityCachedSet) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected int[] mapAffectedRegionFxByType(final int startIndex, final int endIndex, final byte eventType) {
            final int[] range = getLocalIndex();

            switch (eventType) {
                case 1:
                case 2:
                case 3:
                case 5: {
                  range[0] = mapSrc2Fx(startIndex);
                  range[1] = mapSrc2Fx(endIndex);
                } break;
                case 4: {
                  final DataSet<?> rs = getResult();
                  range[0] = startIndex;
                  range[1] = Math.min(rs.getCapacity(), endIndex);
                } break;
                case 6:
                case 7:
                case 8: {
                  return super.mapAffectedRegionSrcByType(startIndex, endIndex, eventType);
                }
                default:
                  break;
            }

            return range;
        }

        protected int[] mapAffectedRegionSrc2Fx() {
            final int[] range = super.getLocalIndex();
            final DataSet<?> primary = getPrimaryDataSet();

            final DataSet<?> src = (primary == null) ? getSource() : primary;

            // For arity 3 and displace 0 an incremental run starts at 2, so a source of length 10
            // gives [2, 9]; a full run gives [0, 9].
            range[0] = isFlagSet(AbstractSetFunction.AbstractSetContext.FLAG_CALCULATE_FULLY) ? 0 : (m_iArity - 1 - m_iDisplace);
            range[1] = src.getLength() - 1;

            // Too short a source, such as length 2 with start 2, becomes [-1, -1], which calculate
            // treats as nothing to compute.
            if (range[0] > range[1]) {
                range[0] = range[1] = -1;
            }

        return range;
        }

        @Override
        protected int[] mapAffectedRegionSrcByType(final int startIndex, final int endIndex, final byte eventType) {
            final int[] range = getLocalIndex();

            switch (eventType) {
                case 4: {
                  final DataSet<?> primary = getPrimaryDataSet();
                  final DataSet<?> src = (primary == null) ? getSource() : primary;
                  range[0] = startIndex;
                  range[1] = Math.min(src.getCapacity(), endIndex + m_iArity - 1);
                } break;
                case 1:
                case 2:
                case 3:
                case 5: {
                  range[0] = mapSrc2Fx(startIndex);
                  range[1] = endIndex;
                } break;
                case 6:
                case 7:
                case 8: {
                  return super.mapAffectedRegionSrcByType(startIndex, endIndex, eventType);
                }
                default:
                  break;
            }

            return range;
        }

        @Override
        protected int mapFx2Src(final int xIndex) {
            return xIndex + m_iArity - 1;
        }

        @Override
        protected int mapLengthSrc2Fx(final int lengthSrc) {
            final DataSet<?> primary = getPrimaryDataSet();
            final DataSet<?> src = (primary == null) ? getSource() : primary;
            return Math.max(0, Math.min(//
                    (src == null) ? Integer.MAX_VALUE : src.getCapacity(),//
                    lengthSrc - m_iArity + 1 + m_iDisplace));
        }

        @Override
        protected int mapSrc2Fx(final int srcIndex) {
            final DataSet<?> rs = getResult();
            return Math.max(0, Math.min(//
                    (rs == null) ? Integer.MAX_VALUE : rs.getCapacity(),//
                    srcIndex - m_iArity + 1 + m_iDisplace));
        }

        protected final int next() {
            // Past iEnd it returns -1 and leaves the cursor where it is; each successful step also
            // lets cached variables slide their window.
            final int iOutputIndex = iActiveIndex + 1;
            if (iOutputIndex <= iEnd) {
                iActiveIndex = iOutputIndex; // Update only if it is in range
                shiftAllSetVariablesToDatum();
                return iOutputIndex;
            }

            return -1;
        }

        @Override
        protected void reset() {
            resetAllSetVariables();
        }

        void setArity(final int nAritiy) {
            m_iArity = nAritiy;
        }

        void setDisplace(final int nDisplace) {
            m_iDisplace = nDisplace;
        }

        void setFxPadding(final int iFxPadding) {
            m_iFxPadding = iFxPadding;
        }

        void setupArityFunctionSet() {
            // The owner must implement Function.ISetFunction2 or the cast fails. Context events
            // are turned off on the new set.
            if (m_dsFx == null) {
                final DataSetFunction df = new DataSetFunction(//
                        this, //
                        (Function.ISetFunction2) super.getOwner());

                m_dsFx = df;

                df.setProcessContextEvent(false);
            }
        }

        @Override
        public String toString() {
            return m_dsFx != null ? (m_dsFx.getKey() + "_Context") : super.toString();
        }

        DataSet<?> defineSetVariable(final String sVarName, final int nCacheDepth) {
            // -1 takes the type from the primary set, or from the result when there is no primary.
            return defineSetVariable(sVarName, nCacheDepth, (byte) -1);
        }

        /**
         * 
         * @param sVarName
         *            Name of the set variable
         * @param nCacheDepth
         *            Cache depth
         * @param dataType
         *            Data type, or -1 to take the type of the primary data set (or the result)
         */
        DataSet<?> defineSetVariable(final String sVarName, final int nCacheDepth, final byte dataType) {
            // An existing variable is returned as is; the new depth and type are ignored for a
            // duplicate name.
            if (isDefinedSetVariable(sVarName)) {
                return getSetVariable(sVarName);
            }

            byte type = dataType;
            if (type == -1) {
                final DataSet<?> primary = getPrimaryDataSet();
                // With no primary set, the result must already exist or this dereference fails.
                type = (primary == null ? getResult() : primary).getDataType();
            }
            // Window size is arity minus displace, so with displace 0 the variable holds exactly
            // arity values.
            final DataSet<?> sv = new DataSetArityCachedSet<Object>(//
                    type, m_iArity - m_iDisplace, nCacheDepth);

            if (m_hVariables == null) {
                m_hVariables = new HashMap<String, Object>();
            }

            // Replaces any non-cached value stored under the same name.
            m_hVariables.put(sVarName, sv);

            return sv;
        }

        /**
         * Buffer requested with room for arity+2 values, where logical index i maps to underlying
         * i + shift and shift = underlying capacity - arity. For arity 3 and capacity 5, indices 0
         * to 2 read slots 2 to 4, and slots 0 and 1 keep older values pushed down by the left
         * shifts.
         */
        static class DataSetArityCachedSet<E> extends DataSetWrapper<E> {

            private  final int m_iArity;
            private  final int m_iRightShiftAmount;
            private int m_iCacheDepth;

            private DataSetArityCachedSet(final byte type, final int nArity, final int nCacheDepth) {

                // Reads of negative indices reach those extra slots: with shift 2, index -1 reads
                // slot 1 and -2 reads slot 0.
                super(FunctionUtilities.ensureCapacity(null, nArity + 2, type));
                m_iCacheDepth = nCacheDepth;
                m_iArity = nArity;
                // Every slot starts as the undefined marker that isUndefined tests for and that
                // leftShiftCachedDatum skips.
                resetDatum();

                // Computed after the buffer exists, so a buffer larger than requested only widens
                // the shift.
                m_iRightShiftAmount = Math.max(0, super.m_dsReference.getCapacity() - nArity);
            }

            private void resetDatum() {
                for (int i = 0, iCount = super.getCapacity(); i < iCount; i++) {
                    super.m_dsReference.setDatum(i, FormulaCalculator.UNDEFINED);
                }
            }

            @Override
            public int getCapacity() {
                if (m_iArity == 0) {
                    return super.getCapacity();
                }

                return m_iArity;
            }

            @Override
            public byte getDatum2B(final int iIndex) {
                final int iRightShiftIndex = rightShiftIndex(getSafeIndex(iIndex));
                if (iRightShiftIndex < 0) {
                    return 0;
                }

                return super.getDatum2B(iRightShiftIndex);
            }

            @Override
            public final CharSequence getDatum2C(final int iIndex, final int lengthEachItem) {
                ExceptionThrower.throwUnsupported("Does not support #getDatum2C");
                return null;
            }

            @Override
            public final double getDatum2D(final int iIndex) {

                final int iRightShiftIndex = rightShiftIndex(getSafeIndex(iIndex));
                if (iRightShiftIndex < 0) {
                    return FormulaCalculator.UNDEFINED;
                }

                return super.getDatum2D(iRightShiftIndex);
            }

            @Override
            public float getDatum2F(final int iIndex) {
                final int iRightShiftIndex = rightShiftIndex(getSafeIndex(iIndex));
                if (iRightShiftIndex < 0) {
                    return -2.1474836E09F;
                }

                return super.getDatum2F(iRightShiftIndex);
            }

            @Override
            public int getDatum2I(final int iIndex) {
                final int iRightShiftIndex = rightShiftIndex(getSafeIndex(iIndex));
                if (iRightShiftIndex < 0) {
                    return Integer.MIN_VALUE;
                }

                return super.getDatum2I(iRightShiftIndex);
            }

            @Override
            public final long getDatum2L(final int iIndex) {
                final int iRightShiftIndex = rightShiftIndex(getSafeIndex(iIndex));
                if (iRightShiftIndex < 0) {
                    return -2147483648L;
                }

                return super.getDatum2L(iRightShiftIndex);
            }

            @Override
            public short getDatum2S(final int iIndex) {

                final int iRightShiftIndex = rightShiftIndex(getSafeIndex(iIndex));
                return super.getDatum2S(iRightShiftIndex);
            }

            int getSafeIndex(final int iIndex) {
                // Caps only from above: with arity 3, index 7 becomes 2 and negative indices pass
                // through unchanged.
                return Math.min(iIndex, getCapacity() - 1);
            }

            boolean isOverflowIndex(final int iIndex) {
                // True once an index lies past the last logical slot, such as 3 with arity 3.
                return iIndex > getCapacity() - 1;
            }

            /**
             * Shifts the tail of the buffer down by one. For capacity 5 and depth 2 the loop runs
             * i = 3..4, copying slot 3 to 2 and slot 4 to 3, and slot 4 keeps its value until
             * overwritten. The ascending order reads each slot before it is overwritten. An
             * undefined slot is not copied, so the slot below keeps its old value.
             */
            void leftShiftCachedDatum() {
                final int iCacheRegionEndIndex = super.getCapacity() - 1;// If iCacheIndex hit the depth, the last index is the region end
                final int iCacheRegionDepthIndex = m_iCacheDepth == DEPTH_REGION_FULL ? 0 : m_iCacheDepth == DEPTH_REGION_LAST_TWO ? iCacheRegionEndIndex - 2
                        : iCacheRegionEndIndex - m_iCacheDepth;

                final DataSet<?> cache = super.m_dsReference;

                // The lower bound of 1 keeps i-1 from going negative for the FULL depth or a depth
                // that covers the whole buffer.
                for (int i = Math.max(1, iCacheRegionDepthIndex + 1); i <= iCacheRegionEndIndex; i++) {

                    final double ft = cache.getDatum(i);
                    if (ft == FormulaCalculator.UNDEFINED) {
                        continue;
                    }
                    cache.setDatum(i - 1, ft);
                }
            }

            final int rightShiftIndex(final int iIndex) {
                // Setters shift but do not clamp, so logical index arity-1 writes the newest
                // underlying slot.
                return iIndex + m_iRightShiftAmount;
            }

            @Override
            public final void setDatum2B(final int iIndex, final byte sValue) {
                // A byte value is stored through the int setter of the wrapped set.
                super.setDatum2I(rightShiftIndex(iIndex), sValue);
            }

            @Override
            public final int setDatum2C(final int iIndex, final CharSequence text, final int lengthEachItem, final int startIndex) {
                ExceptionThrower.throwUnsupported("Does not support #setDatum2C");
                return -1;
            }

            @Override
            public final void setDatum2D(final int iIndex, final double ftValue) {
                super.setDatum2D(rightShiftIndex(iIndex), ftValue);
            }

            @Override
            public final void setDatum2F(final int iIndex, final float ftValue) {
                super.setDatum2F(rightShiftIndex(iIndex), ftValue);
            }

            @Override
            public final void setDatum2I(final int iIndex, final int iValue) {
                super.setDatum2I(rightShiftIndex(iIndex), iValue);
            }

            @Override
            public final void setDatum2L(final int iIndex, final long lValue) {
                super.setDatum2L(rightShiftIndex(iIndex), lValue);
            }

            @Override
            public final void setDatum2S(final int iIndex, final short sValue) {
                super.setDatum2S(rightShiftIndex(iIndex), sValue);
            }

            void tryLeftShiftCachedDatum(final int iCacheIndex) {

                final boolean isOverflow = isOverflowIndex(iCacheIndex);
                final int underlyingIndex = rightShiftIndex(getSafeIndex(iCacheIndex));

                if (isOverflow) {
                    leftShiftCachedDatum(underlyingIndex);
                }
            }

            void leftShiftCachedDatum(final int underlyingCacheIndex) {
                // Only a call that targets the last underlying slot triggers the shift; any other
                // index returns without change.
                if (underlyingCacheIndex != super.getCapacity() - 1) {
                    return;
                }

                leftShiftCachedDatum();
            }
        }
    }
}
