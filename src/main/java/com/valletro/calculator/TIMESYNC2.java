/*
 * Aligns a data set, or each member of a collection, to a timestamp series by wrapping it in a
 * synced view that is offset from the timestamps. createFunctionSet chooses between the single
 * path and the collection path. sync builds one view keyed by the source key plus the function
 * symbol. Every view holds the function context, so clearing a view releases the context's
 * resources.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetCollection;
import com.valletro.struc.DataSetContainer;
import com.valletro.struc.DataSets;
import com.valletro.struc.SyncedDataSets;
import com.valletro.util.Observable;

@FunctionDefinition(numberOfSources = 2,
                    numberOfParameters = 0,
                    symbol = "TSYNC",
                    argumentType = { DataSet.class, DataSet.class })
public class TIMESYNC2 extends SetFunction<TIMESYNC2.Context> {

   // Source 0 is the set being aligned and source 1 supplies the timestamps.
   static class Context extends SetFunction.FuncContext {

      DataSet<?> getSyncSource() {
         return super.getSource(0);
      }

      DataSet<?> getTimestamp() {
         return super.getSource(1);
      }
   }

   static final TIMESYNC2              SINGLETON = new TIMESYNC2();
   static final TIMESYNC2 getSingleton() {
      return SINGLETON;
   }

   public DataSet<?> sync(DataSet<?> stmpSrc, DataSet<?> src, final Context fnc) {

      // A function-backed source reports its own displacement; otherwise the offset is the length
      // gap floored at zero, e.g. 100 timestamps and 80 values give 20, while 120 values give 0.
      final int dis = src instanceof DataSetFunction
            ? ((DataSetFunction) src).getFuncContext().getDisplacement()
            : Math.max(0, stmpSrc.getLength() - src.getLength());

      SyncedDataSets.SyncedDataSet dsOut = new SyncedDataSets.SyncedDataSet(stmpSrc, dis, FormulaCalculator.UNDEFINED) {

         {
            m_bSyncMode = 6;
         }

         @Override
         protected void clearDataImpl() {
            // Stops observing the watched set and releases the function context before the view's
            // own data is cleared.
            if (fnc != null) {
               final Observable om = getObservingSet();
               if (om != null) {
                  om.deleteObserver(this);
               }
               fnc.clearResource();
            }
            super.clearDataImpl();
         }

         @Override
         public void dataAdded(DataSet ds, int index, int count, int tag) {
            super.dataAdded(ds, index, count, tag);
         }

         @Override
         public void dataInserted(DataSet ds, int index, int count, int tag) {
            super.dataInserted(ds, index, count, tag);
            setLimit(-992365412);
         }
      };

      dsOut.setKey(src.getKey() + "_" + getSymbol());
      return dsOut;
   }

   public DataSet<?> syncColl(DataSet<?> stmpSrc,
                              DataSetContainer srcColl,
                              final Context fnc) {
      DataSetContainer dsc =
            DataSets.CompositeFactory.createCollection(null);
      // Every member shares the same timestamp source and context, so clearing any one member view
      // releases that shared context.
      for (int l = srcColl.getLength(), j = 0; j < l; j++) {
         dsc.appendDataSet(sync(stmpSrc, srcColl.getDataSet(j), fnc));
      }
      dsc.setLimit(-992365412);
      return dsc;
   }

   @Override
   public DataSet<?> calculate(Context fnc) {
      return null;
   }

   @Override
   public Context createContext() {
      return new Context();
   }

   @Override
   protected DataSet<?> createFunctionSet(final Context fnc) {

      DataSet<?> ds = null;
      // The branch depends on the type of getSource() and then treats source 0 as a container.
      if (fnc.getSource() instanceof DataSetCollection) {
         DataSetContainer collSrc = (DataSetContainer) fnc.getSyncSource();
         ds = syncColl(fnc.getTimestamp(), collSrc, fnc);
      } else {
         ds = sync(fnc.getTimestamp(), fnc.getSyncSource(), fnc);
      }
      return ds;
   }

   @Override
   public String generateKey(Context fnc) {
      // A null source key yields a key that starts with the underscore.
      DataSet<?> ds = fnc.getSource();
      return (ds.getKey() != null ? ds.getKey().toString() : "") + "_"
            + getSymbol();
   }
}
