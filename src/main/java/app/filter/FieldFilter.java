package app.filter;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;
import com.valletro.struc.ScaledDataSet;
import com.valletro.util.ChartConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Tests each value of one data set with a predicate. combine builds and caches the full match set,
 * and filter adds the matches from a newly added range into that cache.
 */
public class FieldFilter implements Filter2 {

  private DataSet<?> source;
  private Predicate predicate;
  private int offset = 0;
  private DataSet<?> cachedResult = null;

  public FieldFilter(DataSet<?> data, byte operator, Object value) {
    this(data, PredicateFactory.createPredicate(operator, value));
  }

  public FieldFilter(DataSet<?> source, Predicate predicate) {
    this.source = source;
    this.predicate = predicate;
  }

  private int getSourceLength() {
    if (source instanceof ScaledDataSet) {
      return source.getLength();
    } else {
      return source.getLength();
    }
  }

  private Object getValue(int i, boolean range) {
    byte dt = source.getDataType();
    // The type code picks the typed getter; only some getters take the range flag.
    if (dt == (byte) 0x81) {
      return source.getDatum(i);
    } else if (dt == 0) {
      return source.getDatum2B(i);
    } else if (dt == 9) {
      return (source.getDatum2C(i, offset, range));
    } else if (dt == 2) {
      return source.getDatum2F(i);
    } else if (dt == 3) {
      return source.getDatum2D(i);
    } else if (dt == 5) {
      // Returned as a Character so that the predicate's Character comparisons apply.
      return (char) source.getDatum2I(i, range);
    } else if (dt == 6) {
      return source.getDatum2L(i, range);
    } else {
      return source.getDatum2I(i, range);
    }
  }

  /**
   * Both s and e are inclusive positions. When pids is given, a position maps to an index through
   * it; when null, the position is the index. Each time the buffer fills, capacity grows to
   * step*joinIncre + found. With step 100, the first growth at found=16 gives 116, and the next, at 116,
   * gives 316.
   */
  private DataSet<?> scanRange(DataSet<?> pids, int s, int e, int step) {
    int joinIncre = 1;
    DataSet<?> results = DataSets.IntSeriesFactory.createInt(16);

    int found = 0;
    for (int i = s; i <= e; i++) {
      int index = (pids != null) ? pids.getDatum2I(i) : i;
      if (matches(index, false)) {
        if (results.getRemaining() == 0) {
          results.ensureCapacity((step * joinIncre) + found);
          joinIncre++;
        }
        results.addDatum2I(index);
        found++;
      }
    }
    
    return results;
  }

  /**
   * @param filterBase - the pids=base field set
   * @param s - start range
   * @param e - end range
   * @param added - the number of pids added
   */
  @Override
  public DataSet<?> filter(DataSet<?> filterBase, int s, int e, int added) {
    int len = getSourceLength();
    DataSet<?> filterBaseSet = source.getObservingSet();
    // The range is in base-set units and is divided by the observing set's padding; without an
    // observing set the scale is 1. Example: s=40, e=80, padding 4 scans 10 through 19, since end
    // is exclusive here.
    int scale =
        (filterBaseSet != null) ? (filterBaseSet.getPadding()) : 1;
    int start = s / scale;
    int end = e / scale;
    System.err.println(source.getKey() + " Single field length: "
        + len + " added: " + added);
    double st = System.currentTimeMillis();

    if (this.cachedResult == null) {
      this.cachedResult = DataSets.IntSeriesFactory.createInt(len);
    }

    int cacheLimit = this.cachedResult.getLength();
    int joinIncre = 1;
    int minIndex = Integer.MAX_VALUE;

    final int STEP = Math.max(1, added / 20);
    DataSet<?> results = DataSets.IntSeriesFactory.createInt(16);

    int filterLength = 0;
    for (int i = start; i < end; i++) {
      if (matches(i, true)) {
        if (results.getRemaining() == 0) {
          results.ensureCapacity((STEP * joinIncre) + filterLength);
          joinIncre++;
        }
        // original index to sorted index
        int index = filterBase.mapToSortedIndex(i);
        results.addDatum2I(index);
        minIndex = Math.min(minIndex, index);
        filterLength++;
      }
    }

    DataSet<?> result = this.cachedResult;
    int currentLength = result.getLength();
    result.setLimit(cacheLimit);
    double end1 = System.currentTimeMillis();
    System.err.println("Filtering: " + source.getKey() + " "
        + (end1 - st) / 1000.0);
    int combinedLength = (cacheLimit + results.getLength());
    int minPid = minIndex == Integer.MAX_VALUE ? filterBase.mapToSortedIndex(start) : minIndex;
    // shift cached indexes at or after the first new match by the added count
    for (int i = 0; i < currentLength; i++) {
      // Example: cache {2,5,9}, minPid 5, added 3 gives {2,8,12}. With no new matches minPid is
      // where the added range starts, so after a range added at the end no cached index shifts.
      if (result.getDatum2I(i) >= minPid) {
        result.setDatum2I(i, result.getDatum2I(i) + added);
      }
    }

    if (filterLength > 0) {
      result.addAll(results, false);
      // This sorts the backing int array over the first combinedLength entries, keeping the cache
      // ascending as IndexMerger requires.
      Arrays.sort((int[]) result.getData(), 0, combinedLength);
      result.setLimit(combinedLength);
    }

    // Returns only the new matches, not the updated cache.
    return results;
  }

