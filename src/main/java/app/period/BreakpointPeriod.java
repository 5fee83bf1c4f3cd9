package app.period;

/**
 * Groups records into slots bounded by the `breaks` table; `weights[i]` is the `mval` paired with
 * `breaks[i]`. A slot closes on the record whose `days` and `mval` equal the slot's end pair.
 */
public class BreakpointPeriod extends GroupedPeriod {

	/**
	 * `breaks` and `weights` must be the same length with at least two entries, because the first
	 * call reads index 1 of both.
	 */
	public BreakpointPeriod(int[] breaks, int[] weights) {
		this();
		this.breaks = breaks;
		this.weights = weights;
	}

	public BreakpointPeriod() {
		this(1);
	}

	public BreakpointPeriod(int maxCount) {
		super(maxCount);
	}

	@Override
	public int computeKey(int year, int time, int days, int mval,
			boolean noNext, boolean noPrev ) {
		
		//1.initialze the table & pointer
		if(initPending){
			baseTime = time;
			refreshTables(year, time);
			startMin = breaks[0];
			startMval = weights[0];
			endMin = breaks[1];
			endMval = weights[1];
			ptr = 0;
			initPending = false;
		}
		
		//handle the key has been change
		if(time != baseTime){
			if(refreshTables(year, time)){
				//initialize the table
				ptr = 0;
				startMin = breaks[0];
				startMval = weights[0];
				endMin = breaks[ptr+1];
				endMval = weights[ptr+1];
			}
			//move to another table slot
			if(days > endMin){
				for( int i = 0; i < breaks.length;i++){
					if (days == breaks[i]) {
						ptr = i;
						// Matching the last break wraps the pointer to slot 0, so `ptr+1` stays
						// inside the tables.
						if( i+1 >= breaks.length)
							ptr = 0;
						break;
					}
				}
				
				baseTime = time;
				startMin = breaks[ptr];
				startMval = weights[ptr];
				endMin = breaks[ptr+1];
				endMval = weights[ptr+1];
			}
		}
		else{ //baseTime is not changed
			if(days > endMin){
				for( int i = 0; i < breaks.length;i++){
					if (days == breaks[i]) {
						ptr = i;
						if( i+1 >= breaks.length)
							ptr = 0;
						break;
					}
				}
				baseTime = time;
				startMin = breaks[ptr];
				startMval = weights[ptr];
				endMin = breaks[ptr+1];
				endMval = weights[ptr+1];
			}
		}
		
		if(noNext){
			refreshTables(year, time);
			for( int i = 0; i < breaks.length;i++){
				if (days == breaks[i]) {
					ptr = i;
					if( i+1 >= breaks.length)
						ptr = 0;
					break;
				}
			}
			baseTime = time;
			startMin = breaks[ptr];
			startMval = weights[ptr];
			endMin = breaks[ptr+1];
			endMval = weights[ptr+1];
			// With `noNext` the key uses the slot just looked up for `days`; a `days` value not in
			// `breaks` keeps the previous pointer.
			return year*1000000 + time*10000 + ptr;
		}
		
		int cachedBaseTime = baseTime;
		int cachedPtr = ptr;
		if( endMin == days  && endMval == mval){
			//data changed
			if(time != baseTime){
				//renew the weight table
				baseTime = time;
				refreshTables(year,time);
			}
			for( int i = 0; i < breaks.length;i++){
				if (endMin == breaks[i]) {
					ptr = i;
					if( i+1 >= breaks.length){
						ptr = 0;
						refreshTables(year,time);
					}
					break;
				}
			}
			startMin = breaks[ptr];
			startMval = weights[ptr];
			endMin = breaks[ptr+1];
			endMval = weights[ptr+1];
		}
		// The key describes the slot in effect before this record moved the pointer, so the
		// closing record keeps the old key. For example, year 3, base 15 and pointer 2 give
		// 3150002.
		return year * 1000000 + cachedBaseTime*10000 + cachedPtr; 
	}
	
	/**
	 * Called when the initialization of 'breaks' and 'weights' is needed, a typical use of this function is for
	 * supporting the exchanges with different trading hour.
	 * @param year The year code that is being input.
	 * @param time The time that is being input.
	 * @return is the reset of the tables invoked.
	 */
	protected boolean refreshTables(int year, int time) {
		// By default the tables stay as constructed, and returning false leaves the pointer where
		// it is.
		return false;
	}
	
	/**
	 * @see app.transform.GroupingProcessor#reset()
	 */
	public void reset(){
		super.reset();
		// Forces the tables and pointer to reload on the next `computeKey`.
		initPending = true;
		ptr = 1;
	}
	
	protected int[] breaks = {10, 11, 12, 15, 16};
	
	protected int[] weights = new int[5];
	
	private boolean initPending = true;
	private int baseTime = -1;
	private int startMin,endMin;
	private int startMval,endMval;
	private int ptr = 1; //pointer to the breakpoint table
}
