package com.valletro.dataManager;

import static org.junit.Assert.assertEquals;

import app.chart3.RedBoxTxInfo;
import app.container.CachedAppContainer;
import app.market.ChartInfoObserver;
import com.valletro.struc.DataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.Future;

/**
 * The transaction chart's batches (message 0x21) as the feed sends them, merged into the chart the
 * cache holds: each batch keeps the series in sequence order, whether it comes after the stored
 * range or before it.
 */
@RunWith(RobolectricTestRunner.class)
public class TxChartHandlerTest {

    /** One batch: window, code, count, first and last sequence number, then the records. */
    private static ByteBuffer batch(int aid, int first, int last) {
        int count = last - first + 1;
        ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + 4 + 4 + 4 + count * 28);
        buffer.put((byte) 0).putInt(aid).putInt(count).putInt(first).putInt(last);
        for (int k = 0; k < count; k++) {
            buffer.putShort((short) (930 + k)).putLong(60900).put((byte) 0).putFloat(1000)
                    .put((byte) 0).putInt(0).putInt(0).putInt(0);
        }
        buffer.flip();
        return buffer;
    }

    @Test
    public void laterAndEarlierBatchesKeepTheSequenceOrder() {
        // the app's container runs posted work on the calling thread
        new CachedAppContainer(new Properties()) {
            @Override
            public Future<?> post(Runnable runnable) {
                runnable.run();
                return null;
            }
        }.registerSelf();
        RedBoxTxInfo info = new RedBoxTxInfo("5");
        info.initialize(0);
        final ChartInfoObserver chart = new ChartInfoObserver(info);
        IMDFCacheEngine cache = new DataCacheManager(null) {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(int tableId, int code, Object key) {
                return (T) chart;
            }
        };
        TxChartHandler handler = new TxChartHandler();

        handler.handleFull(null, cache, (short) 0x21, null, batch(5, 10, 11), null);
        handler.handleFull(null, cache, (short) 0x21, null, batch(5, 20, 21), null);
        handler.handleFull(null, cache, (short) 0x21, null, batch(5, 1, 2), null);

        // eight fields a record (Seqnum last), as the handler writes them into the chart's view
        DataSet<?> view = info.getView();
        int fields = info.getFieldSpec().getFieldCount();
        int[] expected = {1, 2, 10, 11, 20, 21};
        assertEquals(expected.length * fields, view.getLength());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("sequence number of record " + i, expected[i], view.getDatum2I(i * fields + 7));
        }
    }
}
