/*
 * Stores quote fields in the inherited slot store, routes some indexes to an attached QuoteData
 * when one is set, and recomputes derived fields whenever their inputs change. Writes and reads
 * outside the index range of their value type are dropped or answered with 0. Five-element arrays
 * allocated by the constructor back the first-element reads for indexes 100012, 100013, 60008 and
 * 60009. Setting 100005 or 100009 recomputes change, ratio and related figures, and setting 60005
 * or 60006 recomputes their ratio.
 */
package app.market;

import app.model3.AbstractSeries;

/**
 * The Class QuoteModel.
 */
public class QuoteModel extends AbstractSeries {

    /** The Constant propertyIds. */
    public static final int[] propertyIds = {
    	0, 4, 6, 7, 30000, 30005, 60003, 60005, 60006, 60007, 60010, 60011, 60012, 60013,
    	60014, 60015, 60016, 100001, 100002, 100005, 100006, 100007, 100008, 100009, 100010, 100011, 100012, 100013,
    	100014, 100015, 100016, 100017, 100018, 100019, 100020, 100021, 100022, 100023, 150001, 210001, 210002,
    	210003, 210004
    };

    /** The source. */
    private QuoteData source;

    /**
     * Instantiates a new quote model.
     */
    public QuoteModel() {
    	super();
    	// getFloat reads element 0 of the arrays in 210001 and 210002 without a null check, so
    	// those slots must keep holding float arrays.
    	super.setObject( 210001, new float[5] );
    	super.setObject( 210002, new float[5] );
    	super.setObject( 210003, new long[5] );
    	super.setObject( 210004, new long[5] );
    	super.setObject( 210005, new int[5] );
    	super.setObject( 210006, new int[5] );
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
    	return new int[] {
    		6
    	};
    }

	@Override
	public int getRangeEnd( final int index ) {
		switch( index ) {
		case 1000:
			return 12;
		case 1001:
			return 0;
		case 1002:
			return 10000;
		case 1003:
			return 30005;
		case 1004:
			return 60016;
		case 1005:
			return 100028;
		case 1006:
			return 150001;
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
    public void setFloat( int index, float value ) {

    	final int rangeStart = startOfType( 1005 );
    	final int rangeEnd = endOfType( 1005 );

    	// Indexes outside the type 1005 range are ignored without error, and no derived field is
    	// touched.
    	if ( index < rangeStart || index > rangeEnd )
    		return;

    	super.setFloat( index, value );

    	if ( index == 100027 && source != null )
    		source.setClose( value );

    	if ( ( index == 100005 ) || ( index == 100009 ) ) {

    		final float close = getFloat( 100005 );
    		final float last = getFloat( 100009 );
    		// Both inputs must be nonzero: with close 50 and last 55, change is 5 and ratio is (55
    		// - 50) * 100 / 50 = 10.
    		final float change = ( last != 0 && close != 0 ) ? last - close : 0;
    		final float ratio = ( last != 0 && close != 0 ) ? ( ( last - close ) * 100 ) / close : 0;
    		final float high = getFloat( 100019 );
    		final float low = getFloat( 100000 );
    		final float quantity = getFloat( 100028 );

    		// The derived writes use indexes that do not re-enter this branch, so the recursion
    		// stops after one level; 100027 still reaches the source's setClose when one is
    		// attached.
    		if ( last != 0 && close != 0 ) {
    			setFloat( 100010, change );
    			setFloat( 100011, ratio );

    			if ( high != 0 )
    				setFloat( 100020, last / high );

    			if ( quantity != 0 )
    				setFloat( 100027, quantity / last * 100 );
    		}

    		// This runs even when last or close is zero, and the value for 60002 comes from the
    		// source's getTime when a source is set.
    		setLong( 60010, (long)( getLong( 60002 ) * last ) );
    	}
    	else if ( index == 100019 && source != null )
    		source.setHigh( value );
    	else if ( index == 100000 && source != null )
    		source.setLast( value );
    }

    @Override
    public long getLong( int index ) {
    	if ( index < startOfType( 1004 ) || index > endOfType( 1004 ) )
    		return 0;
    	else if ( index == 60008 ) {
    		long[] array = (long[])super.getObject( 210003 );
            // An empty or missing array falls through to the value stored under the index itself.
            if ( array != null && array.length > 0 )
                return array[ 0 ];
    	} else if ( index == 60009 ) {
    		long[] array = (long[])super.getObject( 210004 );
            if ( array != null && array.length > 0 )
                return array[ 0 ];
    	}
    	else if ( index == 60002 && source != null )
    		return source == null ? super.getLong( index ) : source.getTime();
    	return super.getLong( index );
    }

    @Override
    public void setLong( int index, long value ) {

		final int rangeStart = startOfType( 1004 );
    	final int rangeEnd = endOfType( 1004 );

    	if ( index < rangeStart || index > rangeEnd )
    		return;
    	else {
    		super.setLong( index, value );
    	}

    	if ( index == 60005 || index == 60006 ) {

    		float bidQuoteCount = getLong( 60006 ) * 1.0f;
    		float askQuoteCount = getLong( 60005 ) * 1.0f;
    		// This local name hides the field only inside this block, so the branch below still
    		// tests the field. When both counts are 0 the quotient is NaN and 0 is stored.
    		float source = bidQuoteCount / askQuoteCount;

    		if ( !Float.isNaN( source ) )
    			setFloat( 100001, source );
    		else
    			setFloat( 100001, 0 );
    	}
    	else if ( index == 60002 && source != null )
    		source.setTime( value );
    }

    @Override
    public float getFloat( int index ) {

    	if ( index < startOfType( 1005 ) || index > endOfType( 1005 ) )
    		return 0;
    	else if ( index == 100000 && source != null )
    		return source == null ? super.getFloat( index ) : source.getLast();
    	else if ( index == 100019 && source != null )
    		return source == null ? super.getFloat( index ) : source.getHigh();
    	else if ( index == 100027 && source != null )
    		return source == null ? super.getFloat( index ) : source.getClose();
    	else if ( index == 100012 ) {
    		float[] array = (float[])super.getObject( 210001 );
            return array[ 0 ];
    	} else if ( index == 100013 ) {
    		float[] array = (float[])super.getObject( 210002 );
            return array[ 0 ];
    	}

    	return super.getFloat( index );
    }
}
