/*
 * Extends the stock chart record with a running minimum and maximum index and a layout that adds
 * an eighth column named Seqnum. The update methods only ever widen that range, and clear resets
 * it to empty. writeTo and readChannel put the two ints in front of the parent's data, so both
 * must keep the same order.
 */
package app.chart3;

import com.valletro.util.ParseUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class RedBoxTxInfo extends StockChartInfo {
    private static final ChartLayout LAYOUT = new RedBoxLayout();
    /**
     * MAX_VALUE and MIN_VALUE mark an empty range, so the first update on each side always
     * replaces them.
     */
    private transient int minIndex = Integer.MAX_VALUE;
    private transient int maxIndex = Integer.MIN_VALUE;

    @Override
    public void clear() {
        super.clear();
        this.minIndex = Integer.MAX_VALUE;
        this.maxIndex = Integer.MIN_VALUE;
    }

    public int getMinIndex() {
        return this.minIndex;
    }

	public RedBoxTxInfo(final String stockId) {
        super(stockId, RedBoxTxInfo.LAYOUT);
    }
	
    @Override
    public void writeTo(final WritableByteChannel channel) throws IOException {
        // Eight bytes, big-endian by ByteBuffer default: min then max, written before the parent's
        // data; readChannel reads them back in this order.
        final ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putInt(this.minIndex);
        buffer.putInt(this.maxIndex);
        ((Buffer) buffer).flip();
        channel.write(buffer);
        super.writeTo(channel);
    }

    public int getMaxIndex() {
        return this.maxIndex;
    }

    public void updateMinIndex(final int minIndex) {
        if (this.minIndex > minIndex) {
            this.minIndex = minIndex;
            // Only a lower minimum raises flag 1; a higher maximum changes no flag.
            setFlags((short)1);
        }
    }

    public void updateMaxIndex(final int maxIndex) {
        if (this.maxIndex < maxIndex) {
            this.maxIndex = maxIndex;
        }
    }

    @Override
    public void readChannel(final ReadableByteChannel channel) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(8);
        if (channel.read(buffer) < 8) {
            throw new IOException("Unable to de-serialize red box TX info header, read count < 0");
        }
        ((Buffer) buffer).flip();
        this.minIndex = buffer.getInt();
        this.maxIndex = buffer.getInt();
        super.readChannel(channel);
    }

    // Adds a "Seqnum" column at index 7.
    private static final class RedBoxLayout extends ColumnLayout
    {
        @Override
        public int getRecordSize() {
            return 32;
        }
        
        @Override
        public byte getFieldType(final int columnIndex) {
            // Column 7 gets type 1, the type ColumnLayout gives only its time column.
            if (columnIndex == 7) {
                return 1;
            }
            return super.getFieldType(columnIndex);
        }
        
        @Override
        public String getFieldName(final int columnIndex) {
            // Column 7, and any column the base layout names with an empty string, is named
            // Seqnum; columns 0 to 6 keep their base names.
            return !ParseUtils.isEmptyString(super.getFieldName(columnIndex)) && columnIndex != 7 ? super.getFieldName(columnIndex) : "Seqnum";
        }
        
        @Override
        public int getFieldCount() {
            return 8;
        }
    }
}
