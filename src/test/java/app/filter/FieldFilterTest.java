package app.filter;

import static org.junit.Assert.assertEquals;

import app.chart3.StockChartInfo;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

import org.junit.Test;

/**
 * A filter on one column of a chart series: combine finds the matching records, and filter adds
 * the matches of the records added since, keeping the indexes found before.
 */
public class FieldFilterTest {

    private static void bar(StockChartInfo info, int time, double volume) {
        info.add(DataSets.Factory.wrapDoubles(new double[] {time, 60, 61, 59, 60.5, volume, 60.5 * volume}));
    }

    @Test
    public void anAddedRangeWithNoMatchKeepsTheCachedMatches() {
        StockChartInfo info = new StockChartInfo("5");
        info.initialize(0);
        bar(info, 20240102, 1000);
        bar(info, 20240103, 900000);
        bar(info, 20240104, 2000);
        DataSet<?> volume = info.getVolumeSeries();
        FieldFilter big = new FieldFilter(volume, (byte) 0, 500000f);
        assertEquals(1, big.combine(null).getLength());

        // one more bar, below the limit; the range is in record-field units
        bar(info, 20240105, 3000);
        int recordSize = info.getFieldSpec().getRecordSize();
        assertEquals(0, big.filter(volume, 3 * recordSize, 4 * recordSize, 1).getLength());

        DataSet<?> matches = big.getResult();
        assertEquals(1, matches.getLength());
        assertEquals("the big bar is still bar 1", 1, matches.getDatum2I(0));
    }
}
