/*
 * Divides a per-row price series by a value that applies to the whole period containing each row's
 * date, or gives 100 times value over price when the first parameter is nonzero. Source 0 supplies
 * row dates, source 1 prices, source 2 the period start points and source 3 one value per period.
 * calculateDefault walks the rows in order while a single period cursor only moves forward, so row
 * dates are expected to ascend.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
      numberOfSources = 4,
      numberOfParameters = 0,
      argumentType = {
            DataSet.class, DataSet.class, DataSet.class, DataSet.class,
            Number.class },
      symbol = "TDIV",
      primarySourceIndex = 0,
      syncOnAllSources = true,
      onDataAdd = FunctionDefinition.SyncMode.FULL,
      onDataInsert = FunctionDefinition.SyncMode.FULL,
      onDataUpdate = FunctionDefinition.SyncMode.FULL)
class TDIV extends AritySetFunction2<AritySetFunction2.Context> {

   static TDIV g_uniqueInstance = new TDIV();

   @Override
   protected DataSet<?> calculateDefault(AritySetFunction2.Context funcCtx,
                                         FormulaCalculator daCalc,
                                         int index,
                                         byte precision,
                                         int from,
                                         int to) {

      final DataSet<?> source0 = funcCtx.getSource(0);
      final DataSet<?> source1 = funcCtx.getSource(1);
      final DataSet<?> source2 = funcCtx.getSource(2);
      final DataSet<?> source3 = funcCtx.getSource(3);
      final DataSet<?> output = super.createResultSet(funcCtx, (byte) 2);
      Object[] args = (Object[]) funcCtx.getParameters();
      // Parameter 0 picks the formula and defaults to 0; e.g. price 50 and value 2 give 50 / 2 =
      // 25 for 0, or 100 * (2 / 50) = 4 otherwise.
      int formula = getNumericValue(args, 0, 0);
      // If any source is empty, the empty result is returned without calling begin or end.
      if (source0.getCapacity() == 0 || source3.getCapacity() == 0
            || source2.getCapacity() == 0 || source1.getCapacity() == 0) {
         return output;
      }
      funcCtx.begin(from, to);
      int x0 = 0;
      int x1 = 0;
      int index1 = 0;
      // v0 and v1 bound the current period as [v0, v1); an undefined upper bound becomes
      // Integer.MAX_VALUE, so the last period stays open and the advancing loop below always
      // stops.
      double v0 = daCalc.REF(source2, index1, 0);
      double v1 = daCalc.REF(source2, index1, -1);
      if (isUndefined(v1)) {
         v1 = Integer.MAX_VALUE;
      }
      while ((x0 = funcCtx.next()) != -1) {

         double dateresult0 = daCalc.REF(source0, x0, 0);
         // advances to the period which contains the date.
         while (dateresult0 >= v1) {
            index1++;
            v0 = daCalc.REF(source2, index1, 0);
            v1 = daCalc.REF(source2, index1, -1);
            if (isUndefined(v1)) {
               v1 = Integer.MAX_VALUE;
            }
         }
         double result = FormulaCalculator.UNDEFINED;
         if (dateresult0 >= v0 && dateresult0 < v1) {
            double price = daCalc.REF(source1, x0, 0);
            double value = daCalc.REF(source3, index1, 0);
            if (!isUndefined(value)) {
               if (formula == 0) {
                  result = price / value;
               } else {
                  // 100% to 0.xx
                  result = 100 * (value / price);
               }
            }
         }
         // Results are written densely from slot 0, one per visited row, with UNDEFINED when the
         // date lies before the period start or the period value is undefined.
         daCalc.SET(output, x1, result);
         x1++;
      }
      funcCtx.end();
      return output;
   }
}
