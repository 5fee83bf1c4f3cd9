/*
 * File-backed chart cache for transaction ticks: each symbol gets a TxInfo wrapped in a
 * TickAppender. An item counts as stale once its info's end time no longer equals the date int of
 * the current period start for its code.
 */
package com.valletro.dataManager;

import app.chart3.TimedChartInfo;
import com.valletro.util.DateUtils;
import app.market.TickAppender;
import app.settings.Criteria;
import app.trade.TxInfo;

class TransactionChartCache extends AbstractFileChartCache<TxInfo, TickAppender, Criteria> {

	TransactionChartCache(String portName, String binder, String extension) {
		super(portName, binder, "trans");
	}

	@Override
	public TimedChartInfo newInfo(String symbol, Object timeBasis) {
		return new TxInfo(String.valueOf(symbol));
	}

	@Override
	public TickAppender[] createArray(int size) {
		// Returns an empty array with size slots.
		return new TickAppender[size];
	}

	@Override
	public TickAppender wrap(TimedChartInfo chart) {
		return new TickAppender((TxInfo) chart);
	}

	@Override
	protected boolean isStale(int code, TickAppender itemT) {
		// The date int of the start of the period for this code; any item whose end time differs
		// from it is reported stale.
		int endOfLastDate = DateUtils.toDateIntFromDate(MdfUtils.getStartDate(MdfUtils.periodOf(code)));
		return itemT.getInfo().getEndTime() != endOfLastDate;
	}
}
