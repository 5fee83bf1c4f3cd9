/*
 * Presents a read-mostly view of a QuoteData. Most string, long and float indexes are answered
 * from the attached source on each read, while a remark and three long values are kept locally.
 * Without a source those reads return 0 or an empty string. Writes are accepted only for the
 * locally kept indexes, and all other writes are ignored.
 */
package app.market;

import app.model3.AbstractSeries;

/**
 * The Class SummaryModel.
 */
public class SummaryModel extends AbstractSeries {

	private QuoteData source;
	private String remark;
	private long valueA;
	private long valueB;
	private long valueC;

    /**
     * Instantiates a new summary model.
     */
    SummaryModel() {
    	super();
    	super.setOffset( 200 ); //reset offset
    }

    /**
     * Sets the source.
     *
     * @param source the new data source
     */
    public void setSource( QuoteData source ) {
    	this.source = source;
    }

    @Override
    public int[] getValidIndexes() {
    	return new int[0];
    }

    @Override
    public void setString( int index, String value ) {
    	final int rangeStart = startOfType( 1000 );
    	final int rangeEnd = endOfType( 1000 );

    	if ( index < rangeStart || index > rangeEnd )
    		return;

    	if ( index == 202 ) {
    		// Only index 202 is stored; other in-range strings are answered from the source or as
    		// empty, so writing them has no effect.
    		this.remark = value;
    	}
    }

    @Override
    public String getString( int index ) {
	   	final int rangeStart = startOfType( 1000 );
    	final int rangeEnd = endOfType( 1000 );

    	// Out-of-range reads return an empty string, while index 202 returns the remark, which is
    	// null until setString stores one.
    	if ( index < rangeStart || index > rangeEnd )
    		return "";

    	// A source whose localized name is null makes index 201 fall through to an empty string.
    	if ( index == 200 && source != null )
    		return source.getCode();
    	else if ( index == 201 && source != null && source.getLocalizedName() != null )
    		return source.getLocalizedName().toString();
    	else if ( index == 202 )
    		return this.remark;

    	return "";
    }

	@Override
	public int getRangeEnd( int indice ) {
		switch( indice ) {
		case 1000:
			return 2;
		case 1001:
			return 0;
		case 1002:
			return 10000;
		case 1003:
			return 30000;
		case 1004:
			return 60019;
		case 1005:
			return 100016;
		case 1006:
			return 150000;
		case 1007:
			return 210009;
		default:
			return -1;
		}
	}

    @Override
    public int getDataType() {
    	return 0;
    }

    @Override
    public int getVersion() {
    	return 0;
    }

    @Override
    public long getLong( int index ) {

    	final int rangeStart = startOfType( 1004 );
    	final int rangeEnd = endOfType( 1004 );

    	if ( index < rangeStart || index > rangeEnd )
    		return 0L;

    	// Indexes 60200 to 60206 read the source on each call, so their values track it without
    	// copying; 60206 answers the same getTime value as 60200.
    	if ( index == 60200 && source != null )
    		return source.getTime();
    	else if ( index == 60201 && source != null )
    		return source.getBaseTime();
    	else if ( index == 60202 && source != null )
    		return source.getTradeCount();
    	else if ( index == 60203 && source != null )
    		return source.getVolume();
    	else if ( index == 60204 && source != null )
    		return source.getSequence();
    	else if ( index == 60205 && source != null )
    		return source.getAmount();
    	else if ( index == 60206 && source != null )
    		return source.getTime();
    	else if ( index == 60207 )
    		return this.valueA;
    	else if ( index == 60208 )
    		return this.valueB;
    	else if ( index == 60209 )
    		return this.valueC;

    	return 0L;
    }

    @Override
    public void setLong( final int index, final long value ) {

		final int rangeStart = startOfType( 1004 );
    	final int rangeEnd = endOfType( 1004 );

    	// Only 60207 to 60209 are writable; other in-range indexes come from the source and fall
    	// through the switch unchanged.
    	if ( index < rangeStart || index > rangeEnd )
    		return;
    	else
    		switch ( index ) {
    		case 60207:
    			this.valueA = value;
    			break;
    		case 60208:
    			this.valueB = value;
    			break;
    		case 60209:
    			this.valueC = value;
    			break;
    		}
    }

    @Override
    public float getFloat( int index ) {
    	final int rangeStart = startOfType( 1005 );
    	final int rangeEnd = endOfType( 1005 );

    	if ( index < rangeStart || index > rangeEnd )
    		return 0.0f;

    	// Each case reads the source live and yields 0 when no source is attached; any other
    	// in-range index also yields 0.
    	switch ( index ) {
    	case 100200:
    		return source == null ? 0.0f : source.getLast();
    	case 100201:
    		return source == null ? 0.0f : source.getChange();
    	case 100202:
    		return source == null ? 0.0f : source.getRatio();
    	case 100203:
    		return source == null ? 0.0f : source.getHigh();
    	case 100204:
    		return source == null ? 0.0f : source.getLow();
    	case 100205:
    		return source == null ? 0.0f : source.getOpen();
    	case 100206:
    		return source == null ? 0.0f : source.getClose();
    	}

    	return 0.0f;
    }
}
