/*
 * Computes a detrended price oscillator with one source set and one period parameter (the arity).
 * Each step updates a moving average held in a helper set. It then takes the source value shifted
 * by half the period plus two steps and subtracts the current stored average. The differences are
 * written to consecutive result slots. configureArity displaces the result backwards by half the
 * period plus one.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
    numberOfSources = 1, 
    numberOfParameters = 1, 
    symbol = "DPO", 
    argumentType = {DataSet.class, Number.class},
    onDataInsert=FunctionDefinition.SyncMode.FULL,
    onDataUpdate=FunctionDefinition.SyncMode.FULL) 
class DPO extends AritySetFunction2<AritySetFunction2.Context> {
    @Override
    protected DataSet<?> calculateDefault(AritySetFunction2.Context context, FormulaCalculator fc, int arity, byte returnType, int loopStart, int loopEnd) {
        DataSet<?> source = context.getSource(0);
        DataSet<?> result = createResultSet(context);
        DataSet<?> smaSet = context.defineSetVariable("SMA", 500000);

        int i;
        double sma;
        double dpo;
        double s;
        
        // Integer division: an arity of 20 gives 11, so both shifts below look back 12 steps.
        int halfPeriod = arity/2 + 1;

        context.begin(loopStart, loopEnd);
        int index = 0;
        while((i = context.next()) != -1) {
            sma = fc.SMA(source, i, arity, fc.REF(smaSet, i, 1));
            if(isUndefined(sma)) {
                continue;
            }
            
            // The average is stored before the shift checks, so later steps can read it even when
            // this step writes no result.
            fc.SET(smaSet, i, sma);
            
            s = fc.SHIFT(source, i, halfPeriod + 1);
            if(isUndefined(s)) {
                continue;
            }
            
            sma = fc.SHIFT(smaSet, i, halfPeriod + 1);
            if(isUndefined(sma)) {
                continue;
            }
            
            dpo = s - fc.REF(smaSet, i, 0);
            // Result slots advance only when all three values are defined, so skipped steps leave
            // no gaps.
            fc.SET(result, index++, dpo);
        }
        context.end();
        return result;
    }
    
    @Override
    protected void configureArity(AritySetFunction2.Context context, Object driver, DataSet<?>... sources) {
        super.configureArity(context, driver, sources);
        // For an arity of 20 the displacement is -11, which aligns the output with halfPeriod.
        context.setDisplace(-(context.getArity()/2+1));
    }
}
