/*
 * Describes a fixed-width record layout for TimedChartInfo. Column 0 is always a time field of
 * type 1, and the given named columns follow it. Field lengths and offsets are counted in units of
 * the default type's byte size, and the offsets are computed once in the constructor.
 */
package app.chart3;

/* Concrete TimedChartInfo layouts */
public class DefaultChartLayout implements TimedChartInfo.ChartLayout {
    // size of a field type, -1 if the type is unknown
    static int sizeOfType(int type) {
        switch (type) {
            case 0:
                return 1;
            case 1:
            case 2:
                return 4;
            case 3:
            case 6:
                return 8;
            case 4:
                return 2;
            
            default:
                return -1;
        }
    }
    
    private final String[] columnNames;

    private final int[] columnTypes;
    private final int[] columnOffsets;
    private final byte timeType;
    public DefaultChartLayout(String[] labels, int[] types, byte timeType) {
        this.columnNames = labels;
        this.columnTypes = types;
        
        this.timeType = timeType;
        // This must run after columnTypes and timeType are assigned, because computeOffsets reads
        // both through getFieldLength.
        this.columnOffsets = computeOffsets();
    }

    private int[] computeOffsets() {
        final int fieldCount = getFieldCount();
        final int[] offset = new int[fieldCount];
        offset[0] = 0;
        for (int i = 1; i < fieldCount; ++i) {
            // Each offset is the previous offset plus the previous field's length. Example: with
            // types 2,1,1,2 and default type 2, every length is 4 / 4 = 1, so the offsets are
            // 0,1,2,3,4.
            offset[i] = offset[i - 1] + getFieldLength(i - 1);
        }
        return offset;
    }

    @Override
    public int getGroupCount() {
        // Starts at 4 bytes for the time field and adds the size of every entry in columnTypes.
        // The indicator layout gives 4 + 4·4 = 20 bytes, so getRecordSize returns 20 / 4 = 5
        // units.
        int n = 4;
        for (int i = 0; i < columnTypes.length; ++i)
            n += sizeOfType(columnTypes[i]);
        return n;
    }

    @Override
    public int getRecordSize() {
        return getGroupCount() / sizeOfType(getDefaultType());
    }
    
    @Override
    public byte getFieldType(final int index) {
        return (index == 0) ? 1 : (byte) columnTypes[index - 1];
    }

    @Override
    public String getFieldName(int index) {
        return (index == 0) ? "Time" : columnNames[index - 1];
    }

    @Override
    public int getFieldCount() {
        return Math.min(columnNames.length, columnTypes.length) + 1;
    }

    @Override
    public int getTimeColumnIndex() {
        return 0;
    }

    @Override
    public int getFieldLength(int index) {
        return sizeOfType(getFieldType(index)) / sizeOfType(getDefaultType());
    }

    @Override
    public byte getDefaultType() {
        return timeType;
    }

    @Override
    public int getFieldOffset(int index) {
        return columnOffsets[index];
    }
}
