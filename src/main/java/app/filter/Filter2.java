package app.filter;

import com.valletro.struc.DataSet;

public interface Filter2 {
  /**
   * Filters newly updated pids within the given range.
   */
  public DataSet<?> filter(DataSet<?> pids, int sRange, int eRange, int added);

  /**
   * Computes the full match set; the implementations here keep it for getResult.
   */
  public DataSet<?> combine(DataSet<?> pids);

  public DataSet<?> getResult();
}
