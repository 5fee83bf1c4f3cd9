/*
 * Holds news items as fixed 138-byte records whose field index equals the byte offset, plus a
 * header of source records. The header is written ahead of the base record data and read back with
 * checks on version, security code and source count. After loading, a map from each record's News
 * Hash to its record index is rebuilt. Derived views, such as the deduplicated daily time series
 * used as the timestamp series, are created lazily and cached in fields. resetCache drops those
 * references, and clearViews releases the charts before dropping them. copyOf, writeTo and
 * readChannel index sources 0 to 19, so the array must hold at least 20 records.
 */
package app.chart3;

import app.collections.IntIndexMap;
import app.dataview.AbstractSeries;
import app.filter.Filter2;
import com.valletro.calculator.Functions;
import com.valletro.struc.DataSet;
import com.valletro.struc.UnsupportedDatumAccessor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.MessageFormat;
import java.util.List;

public class NewsTimedInfo extends TimedChartInfo {
    public static short[] dateFieldIds = {19, 20, 21};

    public static short[] timeFieldIds = {22, 23, 24};

    public static short[] sourceFieldIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};

    public static final StringBuilder sharedBuffer = new StringBuilder();

    private static final TimedChartInfo.ChartLayout fieldLayout = new NewsFieldLayout();
    private static final NewsDatumResolver datumResolver = new NewsDatumResolver();
    byte version2;

    int securityCode;

    SourceRecord[] sources;

    private DataSet<?> sourceChart;

    private DataSet<?> dateChart;

    private DataSet<?> timeChart;

    private DataSet<?> updateChart;

    private DataSet<?> dailyTimeChart;

    private DataSet<?> uniqueDailyTimeChart;

    int flagMask = 63;

    private String label2 = "";

    private ByteBuffer readBuffer = null;

    private int readOffset = 0;

    private RandomAccessFile cacheFile = null;

    /**
     * Maps a record's News Hash to its record index; rebuildIndex fills it.
     */
    private IntIndexMap hashIndex = new IntIndexMap(100, 0.75F);

    private String cacheKey = null;

    private ByteBuffer writeBuffer = null;

    private int writeOffset = 0;

    public int count = 0;

    /**
     * writeTo puts this into the header, but readChannel skips it, so a load keeps the current
     * value.
     */
    int lastKey = -1;

    int headerValue = 0;

    /**
     * Starts at -100. copyOf puts the copy back to this value, and readChannel overwrites it from
     * the header.
     */
    byte mode = -100;

    /**
     * Read from the header and rejected when above 20, the number of header slots.
     */
    int sourceTotal = 0;

    private DataSet<?> resultChart = null;

    public NewsTimedInfo() {
        super("", fieldLayout, (byte) 0);
    }

    @Override
    public synchronized void append(DataSet<?> dataSet) {
        // The limit is saved before the insert, so the new limit is the old one plus the inserted
        // length: 50 existing and 10 new give 60. Records go to the front, at index 0.
        int limit = view.getLimit();
        view.insertDataSetAt(0, dataSet);
        view.setLimit(limit + dataSet.getLength());
        view.fireDataInserted(view, 0, dataSet.getLimit(), view.getCapacity());
    }

    @Override
    public void clearViews() {
        // Each cached chart is released here before resetCache nulls the references; resetCache
        // alone would only drop them.
        super.clearViews();
        if (sourceChart != null)
            sourceChart.clearResource();
        if (dateChart != null)
            dateChart.clearResource();
        if (dailyTimeChart != null)
            dailyTimeChart.clearResource();
        if (uniqueDailyTimeChart != null)
            uniqueDailyTimeChart.clearResource();
        if (timeChart != null)
            timeChart.clearResource();
        if (updateChart != null)
            updateChart.clearResource();
        if (resultChart != null)
            resultChart.clearResource();
        resetCache();
    }

    @Override
    public DataSet<?> getTimestampSeries() {
        // The deduplicated daily time chart serves as the timestamp series and is built on first
        // use.
        return getDailyTimeChart();
    }

    @Override
    public void clearResource() {
        super.clearResource();
        // Also drops the read and write buffers.
        this.readBuffer = null;
        this.writeBuffer = null;
    }

    /**
     * True only when every source in use (sourceId not -1) has bit 4 set in its flags; with no
     * source in use the result is false. Example: ids 5 and -1, with bit 4 set on id 5, give true,
     * while all ids -1 give false.
     */
    @Override
    public boolean hasStateBit4() {
        byte noneUsed = 1;
        boolean whenNoneUsed = false;
        boolean allSet = true;
        for (byte i = 0; i < this.sources.length; ) {
            SourceRecord sourceRecord = this.sources[i];
            if (sourceRecord.sourceId != -1) {
                allSet &= TimedChartInfo.isBit4Set((sourceRecord.flags));
                noneUsed = 0;
            }
          i++;
        }
        return (noneUsed == 0L) ? allSet : whenNoneUsed;
    }

    /**
     * Copies through the base class, then clears the copy's file, offset, key, count, cached views
     * and mode so it starts fresh. The copy also gets 20 new source records, so changing a record
     * on one side does not alter the other.
     */
    @Override
    public <T extends AbstractSeries> T copyOf(boolean flag, T... others) {
        System.out.println("...NewsTimedInfo merge: oOther count " + others.length);
        NewsTimedInfo newsTimedInfo = (NewsTimedInfo) super.copyOf(flag, others);
        newsTimedInfo.readBuffer = null;
        newsTimedInfo.cacheFile = null;
        newsTimedInfo.readOffset = 0;
        newsTimedInfo.cacheKey = null;
        newsTimedInfo.count = 0;
        newsTimedInfo.resetCache();
        newsTimedInfo.mode = -100;
        SourceRecord[] oldSources = this.sources;
        // The copy gets 20 new records copied from the old array. Only the first 20 old
        // entries are read, and flags are carried over.
        newsTimedInfo.sources = new SourceRecord[20];
        for (byte i = 0; i < 20; i++) {
            SourceRecord sourceRecord = new SourceRecord();
            SourceRecord oldRecord = oldSources[i];
            sourceRecord.sourceId = oldRecord.sourceId;
            sourceRecord.startDate = oldRecord.startDate;
            sourceRecord.startTime = oldRecord.startTime;
            sourceRecord.endDate = oldRecord.endDate;
            sourceRecord.endTime = oldRecord.endTime;
            sourceRecord.flags = oldRecord.flags;
            newsTimedInfo.sources[i] = sourceRecord;
        }
        return (T) newsTimedInfo;
    }

    @Override
    public AbstractSeries derive(Filter2 filter) {
        // Any cached charts on the derived view are dropped, so they are built again on first use.
        NewsTimedInfo newsTimedInfo = (NewsTimedInfo) super.derive(filter);
        if (newsTimedInfo != null)
            newsTimedInfo.resetCache();
        return newsTimedInfo;
    }

    /**
     * One header slot: a source id, where -1 marks an unused slot, its start and end date and
     * time, and flags tested by hasStateBit4.
     */
    public static class SourceRecord {
        public short sourceId;

        public int startDate;

        public int startTime;

        public int endDate;

        public int endTime;

        public short flags = 0; //2 bytes

        /**
         * Lists the id and the four bounds but not the flags.
         */
        @Override
        public String toString() {
            return (new StringBuilder()).append("")
                    .append(MessageFormat.format("[SrcID: {0}][SDate: {1}][STime: {2}][EDate: {3}][ETime: {4}]\n", new Object[]{
                            Short.valueOf(this.sourceId), Integer.valueOf(this.startDate), Integer.valueOf(this.startTime),
                            Integer.valueOf(this.endDate), Integer.valueOf(this.endTime)})).toString();
        }
    }

    /**
     * Field index equals byte offset, so only listed offsets have a type, length and name; other
     * indices give type -127, length 0 and an empty name. The lengths sum to 138: 2 for Source ID,
     * ten 4-byte ints through offset 41, then 1, 80, 1, 1, 4, 4, 1 and 4, up to the News Hash
     * ending at 137.
     */
    private static final class NewsFieldLayout implements TimedChartInfo.ChartLayout {
        @Override
        public int getGroupCount() {
            return 138;
        }

        @Override
        public int getRecordSize() {
            return 138;
        }

        @Override
        public byte getFieldType(int index) {
            switch (index) {
                case 0:
                    return 4;
                case 2:
                case 6:
                case 10:
                case 14:
                case 18:
                case 22:
                case 26:
                case 30:
                case 34:
                case 38:
                case 125:
                case 129:
                case 134:
                    return 1;
                case 42:
                case 123:
                case 124:
                case 133:
                    return 0;
                case 43:
                // Reserved Field sits at offset 138, just past the record's 138 bytes, and has
                // length 0.
                case 138:
                    return 9;
            }
            return -127;
        }

        @Override
        public String getFieldName(int index) {
            // Names are chosen by offset; since getFieldOffset returns the index unchanged, this
            // is the index itself.
            switch (getFieldOffset(index)) {
                case 0:
                    return "Source ID";
                case 2:
                    return "Date";
                case 6:
                    return "Time";
                case 10:
                    return "Update Date";
                case 14:
                    return "Update Time";
                case 18:
                    return "Adj. Data";
                case 22:
                    return "Adj. Time";
                case 26:
                    return "Title Start Pos";
                case 30:
                    return "Title End Pos";
                case 34:
                    return "Related Sec Start Pos";
                case 38:
                    return "Related Sec End Pos";
                case 42:
                    return "News ID Len";
                case 43:
                    return "News ID";
                case 123:
                    return "News Provider ID";
                case 124:
                    return "Content Display Type";
                case 125:
                    return "Content Start Pos";
                case 129:
                    return "Content End Pos";
                case 133:
                    return "Deleted Field";
                case 134:
                    return "News Hash";
                case 138:
                    return "Reserved Field";
            }
            return "";
        }

        @Override
        public int getFieldCount() {
            return 138;
        }

        @Override
        public int getTimeColumnIndex() {
            // Index 2 is the Date field.
            return 2;
        }

        @Override
        public int getFieldLength(int index) {
            switch (index) {
                case 0:
                    return 2;
                case 2:
                case 6:
                case 10:
                case 14:
                case 18:
                case 22:
                case 26:
                case 30:
                case 34:
                case 38:
                case 125:
                case 129:
                case 134:
                    return 4;
                case 43:
                    return 80;
                case 42:
                case 123:
                case 124:
                case 133:
                    return 1;
            }
            return 0;
        }

        @Override
        public int getFieldOffset(int index) {
            return index;
        }

        @Override
        public byte getDefaultType() {
            return 0;
        }
    }

    @Override
    public synchronized void writeTo(WritableByteChannel channel) throws IOException {
        // Header size: 1 version byte, three 4-byte ints, a mode byte and a 4-byte source total
        // make 18 bytes. 20 records of 2 + 4×4 = 18 bytes add 360, so the header is 378 bytes;
        // readChannel reads the same layout.
        ByteBuffer byteBuffer = ByteBuffer.allocate(378);
        // The version byte written is the constant 3; readChannel compares the stored byte with
        // version2.
        byteBuffer.put((byte) 3);
        byteBuffer.putInt(this.securityCode);
        byteBuffer.putInt(this.lastKey);
        byteBuffer.putInt(this.headerValue);
        byteBuffer.put(this.mode);
        byteBuffer.putInt(this.sourceTotal);
        // All 20 slots are written whatever sourceTotal is; flags are not part of the header.
        for (byte b = 0; b < 20; b++) {
            byteBuffer.putShort((this.sources[b]).sourceId);
            byteBuffer.putInt((this.sources[b]).startDate);
            byteBuffer.putInt((this.sources[b]).startTime);
            byteBuffer.putInt((this.sources[b]).endDate);
            byteBuffer.putInt((this.sources[b]).endTime);
        }
        ((Buffer) byteBuffer).flip();
        channel.write(byteBuffer);
        // The base record data follows the header, the order readChannel expects.
        super.writeTo(channel);
    }

    @Override
    public synchronized void readChannel(ReadableByteChannel channel) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(378);
        // A single read returning fewer than 378 bytes fails the load.
        if (channel.read(byteBuffer) < 378)
            throw new IOException("Unable to de-serialize red box News info header, read count < 0");
        ((Buffer) byteBuffer).flip();
        byte version = byteBuffer.get();
        // Version and security code must both match this instance, or the cache is refused with an
        // IOException before any field is changed.
        if (this.version2 != version)
            throw new IOException((new StringBuilder()).append("Bad news info version found: expected version : ").append(this.version2)
                    .append(" actual version:").append(version).append(" Ignore Incompatible Cache.").toString());
        int code = byteBuffer.getInt();
        if (this.securityCode != code)
            throw new IOException((new StringBuilder()).append("Invalid security code: expected value : ").append(this.securityCode)
                    .append(" actual value:").append(code).append(" Ignore Cache.").toString());
        // the stored last key is skipped
        byteBuffer.getInt();
        this.headerValue = byteBuffer.getInt();
        this.mode = byteBuffer.get();
        // A total above 20 cannot fit the header slots and is rejected; the value is stored before
        // the check.
        if ((this.sourceTotal = byteBuffer.getInt()) > 20)
            throw new IOException((new StringBuilder()).append("Number of source exceed maximum of 20 : actual no.:")
                    .append(this.sourceTotal).append(" Ignore Cache.").toString());
        for (byte i = 0; i < 20; i++) {
            (this.sources[i]).sourceId = byteBuffer.getShort();
            (this.sources[i]).startDate = byteBuffer.getInt();
            (this.sources[i]).startTime = byteBuffer.getInt();
            (this.sources[i]).endDate = byteBuffer.getInt();
            (this.sources[i]).endTime = byteBuffer.getInt();
        }
        // Base records are read after the header, mirroring writeTo, and the hash index is then
        // rebuilt from them.
        super.readChannel(channel);
        rebuildIndex();
    }

    public DataSet<?> getDailyTimeChart() {
        // The daily time view is built on column 2, the Date field, and named after this key.
        // UNIQUE over it is then cached, and both stay until resetCache clears them.
        if (this.dailyTimeChart == null)
            this.dailyTimeChart = super.createNamedView(2, 1, (byte) 1, (new StringBuilder()).append("NewsDailyTime-").append(super.getKey()).toString());
        if (this.uniqueDailyTimeChart == null)
            this.uniqueDailyTimeChart = Functions.UNIQUE(this.dailyTimeChart, true);
        return this.uniqueDailyTimeChart;
    }

    private static class NewsDatumResolver extends UnsupportedDatumAccessor {
        private NewsDatumResolver() {
        }

        /**
         * Combines a record's date with the int four positions after it into one long, date ×
         * 1,000,000 + time: date 12 and time 345678 give 12345678. The long literal keeps the
         * product from overflowing int. Each lookup is also printed.
         */
        @Override
        public long getLong(DataSet<?> dataSet, int index, boolean fastScan) {
            int mappedIndex = dataSet.mapToGetIndex(index);
            int date = dataSet.getDatum2IAbs(mappedIndex);
            int time = dataSet.getDatum2IAbs(mappedIndex + 4);
            long dateTime = date * 1000000L + time;
            System.out.println((new StringBuilder()).append("NewsDatumResolver ").append(index).append(",").append(mappedIndex)
                    .append(",").append(date).append(",").append(time).append(",").append(dateTime).toString());
            return dateTime;
        }
    }

    @Override
    public String toString() {
        // Shows only the view key.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = stringBuilder.append(" Key: ").append(this.view.getKey());
        return stringBuilder.toString();
    }

    public final int getHashValue(int recordId, boolean flag) {
        // Reads the 4-byte News Hash at offset 134 of the given record.
        return super.getIntRaw(134, recordId, flag);
    }

    public final void rebuildIndex() {
        System.currentTimeMillis();
        int recordCount = getRecordCount();
        // With no records the map is left as it was, not cleared. Otherwise it is emptied and
        // sized for the count, then each record's hash is mapped to its index.
        if (recordCount != 0) {
            this.hashIndex.clear();
            this.hashIndex.ensureCapacity(recordCount);
            for (int i = 0; i < recordCount; i++) {
                int hash = getHashValue(i, false);
                this.hashIndex.put(hash, i);
            }
        }
        System.currentTimeMillis();
    }

    public void setSources(List<Short> sourceIds) {
        byte i = 0;
        // Every slot is first marked unused with -1, then the ids fill slots from 0 in list order.
        // A list longer than the array fails with an index exception.
        while ((this.sources).length > i) {
            (this.sources[i]).sourceId = -1;
          i++;
        }
        for (i = 0; i < sourceIds.size(); i++)
            (this.sources[i]).sourceId = sourceIds.get(i).shortValue();
    }

    public void resetCache() {
        // Only drops references; clearViews releases the charts first. getDailyTimeChart then
        // rebuilds its views on the next call.
        this.sourceChart = null;
        this.dateChart = null;
        this.timeChart = null;
        this.uniqueDailyTimeChart = null;
        this.dailyTimeChart = null;
        this.updateChart = null;
        this.resultChart = null;
    }
}
