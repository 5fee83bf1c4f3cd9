package com.valletro.calculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valletro.struc.ScaledDataSet;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

import app.chart3.StockChartInfo;

/**
 * The indicators of the China chart page on a ten-bar series kept in a StockChartInfo, against
 * values worked out by hand. Undefined places (before an indicator has enough bars) are the
 * marker -2147483648; they are written U below.
 */
public class IndicatorsTest {
    private static final double U = -2.147483648E09;
    private static final float[] CLOSE = {10, 11, 12, 11, 13, 14, 13, 15, 16, 15};

    /** Bars: time, open, high = close + 1, low = close - 1, close, volume 100(i+1), turnover close * volume. */
    private static StockChartInfo series() {
        StockChartInfo info = new StockChartInfo("700");
        info.initialize(0);
        for (int i = 0; i < CLOSE.length; i++) {
            addBar(info, 930 + i, CLOSE[i], 100 * (i + 1));
        }
        return info;
    }

    private static void addBar(StockChartInfo info, int time, float close, float volume) {
        info.add(DataSets.FloatSeriesFactory.wrapFloats(
                new float[] {time, close, close + 1, close - 1, close, volume, close * volume}));
    }

    private static void assertSeries(DataSet<?> actual, double... expected) {
        assertEquals(expected.length, actual.getLength());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("index " + i, expected[i], actual.getDatum(i), 0.001);
        }
    }

    @Test
    public void mainPaneOverlays() {
        StockChartInfo info = series();
        DataSet<?> close = info.getCloseSeries();

        assertSeries(Functions.SMA(3, close, null, true), U, U, 11, 11.333, 12, 12.667, 13.333, 14, 14.667, 15.333);
        // Weights 3, 2, 1 over 6: (3*12 + 2*11 + 10) / 6.
        assertSeries(Functions.WMA(3, close, null, true), U, U, 11.333, 11.333, 12.167, 13.167, 13.333, 14.167, 15.167, 15.333);
        // Seeded with the mean of the first three, then k = 2 / (3 + 1).
        assertSeries(Functions.EMA(3, close, null, true), U, U, 11, 11, 12, 13, 13, 14, 15, 15);
        // Mean 11 plus and minus 2 * sqrt(2/3).
        assertSeries(Functions.STDDEVS(3, 2, close, null, true), U, U, 12.633, 12.276, 13.633, 15.161, 14.276, 15.633, 17.161, 16.276);
        assertSeries(Functions.STDDEVS(3, -2, close, null, true), U, U, 9.367, 10.391, 10.367, 10.172, 12.391, 12.367, 12.172, 14.391);
        // Rising from the lowest low 9 toward the extreme 12 at step 0.02, then 13 at 0.04.
        DataSet<?> sar = Functions.SAR(200, 2000, info.getHighSeries(), info.getLowSeries(), true);
        assertEquals(9.06, sar.getDatum(1), 0.001);
        assertEquals(9.2176, sar.getDatum(2), 0.001);

        // The average-price line: turnover over volume, summed from the start of the day.
        DataSet<?> avl = new AVL3().execute(new Object[] {1}, info.getTurnoverSeries(), info.getPrevCloseSeries(),
                info.getTimeSeries(), info.getVolumeSeries());
        assertEquals(10, avl.getDatum(0), 0.001);
        assertEquals(3200 / 300.0, avl.getDatum(1), 0.001);
    }

    @Test
    public void subPaneIndicators() {
        StockChartInfo info = series();
        DataSet<?> close = info.getCloseSeries();
        DataSet<?> high = info.getHighSeries();
        DataSet<?> low = info.getLowSeries();
        DataSet<?> volume = info.getVolumeSeries();

        // Wilder RSI: first gain 2/3 and loss 1/3 over three changes, then smoothed by 1/3.
        assertSeries(Functions.RSI(3, close, null, true), U, U, U, 66.667, 83.333, 87.879, 62.366, 79.885, 85.091, 61.297);
        // MACD with periods 3 and 5: EMA3 - EMA5 from bar 4 (12 - 11.4), its EMA2, and their difference.
        DataSet<?> macd = Functions.EMADiff(5, 3, close, null, true);
        DataSet<?> signal = Functions.EMA(2, macd, null, true);
        assertSeries(macd, U, U, U, U, 0.6, 0.733, 0.489, 0.659, 0.773, 0.515);
        assertSeries(signal, U, U, U, U, U, 0.667, 0.548, 0.622, 0.723, 0.584);
        assertSeries(Functions.MINUS(macd, signal, true), U, U, U, U, U, 0.067, -0.059, 0.037, 0.050, -0.069);
        assertSeries(Functions.MTM(2, close, true), U, U, 2, 0, 1, 3, 0, 1, 3, 0);
        assertSeries(Functions.ROC(2, close, true), U, U, 20, 0, 8.333, 27.273, 0, 7.143, 23.077, 0);
        // Stochastics over 3 bars: (12 - 9) / (13 - 9); the slow line smooths %K by 3.
        DataSet<?> fastK = Functions.FASTK(3, close, high, low, close, null, true);
        assertSeries(fastK, U, U, 75, 33.333, 75, 80, 33.333, 75, 80, 33.333);
        assertSeries(Functions.SMA(3, fastK, null, true), U, U, U, U, 61.111, 62.778, 62.778, 62.778, 62.778, 62.778);
        assertSeries(Functions.WILLIAMR(3, close, high, low, close, null, true), U, U, -25, -66.667, -25, -20, -66.667, -25, -20, -66.667);
        assertSeries(Functions.PVT(close, volume, null, true), 0, 20, 47.273, 13.939, 104.848, 151.002, 101.002, 224.079, 284.079, 221.579);
        // OBV counts volume in thousands from the first move on.
        assertSeries(Functions.OBV(2, close, volume, null, true), U, 200000, 500000, 100000, 600000, 1200000, 500000, 1300000, 2200000, 1200000);
        // DMI over 3 bars: +DM 1, 1, 0 and -DM 0, 0, 1 against true ranges of 2.
        DataSet<?> plusDI = Functions.DIPos(3, high, low, close, null, true);
        DataSet<?> minusDI = Functions.DINeg(3, high, low, close, null, true);
        assertSeries(plusDI, U, U, U, 33.333, 47.619, 48.333, 33.333, 47.039, 47.902, 33.333);
        assertSeries(minusDI, U, U, U, 16.667, 9.524, 6.667, 20.115, 11.844, 8.393, 21.047);
        assertSeries(Functions.ADX(3, plusDI, minusDI, null, true), U, U, U, U, U, 58.586, 47.301, 51.457, 57.699, 45.997);
    }

    @Test
    public void indicatorsFollowANewBar() {
        StockChartInfo info = series();
        DataSet<?> sma = Functions.SMA(3, info.getCloseSeries(), null, true);
        DataSet<?> macd = Functions.EMADiff(5, 3, info.getCloseSeries(), null, true);
        DataSet<?> histogram = Functions.MINUS(macd, Functions.EMA(2, macd, null, true), true);

        addBar(info, 940, 17, 1100);

        assertEquals(11, sma.getLength());
        assertEquals((16 + 15 + 17) / 3.0, sma.getDatum(10), 0.001);
        assertEquals(11, histogram.getLength());
    }

    @Test
    public void sarFollowsANewBar() {
        StockChartInfo info = series();
        DataSet<?> sar = Functions.SAR(200, 2000, info.getHighSeries(), info.getLowSeries(), true);

        addBar(info, 940, 17, 1100);

        // From the last SAR 12.583 toward the new high 18 at step 0.14.
        assertEquals(13.341, sar.getDatum(10), 0.001);
    }

    @Test
    public void tdivTakesTheLastPeriodToTheLastBar() {
        StockChartInfo info = series();
        // Periods from 930 (value 2) and from 935 (value 5); the last has no period after it.
        DataSet<?> tdiv = TDIV.g_uniqueInstance.execute(null, info.getTimeSeries(), info.getCloseSeries(),
                DataSets.FloatSeriesFactory.wrapFloats(new float[] {930, 935}), DataSets.FloatSeriesFactory.wrapFloats(new float[] {2, 5}));
        assertEquals(10 / 2.0, tdiv.getDatum(0), 0.001);
        assertEquals(15 / 5.0, tdiv.getDatum(9), 0.001);
    }

    @Test
    public void aClearedIndicatorStopsWatchingItsPrimarySource() {
        StockChartInfo info = series();
        ScaledDataSet<?> high = (ScaledDataSet<?>) info.getHighSeries();
        ScaledDataSet<?> volume = (ScaledDataSet<?>) info.getVolumeSeries();
        int highObservers = high.countObservers();
        int volumeObservers = volume.countObservers();

        // ADL watches its first source, the highs, for new bars.
        DataSet<?> adl = new ADL().execute(null, high, info.getLowSeries(), info.getCloseSeries(), volume);
        assertEquals(highObservers + 1, high.countObservers());
        adl.clearResource();

        assertEquals(highObservers, high.countObservers());
        assertEquals(volumeObservers, volume.countObservers());
    }
}
