/*
 * Combines groups of Filter2 results: the filters within one group are intersected, and the groups
 * are united. combine must run before filter, because filter throws when no stored result exists.
 * combine computes the full result from scratch and stores it. filter computes the matches for a
 * newly added range and appends them to that stored result. Within a group, the running
 * intersection is passed to each later filter's combine as its pid set, so a later filter scans
 * only indexes that have already matched.
 */
package app.filter;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class FilterChain implements Filter2{

  private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
  private DataSet<?> result = null;
  private ArrayList<ArrayList<Filter2>> groups;

  public FilterChain(ArrayList<ArrayList<Filter2>> groups) {
    this.groups = groups;
  }

  // filters inside a group are intersected
  private DataSet<?> combineSubFilters(ArrayList<Filter2> filterGroup) {
    DataSet<?> result2 = null;

    if (filterGroup.size() == 0) {
      return DataSets.IntSeriesFactory.createInt(0);
    } else if (filterGroup.size() == 1) {
      // A single-filter group returns that filter's own result directly, with no copy.
      return filterGroup.get(0).combine(null);
    } else if (filterGroup.size() > 1) {
      double start = System.currentTimeMillis();
      DataSet<?> result0 = filterGroup.get(0).combine(null);
      double iter0 = System.currentTimeMillis();
      System.err.println("Time taken for sub-filtering: #0 - "
          + (iter0 - start) / 1000.0);

      // start from a copy of the first filter's result
      result2 = DataSets.IntSeriesFactory.createInt(result0.getLength());
      // The copy is needed because IndexMerger.intersect clears its first argument. Without it,
      // the first filter's own result would be released by the first intersection.
      result2.addAll(result0, false);
      double iterk = System.currentTimeMillis();
      // Once the running intersection is empty, no later filter can add entries, so the remaining
      // filters are not run at all.
      for (int i = 1; i < filterGroup.size() && result2.getLength() != 0; i++) {
        result2 =
            IndexMerger.intersect(result2, filterGroup.get(i).combine(result2));
      }

      double end = System.currentTimeMillis();
      System.err.println("Time taken for sub-filtering: #1 - "
          + (end - iterk) / 1000.0);
    }
    return result2;
  }

  private DataSet<?> applyGroup(ArrayList<Filter2> filterGroup, DataSet<?> baseFieldSet,
      int sRange, int eRange, int added) {
    DataSet<?> result1 = null;
    if (filterGroup.size() == 0) {
      return DataSets.IntSeriesFactory.createInt(0);
    } else if (filterGroup.size() == 1) {
      return filterGroup.get(0).filter(baseFieldSet, sRange, eRange, added);
    } else if (filterGroup.size() > 1) {
      result1 = filterGroup.get(0).filter(baseFieldSet, sRange, eRange, added);
      // start from a copy of the first filter's result
      DataSet<?> result2 = DataSets.IntSeriesFactory.createInt(result1.getLength());
      // As in combineSubFilters, this copy keeps the first filter's returned set from being
      // cleared by intersect.
      result2.addAll(result1, false);
      for (int i = 1; i < filterGroup.size() && result2.getLength() != 0; i++) {
        result2 =
            IndexMerger.intersect(result2, filterGroup.get(i).filter(
                baseFieldSet, sRange, eRange, added));
      }
      result1 = result2;
    }
    return result1;
  }

  @Override
  public DataSet<?> filter(DataSet<?> filterBaseSet, final int sRange, final int eRange,
      int added) {
    // A result must already exist from an earlier call to combine.
    if (result == null) {
      throw new NullPointerException("No filtering result");
    }
    DataSet<?> finalResult = DataSets.IntSeriesFactory.createInt(0);

    System.err.println(" Base field filter");
    double start = System.currentTimeMillis();
    // groups are united
    for (ArrayList<Filter2> filterGroup : groups) {
      // union clears only its first argument, the previous finalResult, which was created in this
      // method. No filter's own result is released by it.
      finalResult =
          IndexMerger.union(finalResult, applyGroup(filterGroup,
              filterBaseSet, sRange, eRange, added));
    }

    int s = sRange / filterBaseSet.getPadding();
    int e = eRange / filterBaseSet.getPadding();

    result.getLength();
    // The new matches are appended after the stored entries. The returned set holds only the
    // matches from this call.
    result.addAll(finalResult, false);
    System.err.println(" Base field filter");

    double end = System.currentTimeMillis();
    System.err.println("Filtering: " + (end - start) / 1000.0);
    return finalResult;
  }

  @Override
  public DataSet<?> combine(DataSet<?> filterBaseSet) {
    DataSet<?> finalResult = DataSets.IntSeriesFactory.createInt(0);
    for (ArrayList<Filter2> filterGroup : groups) {
      finalResult =
          IndexMerger.union(finalResult, combineSubFilters(filterGroup));
    }
    // This stored set is the one that filter later appends to and that getResult returns.
    result = finalResult;
    return finalResult;
  }

  @Override
  public DataSet<?> getResult() {
    return result;
  }
}
