/*
 * Computes the rate of change, over a span of 2, of a triple exponential moving average of one
 * source. Each EMA stage is stored in its own set variable and seeded from that variable's earlier
 * value. The period is kept in memory slot 0 because configureArity replaces the arity with the
 * warm-up length.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
                    argumentType = { DataSet.class, Number.class },
                    numberOfParameters = 1,
                    numberOfSources = 1,
                    onDataUpdate = FunctionDefinition.SyncMode.FULL,
                    onDataInsert = FunctionDefinition.SyncMode.FULL,
                    symbol = "TRIX")
class TRIX extends AritySetFunction2<AritySetFunction2.Context> {

   @Override
   protected DataSet<?> calculateDefault(final AritySetFunction2.Context funcCtx,
                                         final FormulaCalculator daCalc,
                                         final int index,
                                         final byte precision,
                                         final int begin,
                                         final int end) {
      final DataSet<?> root = funcCtx.getSource(0);
      final DataSet<?> dsOut = super.createResultSet(funcCtx);
      final DataSet<?> emass = funcCtx.defineSetVariable("EMASS");
      final DataSet<?> emads = funcCtx.defineSetVariable("EMADS");
      final DataSet<?> emats = funcCtx.defineSetVariable("EMATS");
      // Slot 0 holds the period saved by configureArity, not the widened arity.
      final int iPeriod0 = (int) funcCtx.getMemoryValue(0);
      int iDest = 0;
      double ema = Double.NaN;
      double roc = Double.NaN;
      funcCtx.begin(begin, end);
      // An undefined stage skips the row without advancing iDest, so output is packed from 0 and
      // the later stages stay unset at that index.
      for (int iSrc = 0; ( (iSrc = funcCtx.next()) != -1); ) {
         // The seed is emass at offset 1 from iSrc, the previously stored smoothed value, so the
         // stages must be filled row by row in order.
         ema = daCalc.EMA(root,
                          iSrc,
                          iPeriod0,
                          daCalc.REF(emass, iSrc, 1));
         if (isUndefined(ema)) {
            continue;
         }
         daCalc.SET(emass, iSrc, ema);
         ema = daCalc.EMA(emass,
                          iSrc,
                          iPeriod0,
                          daCalc.REF(emads, iSrc, 1));
         if (isUndefined(ema)) {
            continue;
         }
         daCalc.SET(emads, iSrc, ema);
         ema = daCalc.EMA(emads,
                          iSrc,
                          iPeriod0,
                          daCalc.REF(emats, iSrc, 1));
         if (isUndefined(ema)) {
            continue;
         }
         daCalc.SET(emats, iSrc, ema);
         roc = daCalc.ROC(emats, iSrc, 2);
         if (isUndefined(roc)) {
            continue;
         }
         daCalc.SET(dsOut, iDest, roc);
         iDest++;
      }
      funcCtx.end();
      return dsOut;
   }

   @Override
   protected void configureArity(final AritySetFunction2.Context funcCtx,
                                 final Object parameters,
                                 final DataSet<?>... roots) {
      super.configureArity(funcCtx, parameters, roots);
      // The period must be saved before setArity overwrites it; e.g. a period of 15 becomes arity
      // 15 * 3 - 2 + 1 = 44.
      funcCtx.setMemoryValue(0, funcCtx.getArity()); // period initialized in this slot
      // three chained EMAs need 3 * period - 2 values, plus one for the ROC.
      funcCtx.setArity(funcCtx.getArity() * 3 - 2 + 1);
   }
}
