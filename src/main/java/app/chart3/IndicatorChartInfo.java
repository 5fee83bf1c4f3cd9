/*
 * Holds indicator chart data on top of TimedChartInfo. It adds a two-byte version header to
 * serialization and an append that inserts at the front. Its nested layout defines a time column
 * plus four value columns, each spanning one unit of default type 2. The timestamp view is built
 * lazily and cleared with the other cached series in clearViews. The version check in readChannel
 * rejects a cache written with any other version before the base data is read.
 */
package app.chart3;

import com.valletro.struc.DataSet;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class IndicatorChartInfo extends TimedChartInfo {
    private static final short VERSION = 6;

    private static final TimedChartInfo.ChartLayout LAYOUT;
    
    static {
        LAYOUT = new IndicatorLayout();
    }

    private static final class IndicatorLayout extends DefaultChartLayout {
        public IndicatorLayout() {
            // Names and types pair up by position. Types 1 and 2 both take 4 bytes, as does
            // default type 2, so every field, including time, spans one unit.
            super(new String[] {
               "Leading Indicator",
               "Advance",
               "Decline",
               "Index_BBI"
            }, new int[] {
               2,
               1,
               1,
               2
            }, (byte) 2);
        }
    }
    
    
    private DataSet<?> advanceSeries;
    private DataSet<?> declineSeries;
    
    private DataSet<?> valueSeries;
    private DataSet<?> indexSeries;

    private DataSet<?> timestampSeries2;

    public IndicatorChartInfo(String key, TimedChartInfo.ChartLayout spec) {
        // The layout comes from the caller, and the parent's empty-id check applies to key.
        super(key, spec);
    }

    @Override
    public synchronized void append(DataSet<?> dataSet) {
        // Inserts at the front, so appended rows come before existing ones. The limit grows by the
        // length of dataSet.
        final int limit = view.getLimit();
        view.insertDataSetAt(0, dataSet);
        view.setLimit(limit + dataSet.getLength());
        // Listeners are notified with index 0, dataSet's limit and the view's capacity, and only
        // then is the data marked dirty.
        view.fireDataInserted(view, 0, dataSet.getLimit(), view.getCapacity());
        super.setDirty(true);
    }

    @Override
    public void clearViews() {
        // Releases the parent's views first, then each series held here. Nulling each field lets
        // its getter rebuild it on the next use.
        super.clearViews();

        if (valueSeries != null) {
            valueSeries.clearResource();
            valueSeries = null;
        }

        if (declineSeries != null) {
            declineSeries.clearResource();
            declineSeries = null;
        }

        if (advanceSeries != null) {
            advanceSeries.clearResource();
            advanceSeries = null;
        }

        if (indexSeries != null) {
            indexSeries.clearResource();
            indexSeries = null;
        }

        if (timestampSeries2 != null) {
            timestampSeries2.clearResource();
            timestampSeries2 = null;
        }
    }

    @Override
    public DataSet<?> getTimestampSeries() {
        if (timestampSeries2 == null) {
            // Unlike the parent, this always uses column 0 rather than asking the layout for the
            // time column index. The view is created once and reused until clearViews.
            timestampSeries2 = super.createNamedView(
                0,
                1,
                (byte) 1,
                "IndicatorTimestamp"
            );
        }
        return timestampSeries2;
    }

    @Override
    public void writeTo(WritableByteChannel channel) throws IOException {
        // The version short goes out before the parent's header so that readChannel can check it
        // first. The write order here must mirror the read order.
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort(VERSION);
        ((Buffer) bb).flip();
        channel.write(bb);
        super.writeTo(channel);
    }

    @Override
    public void readChannel(ReadableByteChannel channel) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocate(2);
        // Any read returning fewer than 2 bytes, including -1 at end of stream, aborts the load.
        if (channel.read(bb) < 2)
        {
            throw new IOException("Unable to de-serialize stock chart info header, read count < 0");
        }

        ((Buffer) bb).flip();

        final short version = bb.getShort();
        // A mismatched version rejects the whole cache. The parent's header and data are read only
        // after this check passes.
        if (version != VERSION)
        {
            throw new IOException("Bad indicator chart info version found: expected version : "
            + IndicatorChartInfo.VERSION + " actual version:" + version + " Ignored Incompatible Cache.");
        }
        super.readChannel(channel);
    }
}
