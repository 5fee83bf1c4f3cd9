/*
 * Keeps chart models in a file-backed cache, with each instance fixed to one period code and its
 * derived intraday flag, which createValue and the subclasses' newInfo stamp onto every chart
 * info. Entries obtained through newEntry are taken from the base cache and then decorated with
 * indicator data, drawn from a CacheTable made by the optional Producer, or from defaults when no
 * table is available. Nested resolvers turn load keys into file paths, two LRU layers derive a
 * transformed chart from another cache's entry under that cache's lock, and the stock and
 * indicator subclasses decide staleness by comparing a stored end time or key hash with a freshly
 * computed value.
 */
package com.valletro.dataManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import app.chart3.IndicatorChartInfo;
import app.chart3.RedBoxTxInfo;
import app.chart3.StockChartInfo;
import app.chart3.TimedChartInfo;
import app.market.ChartInfoModel;
import app.market.ChartInfoObserver;
import app.period.ChartTransformer;
import app.period.InvalidTransformException;
import app.period.PeriodType;
import app.transform.TransformChain;
import app.settings.Criteria;
import com.valletro.util.DateUtils;
import com.valletro.util.SymbolClassifier;
import com.valletro.util.SymbolClassifierFactory;
import com.valletro.util.ValueAccessor;
import request.ChartRequest;
import trading.TradingProfile;

abstract class ChartCache<I extends TimedChartInfo, M extends ChartInfoModel<I>> extends AbstractFileChartCache<I, M, Criteria>
{
   /**
    * Period code fixed at construction; intraday below is derived from it once, so the pair later
    * passed to setPeriodAndDateMode always agrees.
    */
   private final int period;
   private final boolean intraday;
   /**
    * Optional; when null, decorate applies defaults instead of asking it for a table.
    */
   private AbstractCacheResolver.Producer source;

   protected int getPeriod()
   {
      return period;
   }

   protected boolean isIntraday()
   {
      return intraday;
   }

   public ChartCache(String root, String classifier, String ext, FileBackedCache.PathResolver resolver, CacheTrimPolicy<I, M> policy, int period, AbstractCacheResolver.Producer source)
   {
      // The cache name is "Chart-" plus root, so root "daily" gives "Chart-daily"; classifier
      // becomes the directory and ext the file extension.
      super("Chart-" + root, new File(classifier), ext, resolver, policy);
      this.source = null;
      this.period = period;
      intraday = PeriodType.isIntraday(period);
      setSource(source);
   }

   @Override
   public M createValue(int code, Object loadKey, String stringCode)
   {
      M value = super.createValue(code, loadKey, stringCode);
      // Overwrites whatever period the base set on the new info, so every value created here
      // carries this cache's period and intraday flag.
      value.getInfo().setPeriodAndDateMode(period, intraday);
      return value;
   }

