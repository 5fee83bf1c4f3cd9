/*
 * Groups date-keyed rows into periods. keyAt splits a row's date integer into year, month and day,
 * and subclasses turn those into a key. findNextBoundary returns the index where the key next
 * changes, keeping its scan position and last key between calls until reset.
 */
package app.period;

import app.transform.GroupingProcessor;
import com.valletro.struc.DataSet;

@SuppressWarnings("serial")
public abstract class DateGroupedPeriod extends GroupingProcessor
{
	public abstract int computeKey(int year, int month, int day);
	
	protected int keyAt(DataSet<?> input, int iData)
	{
		// Keeps the last nine digits and reads them as YYYYMMDD, so 20240315 gives year 2024,
		// month 3 and day 15.
		int iDate = input.getDatum2I(iData) % 1000000000;
		
		int year = iDate / 10000;
		iDate = iDate % 10000;
		int month = iDate / 100;
		int day = iDate % 100;
		
		return computeKey(year, month, day);
	}
	
	@Override
	protected int findNextBoundary(DataSet<?> input)
	{
		// A call that starts at or past the end returns END_OF_DATA and rewinds the position to 0.
		if (this.state >= input.getLength())
		{
			this.state = 0;
			return END_OF_DATA;
		}
		
		if (this.state == InternalState.UNDEFINED_PERIODICITY)
		{
			this.state = 0;
			this.lastValue = this.keyAt(input, 0);
		}
		else if (this.state == InternalState.NULL_PROCESSOR)
		{
			this.state = 0;
			this.lastValue = this.keyAt(input, 0);
		}
		
		int periodStartIndex = -1;
		int current;
		int length = input.getLength();
		for (int iData = this.state; iData < length; iData++)
		{
			current = this.keyAt(input, iData);
			
			if (this.lastValue != current)
			{
				this.lastValue = current;
				periodStartIndex = iData;
				break;
			}
		}
		
		// With no key change before the end, the rest of the data is one period: length is
		// returned and becomes the position, so the next call gives END_OF_DATA. Keys 3, 3, 4
		// yield 2, then 3, then END_OF_DATA.
		if (periodStartIndex == -1)
			this.state = length;
		else
			this.state = periodStartIndex;
		
		return (periodStartIndex == -1) ? length : periodStartIndex;
	}
	
	@Override
	protected void setSynchronizationField(int iSynchronizationField)
	{
		super.setSynchronizationField(iSynchronizationField);
		this.state = InternalState.UNDEFINED_PERIODICITY;
	}
	
	/* Inner class definitions */
	protected static class InternalState
	{
		/** Set after the synchronization field changes. */
		public static final int UNDEFINED_PERIODICITY = -32145;
		/** Initial state, also restored by reset(). */
		public static final int NULL_PROCESSOR = -32144;
		
		private InternalState()
		{}
	}
	
	/* Private members */
	private int state = InternalState.NULL_PROCESSOR;
	private int lastValue = -1;
	
	public void reset()
	{
		super.reset();
		this.state = InternalState.NULL_PROCESSOR;
		this.lastValue = -1;
	}
}
