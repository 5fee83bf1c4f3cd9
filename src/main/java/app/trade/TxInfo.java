/*
 * Holds one instrument's trade records in the nine-column layout of the nested Schema, exposing
 * time, price, volume and type as DataSet views that are built on first access and cached in
 * fields. It also tracks the lowest and highest sequence numbers seen, which writeTo and
 * readChannel place in front of the base class's serialized data, while clearViews releases every
 * cached view.
 */
package app.trade;

import com.valletro.calculator.Functions;
import com.valletro.struc.DataSet;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import app.chart3.TimedChartInfo;

public class TxInfo
  extends TimedChartInfo
{
  private static final TimedChartInfo.ChartLayout SCHEMA = new Schema();
  private transient int count;
  private transient long liveTime;
  private transient double threshold;
  private DataSet<?> sequence;
  private DataSet<?> txTime;
  private DataSet<?> mode;
  private DataSet<?> txVol;
  private DataSet<?> bidPrice;
  private DataSet<?> txPrice;
  private DataSet<?> txType;
  private DataSet<?> extra;
  private DataSet<?> dealTotal;
  private DataSet<?> bidVolume;
  private DataSet<?> askVolume;
  private DataSet<?> txAmount;
  /**
   * MAX_VALUE and MIN_VALUE mark an empty range, so the first call to updateFirstSeq or
   * updateEndSeq with any int replaces them.
   */
  private transient int firstSeq = Integer.MAX_VALUE;
  private transient int endSeq = Integer.MIN_VALUE;
  private transient String label = "";
  
  private void releaseField(DataSet<?> field)
  {
    if (field != null) {
      field.clearResource();
    }
  }
  
  /**
   * Keeps the smallest sequence seen and sets flag 1 only when the minimum moves; with firstSeq
   * 10, seq 12 changes nothing while seq 7 stores 7 and sets the flag.
   */
  public void updateFirstSeq(int seq)
  {
    if (this.firstSeq > seq)
    {
      this.firstSeq = seq;
      setFlags((short)1);
    }
  }
  
  public void updateEndSeq(int seq)
  {
    if (this.endSeq < seq) {
      this.endSeq = seq;
    }
  }
  
  public void reserve(int endTime)
  {
    setEndTime(endTime);
  }
  
  public void setLiveTime(long liveTime)
  {
    if (liveTime >= 0L) {
      this.liveTime = liveTime;
    }
  }
  
  public void setCount(int count)
  {
    if (count >= 0) {
      this.count = count;
    }
  }
  
  public void setLabel(String label)
  {
    this.label = label;
  }
  
  public void setThreshold(double threshold)
  {
    this.threshold = threshold;
  }
  
  public TxInfo()
  {
    super("", SCHEMA);
  }
  
  /** Inserts the given data at the front of the view and notifies listeners. */
  @Override
  public synchronized void append(DataSet<?> data)
  {
    // The limit is read before inserting, so 100 existing entries plus a 20-entry set give a new
    // limit of 120; listeners are told the new data starts at index 0.
    int oldLimit = this.view.getLimit();
    this.view.insertDataSetAt(0, data);
    this.view.setLimit(oldLimit + data.getLength());
    this.view.fireDataInserted(this.view, 0, data.getLimit(), this.view.getCapacity());
  }
  
  @Override
  public void clearViews()
  {
    // Each view is released before its field is nulled, so the next getter call builds a fresh
    // view instead of returning a released one.
    super.clearViews();
    releaseField(this.sequence);
    this.sequence = null;
    releaseField(this.txTime);
    this.txTime = null;
    releaseField(this.mode);
    this.mode = null;
    releaseField(this.txVol);
    this.txVol = null;
    releaseField(this.bidPrice);
    this.bidPrice = null;
    releaseField(this.txPrice);
    this.txPrice = null;
    releaseField(this.txType);
    this.txType = null;
    releaseField(this.dealTotal);
    this.dealTotal = null;
    releaseField(this.bidVolume);
    this.bidVolume = null;
    releaseField(this.askVolume);
    this.askVolume = null;
    releaseField(this.extra);
    this.extra = null;
    releaseField(this.txAmount);
    this.txAmount = null;
  }
  
  @Override
  public int getValueAt(int index)
  {
    // Column 1 is the schema's time column, so the value reported for each index is that record's
    // time.
    return super.getInt(1, index);
  }
  
  @Override
  public DataSet<?> getTimestampSeries()
  {
    if (this.txTime == null) {
      this.txTime = createNamedView(1, 1, (byte)1, "TxTime");
    }
    return this.txTime;
  }
  
  @Override
  public void clear()
  {
    super.clear();
    this.firstSeq = Integer.MAX_VALUE;
    this.endSeq = Integer.MIN_VALUE;
  }
  
  /** Writes the sequence range header before the base data. */
  @Override
  public void writeTo(WritableByteChannel channel)
    throws IOException
  {
    // Eight bytes hold firstSeq then endSeq as two big-endian ints, the ByteBuffer default order;
    // readChannel expects this exact layout before the base data.
    ByteBuffer header = ByteBuffer.allocate(8);
    header.putInt(this.firstSeq);
    header.putInt(this.endSeq);
    ((Buffer)header).flip();
    channel.write(header);
    super.writeTo(channel);
  }
  
  @Override
  public void readChannel(ReadableByteChannel channel)
    throws IOException
  {
    ByteBuffer header = ByteBuffer.allocate(8);
    // One read must fill all eight bytes; a short read or end of stream (-1) throws before
    // firstSeq and endSeq are touched.
    int bytesRead = channel.read(header);
    if (bytesRead < 8) {
      throw new IOException("Unable to de-serialize red box TX info header, read count < 0");
    }
    ((Buffer)header).flip();
    this.firstSeq = header.getInt();
    this.endSeq = header.getInt();
    super.readChannel(channel);
  }
  
  @Override
  public String toString()
  {
    return " FirstSeq: " + this.firstSeq + " EndSeq:" + this.endSeq + " Key: " + this.view.getKey() + " LiveTime: " + this.endTime;
  }
  
  public int getFirstSeq()
  {
    return this.firstSeq;
  }
  
  public int getEndSeq()
  {
    return this.endSeq;
  }
  
  public DataSet<?> getTxPrice()
  {
    if (this.txPrice == null) {
      this.txPrice = createNamedView(4, 1, (byte)2, "TxPrice");
    }
    return this.txPrice;
  }
  
  public DataSet<?> getTxAmount()
  {
    if (this.txAmount == null) {
      // Built through getTxPrice and getTxVol, which create those views first if needed; the
      // result is price times volume per record and is cached like the other views.
      this.txAmount = Functions.MULTIPLYV(new DataSet[] { getTxPrice(), getTxVol() }, true);
    }
    return this.txAmount;
  }
  
  public DataSet<?> getTxType()
  {
    if (this.txType == null) {
      this.txType = createNamedView(5, 1, (byte)1, "TxType");
    }
    return this.txType;
  }
  
  public DataSet<?> getTxVol()
  {
    if (this.txVol == null) {
      this.txVol = createView(2, 1, (byte)2, 0.0D, 0.0D, "TxVol", null, null);
    }
    return this.txVol;
  }
  
  public TxInfo(String stockId)
  {
    super(stockId, SCHEMA);
  }
  
  /**
   * Describes nine single-width fields whose offset equals their index, with column 1 as time.
   */
  public static final class Schema
    implements TimedChartInfo.ChartLayout
  {
    @Override
    public int getGroupCount()
    {
      return 36;
    }
    
    @Override
    public int getRecordSize()
    {
      // 36 groups divided by 4 gives 9, matching getFieldCount.
      return getGroupCount() / 4;
    }
    
    @Override
    public byte getFieldType(int index)
    {
      // Fields 0, 1, 3, 5 and 8 report type 1 and all others type 2; the getters pass the same
      // codes, such as TxTime on column 1 with type 1 and TxPrice on column 4 with type 2.
      if (index != 0 && index != 1 && index != 3 && index != 5 && index != 8) {
        return 2;
      }
      return 1;
    }
    
    @Override
    public String getFieldName(int index)
    {
      switch (index)
      {
      case 0: 
        return "Sequence Number";
      case 1: 
        return "Time";
      case 2: 
        return "Volume";
      case 3: 
        return "Mode";
      case 4: 
        return "Price";
      case 5: 
        return "Type";
      case 6: 
        return "Bid Price";
      case 7: 
        return "Ask Price";
      case 8: 
        return "Total Deal";
      }
      return "";
    }
    
    @Override
    public int getFieldCount()
    {
      return 9;
    }
    
    @Override
    public int getTimeColumnIndex()
    {
      return 1;
    }
    
    @Override
    public int getFieldLength(int index)
    {
      return 1;
    }
    
    @Override
    public byte getDefaultType()
    {
      return 2;
    }
    
    @Override
    public int getFieldOffset(int index)
    {
      return index;
    }
  }
}