  @Override
  public DataSet<?> combine(DataSet<?> pids) {
    double st, end;

    int len = getSourceLength();
    int stepCount = pids != null ? pids.getLength() : len;

    if (this.cachedResult != null) {
      this.cachedResult.clearResource();
      this.cachedResult = null;
    }
    final int STEP = stepCount / 10;
    // Above 65535 positions the scan is split into tasks on the shared executor.
    // stepCount/maxRange is integer division, so this yields two inclusive segments. Example:
    // 100000 gives [0,50000] and [50001,99999].
    if (stepCount > 65535) {
      List<Callable<DataSet<?>>> callables = new ArrayList<>();
      // if greater than max size, parallelize the scan
      int maxRange = stepCount / 2;
      int taskCount = (int) Math.ceil((stepCount / maxRange));
      int st1 = 0;
      int ed1 = maxRange;
      for (int i = 0; i < taskCount; i++) {
        System.err.println("Segment range:" + st1 + "," + ed1);
        int s = st1;
        int e = ed1;
        callables.add(new Callable<DataSet<?>>() {
          @Override
          public DataSet<?> call() {
            return scanRange(pids, s, e, STEP);
          }
        });
        st1 = ed1 + 1;
        ed1 = Math.min(ed1 + maxRange, stepCount - 1);
      }

      try {
        DataSet<?> results = DataSets.IntSeriesFactory.createInt(16);
        System.err.println(source.getKey() + " Spanning thread: "
            + callables.size());
        List<Future<DataSet<?>>> filterResults =
            ChartConstants.getInstance().getExecutor().invokeAll(callables);
        DataSet<?>[] resultValues = new DataSet[filterResults.size()];

        int nIdx = 0;
        for (Future<DataSet<?>> filterResult : filterResults) {
          resultValues[nIdx] = filterResult.get();
          nIdx++;
        }

        st = System.currentTimeMillis();

        // Segments are joined in order, so the result stays ascending whenever the scanned indexes
        // are ascending.
        for (int i = 0; i < filterResults.size(); i++) {
          results.addAll(resultValues[i], false);
        }

        end = System.currentTimeMillis();
        System.err.println("Time taken for joining result - "
            + (end - st) / 1000.0);

        this.cachedResult = results;
      } catch (InterruptedException | ExecutionException e1) {
        // On interruption or task failure the cache remains null, which getResult then returns,
        // and combine raises the failure to its caller.
        e1.printStackTrace();
        if (e1 instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        throw new IllegalStateException(e1);
      }
    } else {
      // scanRange treats its end as inclusive, so the last position is stepCount-1.
      stepCount = stepCount - 1;
      this.cachedResult = scanRange(pids, 0, stepCount, STEP);
    }

    return this.cachedResult;
  }

  @Override
  public DataSet<?> getResult() {
    return this.cachedResult;
  }

  /**
   * Protected so that subclasses can replace the per-index test.
   */
  protected boolean matches(int index, boolean rangedFilter) {
    return predicate.test(getValue(index, rangedFilter));
  }

}