   @Override
   public void write(int code, Object value)
   {
      // With any resolver other than KeyBuilder the value is written directly; with KeyBuilder the
      // passed value is not used, and the base write runs once per subdirectory instead, given a
      // Date parsed from that directory's name.
      if (!(super.getResolver() instanceof KeyBuilder))
         super.write(code, value);
      else
      {
         File[] fs = super.getDirectory().listFiles(FileBackedCache.directoryFilter);
         for (int i = 0; fs != null && i < fs.length; ++i)
         {
            File file = fs[i];
            String path = file.getPath();
            // Keeps only the last path component; when no separator is present the whole path is
            // already the name.
            int k = path.lastIndexOf(File.separatorChar);
            if (k != -1)
            {
               path = path.substring(k + 1, path.length());
            }
            try
            {
               // A directory name that is not an integer makes parseInt throw; the catch prints it
               // and the loop moves on to the next directory.
               super.write(code, DateUtils.toDate(Integer.parseInt(path)));
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Takes the entry through the base take, runs decorate on it and returns that same instance,
    * not decorate's return value.
    */
   public M newEntry(int code, Object loadKey)
   {
      M value = super.take(code, loadKey);
      decorate(code, value);
      return value;
   }

   void setSource(AbstractCacheResolver.Producer source)
   {
      this.source = source;
   }

   <T extends TimedChartInfo> ChartInfoModel<T> decorate(int code, ChartInfoModel<T> wrapper)
   {
      if (source != null)
      {
         Object table = source.create();
         if (table == null || !(table instanceof IMDFCacheEngine.CacheTable))
         {
            return IndicatorHelper.applyDefaults(code, wrapper);
         }
         else
         {
            return IndicatorHelper.populateChartInfo(code, wrapper, (IMDFCacheEngine.CacheTable)table);
         }
      }
      else
      {
         return IndicatorHelper.applyDefaults(code, wrapper);
      }
   }

   /**
    * Places files under a per-date directory; keySuffix yields the date int as text for Date keys
    * and an empty string for any other key.
    */
   static class KeyBuilder implements FileBackedCache.PathResolver
   {
      @Override
      public String keySuffix(int code, Object loadKey)
      {
         return (loadKey instanceof Date) ? String.valueOf(DateUtils.toDateIntFromDate((Date)loadKey)) : "";
      }

      @Override
      public String buildPath(String root, String extension, int code, Object loadKey)
      {
         // A ChartRequest is replaced by its date, but the flag remembers it so the path stays
         // valid even when that date is not usable.
         boolean flag = loadKey instanceof ChartRequest;
         boolean valid = true;
         // dateInt stays 0 when the key is neither a Date nor a model; for a ChartRequest this
         // still yields root/0/code.extension, while any other key type returns an empty path.
         int dateInt = 0;
         if (flag)
            loadKey = ((ChartRequest)loadKey).getDate();
         if (loadKey instanceof Date)
            dateInt = DateUtils.toDateIntFromDate((Date)loadKey);
         else if (loadKey instanceof ChartInfoModel)
         {
            // A model key uses its start time; a start time of Integer.MAX_VALUE makes the path
            // invalid unless the key came from a ChartRequest.
            dateInt = ((ChartInfoModel)loadKey).getInfo().getStartTime();
            if (dateInt == Integer.MAX_VALUE)
               valid = flag;
         }
         else
            valid = flag;
         // root/date/code.extension
         return valid ? new StringBuilder(30).append(root).append(File.separatorChar).append(dateInt).
                 append(File.separatorChar).
                 append(MdfUtils.toCode(code)).
                 append('.').
                 append(extension).
                 toString() : "";
      }
   }

   /**
    * Lets a ChartInfoModel key be suffixed by its interval rather than by the model object; every
    * other key passes through unchanged to the default resolver.
    */
   static class PeriodKeyCache extends FileBackedCache.DefaultPathResolver
   {
      @Override
      protected String objectSuffix(int code, Object loadKey)
      {
         return super.objectSuffix(code, (loadKey instanceof ChartInfoModel) ? ((ChartInfoModel)loadKey).getInterval() : loadKey);
      }
   }


   /**
    * Builds each entry by transforming the matching entry of the wrapped cache and keeps the
    * result in its own LRU; the LRU hooks findIndex and countOf map onto the observer's release
    * and retain.
    */
   @Deprecated
   static class StockFiveMinCache extends LruCache2<ChartInfoObserver, Criteria>
   {
      /**
       * Static, so one transformer is shared by every instance and by every thread that reaches
       * take.
       */
      private static ChartTransformer transformer = new ChartTransformer();
      private final AbstractCacheResolver<ChartInfoObserver, Criteria> cache;

      public StockFiveMinCache(AbstractCacheResolver<ChartInfoObserver, Criteria> cache)
      {
         super("FiveMinStock");
         this.cache = cache;
      }

      @Override
      public ChartInfoObserver[] createArray(int size)
      {
         return cache.createArray(size);
      }

      @Override
      public ChartInfoObserver createItem(int code, Object loadKey)
      {
         return cache.createItem(code, loadKey);
      }

      @Override
      public int findIndex(int code, Object loadKey, ChartInfoObserver value)
      {
         return value.release();
      }

      @Override
      public ChartInfoObserver take(int code, Object loadKey)
      {
         // The lock from lockFor is held for the whole lookup-or-build, and the wrapped cache's
         // lock is taken inside it; code taking these two locks in the opposite order could
         // deadlock.
         Object key = lockFor(code, loadKey);
         synchronized (key)
         {
            ChartInfoObserver value = lookup(code, loadKey);
            if (value == null)
            {
               ChartInfoObserver source;
               // take and retain run under the wrapped cache's lock, so the source is pinned
               // before other holders of that lock can act on it; the finally below drops this
               // extra reference whatever happens.
               synchronized (cache.lockFor(code, loadKey))
               {
                  source = cache.take(code, loadKey);
                  source.retain();
               }

               // derive a tick chart from the cached source chart
               try
               {
                  StockChartInfo dinfo = transformer.transform(source.getInfo(), (byte)103);
                  // The derived info gets period code 14 in intraday mode and a view key of the
                  // source key plus "_T14", which keeps it apart from the source chart.
                  dinfo.setPeriodAndDateMode(14, true);
                  dinfo.getView().setKey(source.getInfo().getView().getKey().toString() + "_T14");
                  value = new ChartInfoObserver(dinfo);
                  value.attachSource(source);
                  // Stored in the LRU before defaults are applied and the user data is set, all
                  // still under the key lock.
                  super.putItem(code, loadKey, value);
                  IndicatorHelper.applyDefaults(code, value);
                  // The user data holds the key lock object taken from lockFor.
                  value.setUserData(key);
               }
               catch (InvalidTransformException e)
               {
                  e.printStackTrace();
                  // On a failed transform nothing is cached and null is returned, so the next take
                  // for the key tries again.
                  return null;
               }
               finally
               {
                  source.release();
               }
            }

            return value;
         }
      }

      @Override
      public int countOf(int code, Object loadKey, ChartInfoObserver value)
      {
         return value.retain();
      }

      @Override
      public boolean shouldKeep(int code, Object loadKey, ChartInfoObserver val)
      {
         // An entry is kept while any dependent is registered on it.
         return val != null && val.getDependentCount() > 0;
      }

      @Override
      public boolean isReleased(int code, ChartInfoObserver value)
      {
         return value.isReleased();
      }

      @Override
      public boolean replace(int code, Object loadKey, ChartInfoObserver value)
      {
         // Clears the chart data in place and always reports success.
         value.getInfo().clear();
         return true;
      }

      @Override
      public boolean isUpToDate(int code, Object loadKey, ChartInfoObserver value)
      {
         return value.isActive2();
      }
   }


   /**
    * Generic form of the same derivation: subclasses supply the transform chain for a source info
    * and the wrapper for the result, while every other hook is final. Unlike StockFiveMinCache, a
    * failed transform sets value to null and still falls through to the return, and no defaults
    * are applied.
    */
   abstract static class FiveMinCache<I extends TimedChartInfo, M extends ChartInfoModel<I>> extends LruCache2<M, Criteria>
   {
      private static ChartTransformer counter = new ChartTransformer();
      private final AbstractCacheResolver<M, Criteria> cache;

      public FiveMinCache(String name, AbstractCacheResolver<M, Criteria> cache)
      {
         super("FiveMin" + name);
         this.cache = cache;
      }

      @Override
      public final M[] createArray(int size)
      {
         return cache.createArray(size);
      }

      @Override
      public final M createItem(int code, Object loadKey)
      {
         return cache.createItem(code, loadKey);
      }

      @Override
      public final int findIndex(int code, Object loadKey, M value)
      {
         return value.release();
      }

      @Override
      public final M take(int code, Object loadKey)
      {
         Object key = lockFor(code, loadKey);
         synchronized (key)
         {
            M value = lookup(code, loadKey);
            if (value == null)
            {
               M source;
               synchronized (cache.lockFor(code, loadKey))
               {
                  source = cache.take(code, loadKey);
                  source.retain();
               }

               // derive a tick chart from the cached source chart
               try
               {
                  TimedChartInfo sinfo = source.getInfo();
                  TimedChartInfo dinfo = counter.transformInfo(sinfo, (byte)103, createSpec((I)sinfo));
                  dinfo.setPeriodAndDateMode(14, true);
                  dinfo.getView().setKey(sinfo.getView().getKey().toString() + "_T14");
                  value = wrapInfo((I)dinfo);
                  value.attachSource(source);
                  super.putItem(code, loadKey, value);
                  value.setUserData(key);
               }
               catch (InvalidTransformException e)
               {
                  e.printStackTrace();
                  value = null;
               }
               finally
               {
                  source.release();
               }
            }

            return value;
         }
      }

      @Override
      public final int countOf(int code, Object loadKey, M value)
      {
         return value.retain();
      }

      @Override
      public final boolean shouldKeep(int code, Object loadKey, M val)
      {
         return val != null && val.getDependentCount() > 0;
      }

      @Override
      public final boolean isReleased(int code, M value)
      {
         return value.isReleased();
      }

      @Override
      public final boolean replace(int code, Object loadKey, M value)
      {
         value.getInfo().clear();
         return true;
      }

      public abstract TransformChain createSpec(I info);

      public abstract M wrapInfo(I info);
   }


   /**
    * Uses the aggregators IndicatorHelper gives for the source's indicator type and period, and
    * wraps each result in a plain ChartInfoModel.
    */
   static class IndicatorFiveMinCache extends FiveMinCache<IndicatorChartInfo, ChartInfoModel<IndicatorChartInfo>>
   {
      public IndicatorFiveMinCache(AbstractCacheResolver<ChartInfoModel<IndicatorChartInfo>, Criteria> cache)
      {
         super("Indicator", cache);
      }

      @Override
      public ChartInfoModel<IndicatorChartInfo> wrapInfo(IndicatorChartInfo info)
      {
         return new ChartInfoModel<IndicatorChartInfo>(info);
      }

      @Override
      public TransformChain createSpec(IndicatorChartInfo info)
      {
         return IndicatorHelper.getAggregators(info.getIndicatorType(), info.getPeriod());
      }
   }


   /**
    * Stores indicator charts with "ind" as the file extension; its own isStale always reports
    * false, so only the daily and intraday subclasses ever treat an entry as stale.
    */
   static class IndicatorCache extends ChartCache
   {
      /**
       * Static and not final, so a change here affects every IndicatorCache constructed
       * afterwards.
       */
      static String folder = "ind";

      public IndicatorCache(String root, String classifier, FileBackedCache.PathResolver resolver, CacheTrimPolicy<IndicatorChartInfo, ChartInfoModel<IndicatorChartInfo>> policy, int period)
      {
         // Passes a null producer, so entries from this constructor are always decorated with
         // defaults.
         super(root, classifier, folder, resolver, policy, period, null);
      }

      @Override
      public ChartInfoModel createValue(int code, Object loadKey, String stringCode)
      {
         return super.createValue(code, loadKey, stringCode);
      }

      @Override
      public TimedChartInfo newInfo(String stringCode, Object loadKey)
      {
         // The indicator type is read from the load key through ValueAccessor with -1 as fallback,
         // and stays -1 for a null key.
         int indicatorType = -1;
         if (loadKey != null)
            indicatorType = ValueAccessor.getInt(loadKey, 0, -1);
         TimedChartInfo.ChartLayout spec = IndicatorHelper.getFieldSpec(indicatorType);
         // Without a field spec for the type, an error is logged and null is returned instead of
         // an info.
         if (spec == null)
         {
            logMessage("ERROR", "Unable to get the indicator spec based on: " + stringCode + " indicator_type:" + indicatorType);
            return null;
         }
         TimedChartInfo info = new IndicatorChartInfo(stringCode, spec);
         info.setIndicatorType(indicatorType);
         info.setPeriodAndDateMode(getPeriod(), isIntraday());
         return info;
      }

      @Override
      public ChartInfoModel<IndicatorChartInfo> wrap(TimedChartInfo info)
      {
         return new ChartInfoModel<IndicatorChartInfo>((IndicatorChartInfo)info);
      }

      @Override
      protected boolean isStale(int code, ChartInfoModel model)
      {
         return false;
      }

      @Override
      public ChartInfoModel<IndicatorChartInfo> newEntry(int code, Object loadKey)
      {
         ChartInfoModel<IndicatorChartInfo> model = super.newEntry(code, loadKey);
         super.decorate(code, model);
         return model;
      }

      @Override
      public ChartInfoModel<IndicatorChartInfo>[] createArray(int size)
      {
         // Returns a new empty array of length size, not the cached entries. size must not be
         // negative.
         return new ChartInfoModel[size];
      }

      @Override
      public Object take(int code, Object loadKey)
      {
         // Every take goes through newEntry, so each result passes through the base take and
         // decoration.
         return newEntry(code, loadKey);
      }

      public IndicatorCache(String root, String classifier, FileBackedCache.PathResolver resolver, CacheTrimPolicy<IndicatorChartInfo, ChartInfoModel<IndicatorChartInfo>> policy, int period, AbstractCacheResolver.Producer source)
      {
         super(root, classifier, folder, resolver, policy, period, source);
      }
   }


   /**
    * Holds stock charts with "idata" as the extension; the first constructor passes a null path
    * resolver.
    */
   static class StockDataCache extends ChartCache<StockChartInfo, ChartInfoObserver>
   {
      static String folder = "idata";

      public StockDataCache(String root, String classifier, CacheTrimPolicy<StockChartInfo, ChartInfoObserver> policy, int period, AbstractCacheResolver.Producer source)
      {
         super(root, classifier, folder, null, policy, period, source);
      }

      @Override
      public ChartInfoObserver[] createArray(int size)
      {
         return new ChartInfoObserver[size];
      }

      @Override
      public StockChartInfo newInfo(String stringCode, Object loadKey)
      {
         StockChartInfo info;
         // Period 0 gets a RedBoxTxInfo returned without a period set here; any other period gets
         // a StockChartInfo stamped with this cache's period and intraday flag.
         if (getPeriod() == 0)
         {
            info = new RedBoxTxInfo(stringCode);
            return info;
         }
         else
         {
            info = new StockChartInfo(stringCode);
            info.setPeriodAndDateMode(getPeriod(), isIntraday());
            return info;
         }
      }

      @Override
      public ChartInfoObserver wrap(TimedChartInfo info)
      {
         return new ChartInfoObserver((StockChartInfo)info);
      }

      @Override
      public ChartInfoObserver take(int code, Object loadKey)
      {
         ChartInfoObserver wrapper = super.newEntry(code, loadKey);
         super.decorate(code, wrapper);
         return wrapper;
      }

      @Override
      protected boolean isStale(int code, ChartInfoObserver value)
      {
         // Stale when the stored key hash differs from the hash of the code's normalized form;
         // with no classifier instance this test never reports stale.
         int keyHash = value.getInfo().getKeyHash();
         SymbolClassifier classifier = SymbolClassifierFactory.getInstance();
         return classifier != null && keyHash != classifier.normalizeCode(MdfUtils.toCode(code), (byte)2).toString().hashCode();
      }

      public StockDataCache(String root, String classifier, FileBackedCache.PathResolver resolver, CacheTrimPolicy<StockChartInfo, ChartInfoObserver> policy, int period, AbstractCacheResolver.Producer source)
      {
         super(root, classifier, folder, resolver, policy, period, source);
      }
   }


   static class DailyStockCache extends StockDataCache
   {
      public DailyStockCache(String root, String classifier, CacheTrimPolicy<StockChartInfo, ChartInfoObserver> policy, int period, AbstractCacheResolver.Producer source)
      {
         super(root, classifier, null, policy, period, source);
      }

      @Override
      protected boolean isStale(int code, ChartInfoObserver value)
      {
         int endTime;
         // Checks the key hash first, then one of two time tests depending on whether the info has
         // a guaranteed end time.
         if (super.isStale(code, value))
            return true;
         else if (value.getInfo().getGuaranteedEndTime() == -1)
         {
            TradingProfile profile = value.getInfo().getDataSource();
            // Falls back to the profile MdfUtils derives from the code when the info has no data
            // source.
            if (profile == null)
               profile = MdfUtils.periodOf(code);
            endTime = profile.getFirstSessionStart();
            // One calendar in the profile's zone is read for the current time, then reset to the
            // data's start time, so both keys come from the same zone.
            Calendar calendar = MdfUtils.nowIn(profile.getZone());
            int marketTime = profile.toDateKey(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

            calendar.setTimeInMillis(StockChartInfo.parseChartTime(value.getInfo().getStartTime2()));
            int dataTime = profile.toDateKey(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

            // Stale while the current market time is before the first session start, or when the
            // data's time of day has reached or passed the current market time.
            if (marketTime < endTime || dataTime >= marketTime)
               return true;
            else
               return false;
         }
         else
         {
            // With a guaranteed end time, stale whenever the stored end time differs from the date
            // int of the code's start calendar.
            endTime = DateUtils.toDateInt(MdfUtils.getStartCalendar(MdfUtils.periodOf(code)));
            return (value.getInfo().getEndTime() != endTime);
         }
      }
   }


   static class IntradayStockCache extends StockDataCache
   {
      public IntradayStockCache(String root, String classifier, CacheTrimPolicy<StockChartInfo, ChartInfoObserver> policy, int period, AbstractCacheResolver.Producer source)
      {
         super(root, classifier, null, policy, period, source);
      }

      @Override
      protected boolean isStale(int code, ChartInfoObserver value)
      {
         // Stale when the key hash test fails or when the stored end time differs from the
         // adjusted date int of the data source, or of the code's profile when there is none.
         if (super.isStale(code, value))
            return true;
         else
         {
            TradingProfile profile = value.getInfo().getDataSource();
            int time = MdfUtils.getAdjustedDateInt(profile == null ? MdfUtils.periodOf(code) : profile);
            return (time != value.getInfo().getEndTime());

         }
      }
   }


   static class DailyIndicatorCache extends IndicatorCache
   {
      public DailyIndicatorCache(String root, String classifier, FileBackedCache.PathResolver resolver, CacheTrimPolicy<IndicatorChartInfo, ChartInfoModel<IndicatorChartInfo>> policy, int period, AbstractCacheResolver.Producer source)
      {
         super(root, classifier, resolver, policy, period, source);
      }

      @Override
      protected boolean isStale(int code, ChartInfoModel value)
      {
         // Does not call the inherited check; stale whenever the stored end time differs from the
         // date int of the start date for the data source or the code's profile.
         TradingProfile profile = value.getInfo().getDataSource();
         int time;

         time = DateUtils.toDateIntFromDate(MdfUtils.getStartDate(profile == null ? MdfUtils.periodOf(code) : profile));

         return (value.getInfo().getEndTime() != time);
      }
   }


   static class IntradayIndicatorCache extends IndicatorCache
   {
      public IntradayIndicatorCache(String root, String classifier, FileBackedCache.PathResolver resolver, CacheTrimPolicy<IndicatorChartInfo, ChartInfoModel<IndicatorChartInfo>> policy, int period, AbstractCacheResolver.Producer source)
      {
         super(root, classifier, resolver, policy, period, source);
      }

      @Override
      protected boolean isStale(int code, ChartInfoModel value)
      {
         // The inherited check always reports false, so staleness depends only on the adjusted
         // date int matching the stored end time.
         if (super.isStale(code, value))
            return true;
         else
         {
            TradingProfile profile = value.getInfo().getDataSource();
            int time = MdfUtils.getAdjustedDateInt(profile == null ? MdfUtils.periodOf(code) : profile);
            return (time != value.getInfo().getEndTime());
         }
      }
   }
}
