/*
 * Merges two int sets, each sorted in ascending order, in a single linear pass. intersect keeps
 * the values present in both sets, and union keeps each value once. Both methods call
 * clearResource on their first argument, so callers must not use it afterwards. The output is
 * sized to the sum of the two lengths.
 */
package app.filter;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

public class IndexMerger {
  public static DataSet<?> intersect(DataSet<?> result1, DataSet<?> result2) {
    DataSet<?> combine =
        DataSets.IntSeriesFactory.createInt(result1.getLength() + result2.getLength());
    int resultIndex = 0;
    int pidIndex = 0;

    while (resultIndex < result1.getLength() && pidIndex < result2.getLength()) {
      int a = result1.getDatum2I(resultIndex);
      int b = result2.getDatum2I(pidIndex);
      // The smaller side advances. For example, {1,3,5} and {3,4,5} yield {3,5}.
      if (a < b) {
        resultIndex++;
      } else if (a > b) {
        pidIndex++;
      } else {
        combine.addDatum2I(result1.getDatum2I(resultIndex++));
        pidIndex++;
      }
    }
    result1.clearResource();
    return combine;
  }

  public static DataSet<?> union(DataSet<?> result1, DataSet<?> result2) {
    DataSet<?> combine =
        DataSets.IntSeriesFactory.createInt(result1.getLength() + result2.getLength());
    int resultIndex = 0;
    int pidIndex = 0;
    // The loop runs until both inputs are used up. Equal values are written once and advance both
    // sides. For example, {1,3} and {3,4} yield {1,3,4}.
    while (resultIndex != result1.getLength()
        || pidIndex != result2.getLength()) {

      if (resultIndex < result1.getLength() && pidIndex < result2.getLength()) {
        int a = result1.getDatum2I(resultIndex);
        int b = result2.getDatum2I(pidIndex);
        if (a < b) {
          combine.addDatum2I(result1.getDatum2I(resultIndex++));
        } else if (a > b) {
          combine.addDatum2I(result2.getDatum2I(pidIndex++));
        } else {
          combine.addDatum2I(result1.getDatum2I(resultIndex++));
          pidIndex++;
        }
      } else if (resultIndex == result1.getLength()
          && pidIndex < result2.getLength()) {
        combine.addDatum2I(result2.getDatum2I(pidIndex++));
      } else if (pidIndex == result2.getLength()
          && resultIndex < result1.getLength()) {
        combine.addDatum2I(result1.getDatum2I(resultIndex++));
      }
    }
    result1.clearResource();
    return combine;
  }
}
