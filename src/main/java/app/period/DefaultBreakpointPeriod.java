package app.period;

/**
 * Breakpoint period that reloads its break and weight tables on every refresh.
 */
public class DefaultBreakpointPeriod extends BreakpointPeriod{
	/**
	 * Both arrays come from the rows of `WEIGHT_TABLE`. Returning false keeps the current pointer.
	 */
	@Override
	protected boolean refreshTables(int year, int time){
		breaks = WEIGHT_TABLE[0];
		weights = WEIGHT_TABLE[1];
		return false;
	}
	
	private static final int[][] BREAK_TABLE = 
	{
		{9, 10, 11, 12, 14, 15, 16},
		{30, 0, 0, 0, 0, 0, 0}
	};
	
	private static final int[][] WEIGHT_TABLE = 
	{
		{9, 10, 11, 12, 14, 15, 16},
		{30, 0, 0, 0, 0, 0, 0}
	};
}
