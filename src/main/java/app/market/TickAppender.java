/*
 * Chart model over trade records that appends one trade as a row of nine values to the record's
 * data view and reports whether the record is locked.
 */
package app.market;

import app.trade.TxInfo;
import com.valletro.struc.DataSet;

public class TickAppender extends ChartInfoModel<TxInfo> {

	public TickAppender(TxInfo info) {
		super(info);
	}

	/**
	 * Locked only when active, with at least one record and a first sequence of zero.
	 */
	public boolean isLocked() {
		boolean isLocked = false;
		if (isActive2()) {
			TxInfo txInfo = getInfo();
			if (txInfo.getRecordCount() > 0 && txInfo.getFirstSeq() == 0) {
				isLocked = true;
			}
		}
		return isLocked;
	}

	/**
	 * Values are added without per-value notification, and one data-added event then covers the
	 * range from the old limit to the new one.
	 */
	public void appendRecord(int record, short trIndex, long time, char bsFlag,
			float trPrice, char volume, float trComm, float trStamp, int status) {
		checkValid();
		DataSet<?> dSet = getInfo().getView();
		int oldLimit = dSet.getLimit();
		dSet.addDatum2I(record, false);
		dSet.addDatum2I(trIndex, false);
		dSet.addDatum2F((int) time, false);
		dSet.addDatum2I(bsFlag, false);
		dSet.addDatum2F(trPrice, false);
		dSet.addDatum2I(volume, false);
		dSet.addDatum2F(trComm, false);
		dSet.addDatum2F(trStamp, false);
		dSet.addDatum2I(status, false);
		dSet.fireDataAdded(dSet, oldLimit, dSet.getLimit(), dSet.getCapacity());
	}

}
