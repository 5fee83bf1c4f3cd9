package com.valletro.struc;

import static org.junit.Assert.assertEquals;

import app.chart3.StockChartInfo;

import org.junit.Test;

/**
 * A column of a chart series (a padded view over the series' records): the pair that
 * resolveIndexPair gives for a view index names the child set and position that the view reads
 * at that index.
 */
public class PaddedDataSetContainerTest {

    @Test
    public void aViewIndexResolvesToTheDatumTheViewReads() {
        StockChartInfo info = new StockChartInfo("5");
        info.initialize(0);
        double[] volume = {1000, 2000, 3000, 4000};
        for (int i = 0; i < volume.length; i++) {
            info.add(DataSets.Factory.wrapDoubles(new double[] {20240102 + i, 60, 61, 59, 60.5, volume[i], 60.5 * volume[i]}));
        }
        DataSetContainer column = (DataSetContainer) info.getVolumeSeries();

        for (int i = 0; i < volume.length; i++) {
            assertEquals(volume[i], column.getDatum2F(i), 0.001);
            int[] pair = column.resolveIndexPair(i, false);
            assertEquals("volume of bar " + i, volume[i], column.getDataSet(pair[0]).getDatum2F(pair[1]), 0.001);
        }
    }
}
