package app.period;

import app.transform.GroupingProcessor;
import com.valletro.struc.DataSet;
import trading.TradingProfile;

/**
 * Splits records into periods, each closing after `maxCount` key changes.
 */
@SuppressWarnings("serial")
public abstract class GroupedPeriod extends GroupingProcessor {
	
	/** Keys returned for records that fall on a session start, indexed by session. */
	public static final int[] ERROR_CODES = new int[] {-40000, -40001};

	/**
	 * @param maxCount
	 *            The number of key changes that make up one output period
	 */
	public GroupedPeriod(int maxCount) {
		super();
		this.maxCount = maxCount;
	}

	public abstract int computeKey(int year, int month, int day,
			int transactionTime, boolean noNext, boolean noPrevious);

	protected int keyAt(DataSet<?> dataSet, int iData,
			boolean noNext, boolean noPrevious) {
		// Split the last eight digits into four two-digit fields
		int eventTime = dataSet.getDatum2I(iData) % 100000000;
		int month = eventTime / 1000000;
		eventTime = eventTime % 1000000;
		int day = eventTime / 10000;
		eventTime = eventTime % 10000;
		int hour = eventTime / 100;
		int minute = eventTime % 100;

		// For futures, a record exactly at a session start gets `ERROR_CODES[i]` instead of a
		// computed key. The session count must not exceed `ERROR_CODES.length`.
		if (periodTable.isFutures()) {
			int sessionCount = periodTable.getSessionCount();
			for (int i = 0; i < sessionCount; ++i) {
				int sessionStart = periodTable.getSessionStart(i);
				int sessionHour = sessionStart / 100;
				int sessionMinute = sessionStart % 100;

				if (sessionHour == hour && sessionMinute == minute) {
					return ERROR_CODES[i];
				}
			}
		}
		// Month, day, hour and minute fill `computeKey`'s parameters in this order.
		return computeKey(month, day, hour, minute, noNext, noPrevious);
	}

	/**
	 * Must be called before any `keyAt`, which reads the profile without a null check.
	 */
	protected void setPeriodTable(TradingProfile profile) {
		this.periodTable = profile;
	}

	@Override
	public int findNextBoundary(DataSet<?> input) {
		// State is not rewound here, so the end sentinel repeats until `reset` or a new
		// synchronization field.
		if (this.state >= input.getLength()) {
			return END_OF_DATA;
		}

		if (this.state == InternalState.UNDEFINED_PERIODICITY) {
			this.state = 0;
			this.lastValue = this.keyAt(input, 0, true, false);
		} else if (this.state == InternalState.NULL_PROCESSOR) {
			this.state = 0;
			this.lastValue = this.keyAt(input, 0, true, false);
		}

		int periodStartIndex = -1;
		int current;
		int count = 0;
		int length = input.getLength();
		int iData;
		for (iData = this.state; iData < length; iData++) {
			// `noPrevious` is true only for the record this call resumes at.
			boolean isIt = iData == this.state;
			current = this.keyAt(input, iData, false, isIt);

			if (this.lastValue != current) {
				this.lastValue = current;

				// A change at the resume record itself means the period starts just after it.
				if (this.state == iData) {
					// Means the state value is matched with the condition,
					// However this is not the one we need.
					periodStartIndex = iData + 1;
					this.state = periodStartIndex;
				} else {
					// Switch to next count;
					periodStartIndex = iData;
					this.state = iData;
				}

				// Returns after `maxCount` changes; with `maxCount` 1 each change closes a period.
				if (++count >= maxCount) {
					break;
				}
			}
		}

		// With no change, state moves to `length` and the loop index returned equals `length`.
		if (periodStartIndex == -1) {
			this.state = length;
		} else {
			iData = periodStartIndex;
		}
		return iData;
	}

	@Override
	protected void setSynchronizationField(int iSynchronizationField) {
		super.setSynchronizationField(iSynchronizationField);
		this.state = InternalState.UNDEFINED_PERIODICITY;
	}

	protected static class InternalState {
		/** Set after the synchronization field changes. */
		public static final int UNDEFINED_PERIODICITY = -32145;
		/** Initial state, also restored by reset(). */
		public static final int NULL_PROCESSOR = -32144;

		private InternalState() {
		}
	}

	/* Private members */
	private int state = InternalState.NULL_PROCESSOR;
	private int lastValue = -1;
	private int maxCount;
	TradingProfile periodTable = null;

	public void reset() {
		super.reset();
		this.state = InternalState.NULL_PROCESSOR;
		this.lastValue = -1;
	}
}
