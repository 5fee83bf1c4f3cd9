package app.period;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valletro.struc.DataSets;

import app.chart3.StockChartInfo;
import trading.TradingProfile;

/**
 * Period re-sampling (ChartTransformer): bars of a finer period become bars of a coarser one;
 * each keeps the first open, the highest high, the lowest low, the last close and the summed
 * volume and turnover of its bars, and the time of its last bar. (Daily into weekly bars through
 * the container: ContainerTest.)
 */
public class ChartTransformerTest {

    private static StockChartInfo series(int period) {
        StockChartInfo info = new StockChartInfo("5");
        info.initialize(0);
        info.setPeriod(period);
        info.setDataSource(TradingProfile.HK);
        return info;
    }

    private static void bar(StockChartInfo info, int time, double open, double high, double low, double close, double volume) {
        info.add(DataSets.Factory.wrapDoubles(new double[] {time, open, high, low, close, volume, close * volume}));
    }

    private static void assertBar(StockChartInfo info, int index, int time, double open, double high, double low,
            double close, double volume) {
        assertEquals("time of bar " + index, time, info.getInt(0, index));
        assertEquals("open of bar " + index, open, info.getFloat(1, index), 0.001);
        assertEquals("high of bar " + index, high, info.getFloat(2, index), 0.001);
        assertEquals("low of bar " + index, low, info.getFloat(3, index), 0.001);
        assertEquals("close of bar " + index, close, info.getFloat(4, index), 0.001);
        assertEquals("volume of bar " + index, volume, info.getFloat(5, index), 0.001);
    }

    @Test
    public void minuteBarsIntoFiveMinuteBarsFollowTheirSource() throws Exception {
        // 10:01 to 10:07 (MMddHHmm): the bars of 10:01-10:05 make one five-minute bar
        StockChartInfo minutes = series(1);
        double[] close = {60.1, 60.3, 60.2, 60.6, 60.4, 60.5, 60.7};
        for (int i = 0; i < close.length; i++) {
            bar(minutes, 1021001 + i, close[i] - 0.1, close[i] + 0.2, close[i] - 0.3, close[i], 1000 * (i + 1));
        }
        StockChartInfo five = new ChartTransformer().transform(minutes, (byte) 103);

        assertEquals(2, five.getRecordCount());
        assertBar(five, 0, 1021005, 60.0, 60.8, 59.8, 60.4, 15000);
        assertBar(five, 1, 1021007, 60.4, 60.9, 60.2, 60.7, 13000);
        assertEquals("turnover", 60.1 * 1000 + 60.3 * 2000 + 60.2 * 3000 + 60.6 * 4000 + 60.4 * 5000,
                five.getFloat(6, 0), 0.5);

        // the next minute bar of the source lands in the open five-minute bar
        bar(minutes, 1021008, 60.7, 61.5, 60.6, 61.2, 8000);
        assertEquals(2, five.getRecordCount());
        assertBar(five, 1, 1021008, 60.4, 61.5, 60.2, 61.2, 21000);
    }

    @Test(expected = InvalidTransformException.class)
    public void aCoarserSourceIsNotMadeFiner() throws Exception {
        new ChartTransformer().transform(series(57), (byte) 103);
    }
}
