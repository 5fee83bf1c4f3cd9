package com.valletro.calculator;

import com.valletro.struc.DataSet;

/**
 * Base class for functions whose values are derived from an initial datum
 * and the previously calculated results.
 * @param <Fx>
 */
abstract class DerivedSetFunction<Fx extends AritySetFunction.Context> extends AritySetFunction<Fx> {
    /**
     * Roll the offsets of the source and result sets of the context.
     * @param ctx
     * @param offset
     * @param useTransient true to roll the transient sets and switch the context to them.
     */
    private void rollContext(Fx ctx, int offset, boolean useTransient) {
        DataSet<?> source;
        DataSet<?> result = ctx.getResult();
        int resultOffset = result.getOffset() + offset;
        // Offsets move only when the new result offset stays within 0 to the limit, but the
        // transient flags are always switched.
        if(resultOffset >= 0 && resultOffset <= result.getLimit()) {
            int sourceCount = getDefinition().numberOfSources();
            for(int i = 0; i < sourceCount; i++) {
                source  = useTransient? ctx.getSourceTransientSet(i):ctx.getSource(i);
                source.rollOffset(offset);
            }
            result = useTransient? ctx.getResultTransientSet():ctx.getResult();
            result.rollOffset(offset);
        }
        ctx.setSourceTransient(useTransient);
        ctx.setResultTransient(useTransient);
    }
    @Override
    public DataSet<?> calculate(Fx ctx) {
        final int arity = ctx.getArity();
        boolean bShiftContext = false;
        
        DataSet<?> result = null;
        // The sentinel means no initial datum is known, so it is recomputed and the successive
        // pass must skip past it.
        if(ctx.getInitialDatum() == FormulaCalculator.UNDEFINED) {
            result = calculateInitial(ctx);
            bShiftContext = true;
        }
        if(arity == 0 || arity > ctx.getSource().getLength()) {
            return result;
        }
        // The roll forward and the roll back must pair up; the finally restores offsets and
        // non-transient mode even if the successive pass throws.
        try {
            if(bShiftContext) {
                // move past the initial datum using the transient sets
                rollContext(ctx, 1, true);
            }
            result = calculateSuccessive(ctx);
        }finally {
            if(bShiftContext) {
                rollContext(ctx, -1, false);
            }
        }
        return result;
    }

    protected DataSet<?> calculateInitial(Fx ctx) {
        if(ctx == null) {
            return null;
        }
        DataSet<?> source = ctx.getSource();
        if(source == null) {
            return null;
        }
        int sourceLength = source.getLength();
        int arity = ctx.getArity();
        // One result per full window, e.g. 10 source values with arity 3 give 8.
        int capacity = arity == 0? 0: sourceLength - arity +1;
        DataSet<?> result = ctx.getResult();
        if(result == null) {
            result = super.createResultSet(source, result, capacity, generateKey(ctx));
        }
        if(ctx.getResult() == null) {
            ctx.setResult(result);
        }
        
        if(arity > sourceLength || arity == 0) {
            return result;
        }
        // When transient sets are already active, the source itself is narrowed to the first arity
        // values and restored by reset.
        if(ctx.isUseTransient()) {
            try {
                source.mark();
                source.setLimit(source.getOffset() + arity);
                double value = calculateInitialDatum(ctx);
                result.setDatum(0, value);
                ctx.setInitialDatum(value);
            }finally {
                source.reset();
            }
        }else {
            try {
                // Otherwise each transient source is windowed to the first arity values and
                // transient mode is enabled only for this calculation.
                int sourceCount = getDefinition().numberOfSources();
                for(int i = 0; i < sourceCount; i++) {
                    DataSet<?> transientSet = ctx.getSourceTransientSet(i);
                    transientSet.setOffset(source.getOffset());
                    transientSet.setLimit(source.getOffset() + arity);
                }
                ctx.setUseTransient(true);
                double value = calculateInitialDatum(ctx);
                result.setDatum(0, value);
                ctx.setInitialDatum(value);
            }finally {
                ctx.setUseTransient(false);
            }
        }
        return result;
    }
    
