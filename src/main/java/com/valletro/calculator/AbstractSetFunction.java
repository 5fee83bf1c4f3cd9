/*
 * Serves as a base for set functions whose result is a `DataSet`, sending full and partial
 * calculations through one routine. That routine narrows transient views of every source and of
 * the result to offset/limit windows, runs `calculate`, and turns transient use off again even on
 * failure. The nested context keeps an int of bit flags, a displacement and the most recent
 * transient copy of the result, and `getResult` returns that copy while transient use is on.
 * `calculateFully` and `execute` set the full-calculation flag before working and always clear it
 * in `finally`, so the flag is set only during one call.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.util.BitFlags;
import com.valletro.util.ParseUtils;

public abstract class AbstractSetFunction<Fx extends AbstractSetFunction.AbstractSetContext> extends AbstractFunction<Fx, DataSet<?>>
                                                                         implements Function.ISetFunction2<Fx> {
    /**
     * A FULL mode ignores every window argument. PARTIAL passes `startIndex` and `maxLimitNum` as
     * the result offset and limit. Any other mode value matches no case and calculates nothing.
     */
    protected final void calculateBySyncMode( final Fx context, final FunctionDefinition.SyncMode syncMode,
                                              final int offset, final int limit,
                                              final int startIndex, final int maxLimitNum )
    {
        switch ( syncMode )
        {
            case FULL:
            {
                calculateFully(context);
            }
            break;

            case PARTIAL:
            {
                calculatePartially(context, offset, limit, startIndex, maxLimitNum);
            }
            break;
        }
    }

    public DataSet<?> calculateFully( final Fx context ) {
        try {
            context.markFlag(AbstractSetContext.FLAG_CALCULATE_FULLY);
            // Runs with source and result offsets of zero, the same fixed limit constant that
            // `createResultSet` gives new sets, and both transient views enabled.
            return calculatePartiallyImpl( context, 0, -992365412, 0, -992365412, true, true );
        } finally {
            context.clearFlag(AbstractSetContext.FLAG_CALCULATE_FULLY);
        }
    }

    @Override
    public DataSet<?> calculatePartially( Fx context, int offsetInSrc, int limitInSrc, int offsetInResult, int limitInResult ) {
        return calculatePartiallyImpl(context, offsetInSrc, limitInSrc, offsetInResult, limitInResult, true, true);
    }

    /**
     * Limit and key are applied only when `rawResult` is null, that is, when a new set had to be
     * created. A set passed in keeps its own limit and key, and an empty key is never set.
     */
    protected final DataSet<?> createResultSet( final DataSet<?> rawResult, final byte synchOnFlag, final int capacity,
                                                final String key)
    {
        final boolean bOnDemand = rawResult == null;
        final DataSet<?> result = FunctionUtilities.ensureCapacity(rawResult, capacity, synchOnFlag);
        if ( bOnDemand ) {
            result.setLimit(-992365412);
            if ( !ParseUtils.isEmptyString(key) ) {
                result.setKey(key);
            }
        }
        return result;
    }

    @Override
    public DataSet<?> execute( final Fx context ) {
        try {
            // `reset` runs before the flag is marked, so a subclass reset never sees the
            // full-calculation flag from this call.
            context.reset();
            context.markFlag(AbstractSetContext.FLAG_CALCULATE_FULLY);
            final DataSet<?> result = calculate(context);
            // Linkage is set up with the untransient result, because `calculate` is called here
            // directly rather than through `calculatePartiallyImpl`.
            context.setupSourcesAndResultLinkage( result, true );
            return result;
        } finally {
            context.clearFlag(AbstractSetContext.FLAG_CALCULATE_FULLY);
        }
    }

    @Override
    public Function<Fx, DataSet<?>> getUniqueInstance() {
        return null;
    }

    protected final void log( DataSet<?> sourceData, String op, String src, int offsetInSrc, int limitInSrc, int capacityInSrc,
                              int offsetInResult, int limitInResult, int capacityInResult)
    {
        // Writes one diagnostic line to standard error and does not touch any set's state.
        System.err.printf("[ASFx] Op:[%15s] [%5s] Key %s, SrcOff %d, SrcLimit %d SrcCap %d, FxOffset %d, FxLimit %d FxCap %d\n",
                      op, src,
                      sourceData.getKey(), offsetInSrc, limitInSrc, capacityInSrc, offsetInResult, limitInResult, capacityInResult );
    }

    @Override
    public Fx createContext() {
        // The cast is unchecked, so a subclass whose `Fx` is a narrower context type must override
        // this method, as `AritySetFunction` does. Otherwise the caller gets a
        // `ClassCastException`.
        return (Fx) new AbstractSetContext(this, getDefinition().numberOfMemoryValue());
    }

    protected DataSet<?> calculatePartiallyImpl( Fx context,
                                                 int offsetInSrc, int limitInSrc, int offsetInResult, int limitInResult,
                                                 final boolean isUseTransientSrc, final boolean isUseTransientResult)
    {
        // Fails before any window is changed, so a missing result leaves the source sets
        // untouched.
        if ( context.getResult() == null ) {
            throw new NullPointerException("Missing 'result' data-set");
        }

        DataSet<?> result = null;
        try {
            if ( isUseTransientSrc ) {
                final int numOfSrc = context.getSourceCount();
                for (int i=0;i<numOfSrc;i++) {
                    DataSet<?> s = context.getSourceTransientSet( i );
                    // adjusted bounds carry over to the following sources
                    if ( offsetInSrc > s.getCapacity() ) {
                        offsetInSrc = 0;
                    }
                    if ( limitInSrc > s.getCapacity() ) {
                        limitInSrc = s.getLimit();
                    }
                    // Every transient source is windowed before the context is switched to
                    // transient sources, so `calculate` never sees a partly configured set.
                    s.setOffsetAndLimit( offsetInSrc, limitInSrc );
                }
                context.setSourceTransient( isUseTransientSrc );
            }
            if ( isUseTransientResult ) {
                // Each call makes a fresh duplicate of the stored result. From here on,
                // `getResult` returns this windowed copy.
                result = context.getResultTransientSet();
                result.setOffsetAndLimit( offsetInResult, limitInResult );
                context.setResultTransient( isUseTransientResult );
            }
            calculate( context );
        } catch (Throwable t) {
            // Errors are printed and rethrown; the returned set is null when no transient
            // result was requested.
            t.printStackTrace();
            if ( t instanceof RuntimeException ) throw (RuntimeException) t;
            if ( t instanceof Error ) throw (Error) t;
            throw new RuntimeException( t );
        } finally {
            // Turning transient use off in `finally` makes `getResult` return the stored result
            // again, even when `calculate` fails.
            context.setUseTransient( false );
        }
        return result;
    }

    static public class AbstractSetContext extends AbstractFunction.AbstractContext<DataSet<?>> implements Function.ISetFunction2.ISetContext {

        /**
         * Bit value used with `markFlag`, `clearFlag` and `isFlagSet`.
         */
        protected static byte FLAG_CALCULATE_FULLY = 1;
        private int m_iBitFlag;
        private int m_iDisplacement;
        /**
         * Holds the copy made by the most recent `getResultTransientSet` call. It is excluded from
         * Java serialization.
         */
        private transient DataSet<?> m_dsResultTransient;

        public AbstractSetContext( AbstractSetFunction<?> fx ) {
            super((Function) fx);
        }
        public AbstractSetContext( AbstractSetFunction<?> fx, int dataTypeSize ) {
            super((Function) fx, dataTypeSize);
        }

        protected void clearFlag(int flag) {
            m_iBitFlag = BitFlags.clear( m_iBitFlag, flag );
        }

        @Override
        public int getDisplacement() {
            return m_iDisplacement;
        }

        @Override
        public DataSet getResult() {
            return isResultTransient() ? m_dsResultTransient : super.getResult();
        }

        @Override
        public DataSet<?> getResultTransientSet() {
            return m_dsResultTransient = super.getResult().duplicate();
        }

        protected boolean isFlagSet(int flag) {
            return BitFlags.isSet( m_iBitFlag, flag );
        }

        protected void markFlag(int flag) {
            m_iBitFlag = BitFlags.set( m_iBitFlag, flag );
        }

        /**
         * Empty hook that `execute` calls before every run. Subclasses can override it to clear
         * per-run state.
         */
        protected void reset() {
        }
    }
}
