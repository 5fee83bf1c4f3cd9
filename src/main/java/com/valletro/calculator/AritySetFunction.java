/*
 * Computes results in which each result position `r` is derived from source positions `r` through
 * `r + arity - 1`, so the result holds `source capacity - arity + 1` entries. `append`, `update`,
 * `addData`, `insertData` and `updateData` first check the event with `validate`, size the result,
 * and call a start hook. They then pick a full or partial recalculation from the definition's sync
 * mode, and always call the matching end hook in `finally`. Exceptions inside them are printed and
 * not rethrown. The `fire*` methods shift source indices back by `arity - 1` and forward the
 * notification to the result set. `configure` takes the arity from its argument, and in calculated
 * mode takes padding from a function-backed first source.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

abstract public class AritySetFunction<Fx extends AritySetFunction.Context> extends SetFunction<Fx> {

    static final int APPEND_CAPACITY_GROWTH = 5;

    /**
     * An arity with this value makes `validate` reject every event.
     */
    static final int ZERO_ARITY = 0;

    static void log(int arity, Object label, int offsetInSrc, int limitInSrc, int offsetInResult, int limitInResult) {
        System.err.printf("[FX] %s Arity %d, SrcOf %d, SrcLd %d, ResOf %d, ResLt %d\n",
                          label, arity, offsetInSrc, limitInSrc, offsetInResult, limitInResult );
    }

    /**
     * Per-function state: the arity, a padding taken from a first source that is itself a
     * function, and an initial datum.
     */
    static class Context extends SetFunction.FuncContext
    {
        private int m_iArity;
        /**
         * Defaults to `Integer.MIN_VALUE` widened to double until `setInitialDatum` is called.
         */
        private double m_dInitialDatum = Integer.MIN_VALUE;
        private int m_iFxPadding = 0;

        Context() {
            super(0,1);
        }

        int getArity() {
            return m_iArity;
        }

        @Override
        public int getDisplacement() {
            // Derived from arity and padding and floored at 0. For example, arity 5 with padding 2
            // gives 6, and arity 0 with no padding gives 0 rather than -1.
            return Math.max( 0, m_iArity + m_iFxPadding - 1 );
        }

        int getFxPadding() {
            return m_iFxPadding;
        }

        double getInitialDatum() {
            return m_dInitialDatum;
        }

        void setArity( int iArity ) {
            this.m_iArity = iArity;
        }

        @Override
        void setDisplacement( int displacement ) {
            // Displacement is always derived in `getDisplacement`, so assigning it directly is
            // refused.
            throw new UnsupportedOperationException("Displacement is not allowed to set.");
        }

        void setFxPadding( int padding ) {
            this.m_iFxPadding = padding;
        }

        void setInitialDatum(double dXLV) {
            this.m_dInitialDatum = dXLV;
        }

        Context( int dataTypeSize ) {
            super(dataTypeSize,1);
        }
        Context( int dataTypeSize, int dateTimeTypeSize ) {
            super(dataTypeSize, dateTimeTypeSize);
        }
    }

    /**
     * Range events pass their `maxLimitNum` here, and single-datum events pass their index. With
     * arity 3, index 0 or 1 is rejected because no full window exists yet, while index 2 is
     * accepted.
     */
    private boolean validate( Fx context, int indexInSrc ) {
        if ( context.getArity() == ZERO_ARITY ) {
            return false;
        }
        if ( indexInSrc < context.getArity() - 1 ) {
            return false;
        }
        if ( context.getResult() == null ) {
            return false;
        }
        return true;
    }

    @Override
    public void addData( Fx context, int startIndex, int endIndex, int maxLimitNum) {
        if ( ! validate(context, maxLimitNum) ) {
            return;
        }
        try {
            final int arity = context.getArity();
            final DataSet<?> source = context.getSource();
            final DataSet<?> result = context.getResult();
            // Source capacity 10 with arity 3 gives 8 result positions. A source shorter than the
            // arity gives 0.
            final int resultCapacity = Math.max( 0, source.getCapacity() - arity + 1 );

            result.ensureCapacity(resultCapacity);
            result.setLimit(resultCapacity);

            startAddData( context, startIndex, endIndex );

            // No appending at the end, only updating
            if ( endIndex != source.getCapacity() ) {
                updateData(context, startIndex, endIndex, maxLimitNum);
                return;
            }
            if ( getDefinition().onDataInsert() == FunctionDefinition.SyncMode.FULL ) {
                super.calculateFully( context );
                return;
            }

            // The source window starts `arity - 1` before `startIndex`, so the first new result
            // has a full input. With `startIndex` 10, `endIndex` 15 and arity 3, the source window
            // is offset 8, limit 15, and the result window is offset 8, limit 13.
            final int resultStartIndex = Math.max( 0, startIndex - arity + 1 );
            super.calculatePartially( context, resultStartIndex, endIndex, resultStartIndex, endIndex - arity + 1 );
        } catch ( Throwable t ) {
            // Failures are only printed, and `endAddData` still runs.
            t.printStackTrace();
        } finally {
            endAddData(context, startIndex, endIndex);
        }
    }

    @Override
    public void append( Fx context, int index, double xlv ) {
        if ( ! validate(context, index) ) {
            return;
        }

        try {
            startAppend(context, index, xlv);

            final int arity = context.getArity();
            final DataSet<?> source = context.getSource();
            final DataSet<?> result = context.getResult();
            final int resultCapacity = Math.max( 0, source.getCapacity() - arity + 1 );

            result.ensureCapacity(resultCapacity);
            result.setLimit(resultCapacity);

            if ( getDefinition().onDatumAdd() == FunctionDefinition.SyncMode.FULL ) {
                calculateFully(context);
                return;
            }

            // Only one result position is recomputed. With arity 3 and index 9, the source window
            // is 7 to 10 and the result window is 7 to 8.
            final int resultStartIndex = index - context.getArity() + 1;
            super.calculatePartially(context, resultStartIndex, index + 1, resultStartIndex, resultStartIndex + 1);
        } catch ( Throwable t ) {
            t.printStackTrace();
        } finally {
            endAppend(context, index, xlv);
        }
    }

    @Override
    public void configure( Fx context, Object arityOrCycle, DataSet<?>... sources ) {
        super.configure( context, arityOrCycle, sources );
        // The arity is set after the superclass configuration, so it reflects `arityOrCycle` even
        // if the superclass changed any context state.
        configureArity( context, arityOrCycle, sources );
        if ( getDefinition().mode() == FunctionMode.CALCULATED ) {
            final int length = sources.length;
            for (int i=0;i<length;i++) {
                DataSet<?> s = sources[i];
                // A source that is itself a function is replaced in the caller's array by its
                // result set. Only the first such source's displacement becomes this context's
                // padding, which in turn raises `getDisplacement`.
                if ( s instanceof DataSetFunction ) {
                    final DataSetFunction sf = (DataSetFunction) s;
                    sources[i] = sf.getResult();
                    if ( i == 0 ) {
                        context.setFxPadding( sf.getFuncContext().getDisplacement() );
                    }
                } else {
                    s.setOffset( 0 );
                    sources[i].setLimit( -992365412 );
                }
            }
        } else {
            final int length = sources.length;
            for (int i=0;i<length;i++) {
                // Outside calculated mode, each source is replaced in the context by a derived
                // synchronized set, opened from offset 0 with the fixed limit constant.
                final DataSet<?> s = sources[i].derviveSynchronizedSet( (byte) 4 );
                s.setOffset(0);
                s.setLimit( -992365412 );
                context.setSource(i, s);
            }
        }
    }

    protected void configureArity( Fx context, Object arity, DataSet<?>... sources ) {
        final int xlvOffset = 1;
        // Subclasses can override this method to take the arity from `arityOrCycle` in another
        // way.
        final int iArity = getFirstNumericValue( arity, xlvOffset );
        context.setArity( iArity );
    }

    @Override
    public Fx createContext() {
        // Uses the default sizes of the no-argument `Context`, with 0 data values and 1 date-time
        // value.
        return (Fx) new Context();
    }

    @Override
    public void fireAddData( Fx context, int startIndex, int endIndex, int maxLimitNum) {
        if ( ! validate( context, maxLimitNum ) ) {
            return;
        }
        final DataSet<?> result = context.getResult();
        final int arity = context.getArity();
        // Both ends are shifted by `arity - 1` and floored at 0. With arity 3, source range 10 to
        // 15 maps to result range 8 to 13.
        final int startIndex1 = Math.max( 0, startIndex - arity + 1 );
        final int endIndex1 = Math.max( 0, endIndex - arity + 1 );
        result.fireDataAdded(result, startIndex1, endIndex1, result.getCapacity());
    }

    @Override
    public void fireAppend( Fx context, int index, double xlv ) {
        if ( ! validate( context, index ) ) {
            return;
        }
        final DataSet<?> result = context.getResult();
        final int index1 = index - context.getArity() + 1;
        // The notification carries the value already calculated at the shifted result index.
        result.fireDatumAdded(result, index1, result.getDatum( index1 ), result.getCapacity() );
    }

    @Override
    public void fireInsertData( Fx context, int startIndex, int endIndex, int maxLimitNum) {
        if ( ! validate( context, maxLimitNum ) ) {
            return;
        }
        final DataSet<?> result = context.getResult();
        // Unlike the other `fire*` methods, indices are not shifted. Only the end is clamped to
        // the result capacity.
        result.fireDataInserted(result, startIndex, Math.min(result.getCapacity(), endIndex), result.getCapacity());
    }

    @Override
    public void fireUpdate( Fx context, int index, double xlv ) {
        if ( ! validate( context, index ) ) {
            return;
        }
        final DataSet<?> result = context.getResult();
        final int index1 = index - context.getArity() + 1;
        try {
            // A failing listener is caught here: the index and the result's key, offset, limit and
            // capacity are printed, and the notification is not rethrown.
            result.fireDatumUpdated(result, index1, result.getDatum(index1), result.getCapacity());
        } catch (Throwable t) {
            final String resultInfo = "(" + result.getKey() + " [ offset: " + result.getOffset() + ", limit::" + result.getLimit() + ", cap:" + result.getCapacity() +"])";
            System.err.println("Updated at " + index + ", " + resultInfo );
            t.printStackTrace();
        }
    }

    @Override
    public void fireUpdateData( Fx context, int startIndex, int endIndex, int maxLimitNum) {
        if ( ! validate( context, maxLimitNum ) ) {
            return;
        }
        final DataSet<?> result = context.getResult();
        // Reports everything from the shifted start to the end of the result, whatever `endIndex`
        // is.
        result.fireDataUpdated(result, Math.max( 0, startIndex - context.getArity() + 1 ), result.getCapacity(), result.getCapacity());
    }

    @Override
    public String generateKey( Fx context )
    {
        final DataSet<?> source = context.getSource();
        String prefix = "";
        if ( source.getKey() != null ) {
            prefix = source.getKey().toString() + "_";
        }
        // With source key "close" and arity 14, this yields "close_14_" followed by the
        // definition's symbol. With no source key, the prefix is dropped.
        return prefix + context.getArity() + "_" + getDefinition().symbol();
    }

    @Override
    public void insertData( Fx context, int startIndex, int endIndex, int maxLimitNum) {
        if ( ! validate(context, maxLimitNum) ) {
            return;
        }
        try {
            final int arity = context.getArity();
            final DataSet<?> source = context.getSource();
            final DataSet<?> result = context.getResult();
            final int resultCapacity = Math.max( 0, source.getCapacity() - arity + 1 );

            result.ensureCapacity(resultCapacity, (byte) 1);
            result.setLimit(resultCapacity);

            startInsertData(context, startIndex, endIndex);

            if ( getDefinition().onDataInsert() == FunctionDefinition.SyncMode.FULL ) {
                super.calculateFully( context );
                return;
            }
            // The source limit extends `arity - 1` past `endIndex` so that the inserted positions
            // get full windows. Both limits are clamped to their capacities, and the offsets are
            // not shifted.
            super.calculatePartially(context, startIndex, Math.min(source.getCapacity(), arity + endIndex - 1), startIndex, Math.min(result.getCapacity(), endIndex));
        } catch ( Throwable t ) {
            t.printStackTrace();
        } finally {
            endInsertData(context, startIndex, endIndex, maxLimitNum);
        }
    }

    @Override
    public void update( Fx context, int index, double xlv ) {
        if ( ! validate(context, index) ) {
            return;
        }

        try {
            startUpdate(context, index, xlv);

            final DataSet<?> source = context.getSource();
            final DataSet<?> result = context.getResult();
            // This is the result index of `index` plus one. With arity 3 and index 9, the result
            // limit becomes 8, so position 7 is the last one reachable.
            final int maxLimitNum = index - context.getArity() + 1 + 1;
            result.ensureCapacity(maxLimitNum);
            result.setLimit(maxLimitNum);

            // If calculator is ALL, need to recalculate all input data.
            if ( getDefinition().onDatumUpdate() == FunctionDefinition.SyncMode.FULL ) {
                calculateFully(context);
                return;
            }

            final int startIndexInResult = index - context.getArity() + 1;
            // Recomputes from the affected result position through the rest of the source, because
            // every later window may include the updated datum.
            super.calculatePartially( context, startIndexInResult, source.getCapacity(), startIndexInResult, result.getLimit() );
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            endUpdate( context, index, xlv );
        }
    }

    @Override
    public void updateData( Fx context, int startIndex, int endIndex, int maxLimitNum) {
        if ( ! validate(context, maxLimitNum) ) {
            return;
        }
        try {
            startUpdateData(context, startIndex, endIndex);
            // Always recalculates fully. The range is used only by `validate` and the hooks.
            super.calculateFully(context);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            endUpdateData(context, startIndex, endIndex);
        }
    }
}
