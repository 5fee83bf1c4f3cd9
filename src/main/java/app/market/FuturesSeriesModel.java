/*
 * Holds futures series values in the inherited slot store and guards index 210400 behind a
 * nominal-series switch read from system properties when the class loads. pushValue keeps that
 * index as a fixed-length float history: it creates the array on first use with the configured
 * length, then shifts older values right and writes the newest at position 0.
 */
package app.market;

import app.model3.AbstractSeries;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * The Class FuturesSeriesModel.
 */
public class FuturesSeriesModel extends AbstractSeries {

	/**
	 * Both settings are read once when the class loads, so changing the system properties later
	 * has no effect here.
	 */
	private final static boolean nominalSeriesEnabled = readSeriesEnabled();
	private final static int nominalSeriesCount = readSeriesCount(); //count of series
    /**
     * The Constant seriesIds.
     */
	public static final int[] seriesIds = {
		100400, 100401, 100402, 100403, 100404, 100405, 100406, 100407, 100408, 100409,
		100410, 100411, 100412, 100416, 100417, 100418, 100419, 100420
	};

	private static int readSeriesCount() {
		try {
			// A missing property passes null to parseInt, which throws NumberFormatException; like
			// any malformed number, this falls back to the default of 5.
			return Integer.parseInt( readSystemProperty( "rbx.model.futures.nominal.series.num" ) ); //$NON-NLS-1$
		} catch( Exception ignore ) {
		}

		return 5;
	}

	/**
	 * Checks if is nominal series enabled.
	 *
	 * @return true, if is nominal series enabled
	 */
	public final static boolean isNominalSeriesEnabled() {
		return nominalSeriesEnabled;
	}

	private static boolean readSeriesEnabled() {
		String enabled = readSystemProperty( "rbx.model.futures.nominal.series" ); //$NON-NLS-1$
		// An unset property leaves the nominal series on; any set value other than a
		// case-insensitive "true" turns it off.
		if ( enabled == null )
			return true;

		return Boolean.parseBoolean( enabled );
	}

	private static String readSystemProperty( final String name ) {
		if ( System.getSecurityManager() == null ) {
			return System.getProperty( name );
		} else {
			// Under a security manager the read runs privileged, so it is checked against this
			// class's permissions and not those of its callers.
			return AccessController.doPrivileged( new PrivilegedAction<String>() {
				@Override
				public String run() {
					return System.getProperty( name );
				}
			} );
		}
	}

	private boolean checkEnabled( int index ) {
		// Only index 210400 is guarded, and only while the switch is off; then the exception stops
		// both reads and writes of that slot.
		boolean effectiveFuturesDisabled = index == 210400 && !nominalSeriesEnabled;
		if ( effectiveFuturesDisabled )
			throw new UnsupportedOperationException( "The field 'futures nominal series' is disabled, please enable it by setting 'rbx.model.ftures.nominal.series=true'" ); //$NON-NLS-1$

		return effectiveFuturesDisabled;
	}

	/**
	 * Instantiates a new futures series model.
	 */
	FuturesSeriesModel() {
		super();
		super.setOffset( 400 );
	}

	@Override
	public void setObject( int index, Object value ) {

		checkEnabled( index );

		super.setObject( index, value );
	}

	@Override
	public int[] getValidIndexes() {
		return new int[] {
				// No valid indexes
		};
	}

	@Override
	public int getRangeEnd( final int index ) {
		switch( index ) {
		case 1000:
		case 1001:
			return 0;
		case 1002:
			return 10000;
		case 1003:
			return 30003;
		case 1004:
			return 60000;
		case 1005:
			return 100024;
		case 1006:
			return 150000;
		case 1007:
			return 210000;
		default:
			return -1;
		}
	}

    @Override
    public Object getObject( int index ) {

    	if ( checkEnabled( index ) )
    		return null;

    	return super.getObject( index );
    }

    /**
     * Push a nominal value to chain.
     *
     * @param value the value
     */
    public void pushValue( float value ) {

    	checkEnabled( 210400 );

    	Object object = getObject( 210400 );
    	if ( object == null ) {
    		object = new float[nominalSeriesCount];
    		setObject( 210400, object );
    	}

    	float[] source = (float[])object;
    	// Shifting from the end down moves each value before it is overwritten: with length 5,
    	// [a,b,c,d,e] becomes [v,a,b,c,d] and the oldest value is dropped.
    	for ( int i = source.length - 1; i >= 1; i-- ) {
    		source[i] = source[i - 1];
    	}

    	source[0] = value;
    }

    @Override
    public int getDataType() {
    	return 0;
    }

    @Override
    public int getVersion() {
    	return 0;
    }
}