    protected DataSet<?> calculateSuccessive(Fx ctx) {
        if(ctx == null) {
            return null;
        }
        DataSet<?> source = ctx.getSource();
        if(source == null) {
            return null;
        }
        int sourceLength = source.getLength();
        int arity = ctx.getArity();
        if(arity > sourceLength || arity == 0) {
            return ctx.getResult();
        }
        DataSet<?> result = null;
        // data type: 1 = integer, 2 = float, 3 = double
        switch(source.getDataType()) {
        case 1:result = calculateSuccessiveI(ctx);break;
        case 2:result = calculateSuccessiveF(ctx);break;
        case 3:result = calculateSuccessiveD(ctx);break;
        }
        return result;
    }
    
    /**
     * Calculates the initial datum from the first arity values of the source.
     * @param ctx 
     */
    abstract protected double calculateInitialDatum(Fx ctx);

    /**
     * Takes the initial datum from the result preceding the given index,
     * or resets it when that position is out of range.
     * @param ctx 
     * @param idx 
     */
    void determineInitialDatum(Fx ctx, int idx) {
        // Result index of the value just before idx, e.g. idx 10 with arity 3 gives 7; out of
        // range falls back to the sentinel.
        int dsOffset = idx - (ctx.getArity() - 1) - 1;
        DataSet<?> result = ctx.getResult();
        ctx.setInitialDatum(dsOffset < 0 || dsOffset >= result.getCapacity()? 
            FormulaCalculator.UNDEFINED: result.getDatum(dsOffset));
    }

    /**
     * Calculates the successive results for double source data.
     * @param ctx The calculation context
     * @return  a double type result dataset.
     */
    protected abstract DataSet<?> calculateSuccessiveD(Fx ctx);
    /**
     * Calculates the successive results for float source data.
     * @param ctx The calculation context
     * @return  a float type result dataset.
     */
    protected abstract DataSet<?> calculateSuccessiveF(Fx ctx);
    /**
     * Calculates the successive results for integer source data.
     * @param ctx The calculation context
     * @return  a integer type result dataset.
     */
    protected abstract DataSet<?> calculateSuccessiveI(Fx ctx);

    @Override
    public void endAddData(Fx ctx, int offset, int limit) {
        resetContext(ctx);
    }

    @Override
    public void endAppend(Fx ctx, int idx, double newDatum) {
        resetContext(ctx);
    }

    @Override
    public void endInsertData(Fx ctx, int offset, int end, int capacity) {
        resetContext(ctx);
    }

    @Override
    public void endUpdate(Fx ctx, int idx, double newDatum) {
        resetContext(ctx);
    }

    @Override
    public void endUpdateData(Fx ctx, int offset, int limit) {
        resetContext(ctx);
    }

    @Override
    public String getSymbol() {
        return null;
    }
    /**
     * Reset the function context such as the initial datum.
     * @param ctx 
     */
    void resetContext(Fx ctx) {
        // Cleared after each operation so a later calculation never reuses a stale seed.
        ctx.setInitialDatum(FormulaCalculator.UNDEFINED);
    }
    
    @Override
    public void startAddData(Fx ctx, int offset, int limit) {
        determineInitialDatum(ctx, offset);
    }

    @Override
    public void startAppend(Fx ctx, int idx, double newDatum) {
        if(super.getDefinition().onDatumAdd() == FunctionDefinition.SyncMode.FULL) {
            ctx.setInitialDatum(FormulaCalculator.UNDEFINED);
        }else {
            determineInitialDatum(ctx, idx);
        }
    }

    @Override
    public void startInsertData(Fx ctx, int offset, int capacity) {
        // An insert at the start or FULL sync mode discards the seed so everything is recalculated
        // from the initial datum.
        if(offset == 0 || super.getDefinition().onDataUpdate() == FunctionDefinition.SyncMode.FULL) {
            ctx.setInitialDatum(FormulaCalculator.UNDEFINED);
        }else {
            determineInitialDatum(ctx, offset);
        }
    }

    @Override
    public void startUpdate(Fx ctx, int idx, double newDatum) {
        if(super.getDefinition().onDatumUpdate() == FunctionDefinition.SyncMode.FULL) {
            ctx.setInitialDatum(FormulaCalculator.UNDEFINED);
        }else {
            determineInitialDatum(ctx, idx);
        }
    }

    @Override
    public void startUpdateData(Fx ctx, int offset, int limit) {
        // Same rule as for inserts: offset 0 or FULL sync mode forces a fresh initial datum.
        if(offset == 0 || super.getDefinition().onDataUpdate() == FunctionDefinition.SyncMode.FULL) {
            ctx.setInitialDatum(FormulaCalculator.UNDEFINED);
        }else {
            determineInitialDatum(ctx, offset);
        }
    }
}
