package com.valletro.dataManager;

import collections.IntKeyMap;
import app.settings.Criteria;
import app.settings.WorkingSetHandler;
import java.nio.ByteBuffer;

/**
 * getLength stores the column list per code, and handleDelete later writes that list out, so
 * getLength must run first.
 */
abstract class ClientRequestHandler extends WorkingSetHandler<IMDFClient>
  implements IMDFClient.ClientHandler {
	private final IntKeyMap<Object> pendingRequests;

	public ClientRequestHandler(String id) {
		super(id);
		pendingRequests = new IntKeyMap<Object>();
	}

	@Deprecated
	protected final int[] requestSingle(short code, int value, byte flag, Object key) {
		return requestArray(code, new int[] {value}, flag, key);
	}

	@Deprecated
	protected final int[] requestArray(short code, int[] values, byte flag, Object key) {
		return addValues(code, values, null, flag, key);
	}

	protected final boolean isValidFlag(byte flag) { return MdfUtils.isIntradayType(flag); }

	@Deprecated
	protected final boolean checkFlag(short code, byte flag, int item) {
		return hasEntry(code, flag, item, null);
	}

	@Override
	public byte handleDelete(IMDFClient client, IMDFCacheEngine engine,
	                          short code, ByteBuffer target, Criteria request) {
		// Returns 5 when getLength has stored no columns for this code.
		int[] columns = (int[]) pendingRequests.get(code);
		if (columns == null) return 5;
		int length = columns.length;
		// header: code, zero byte, column count; then each column followed by a zero int
		target.putShort(code);
		target.put((byte) 0);
		target.putInt(length);
		for (int i = 0; i < length; i++) {
			target.putInt(columns[i]);
			target.putInt(0);
		}
		return 1;
	}

	/**
	 * Returns 1 when the entry expires now and 5 when it had already completed.
	 */
	@Override
	public byte onTimeout(IMDFClient client, IMDFCacheEngine engine,
	                         short code, int sid, Object indType, byte winId, Object requestParam) {
		if (releaseValueForKey(code, winId, sid, indType)) {
			logWithParam("TIMEOUT", "Expired Criteria", code, winId, sid, requestParam);
			return 1;
		}
		logWithParam("NOTIMEOUT", "Already done", code, winId, sid, requestParam);
		return 5;
	}

	@Deprecated
	protected int[] requestList(short code, byte flag, int[] list) {
		return releaseValues(code, flag, list, null, false);
	}

	/**
	 * Size matches handleDelete: 2+1+4 header bytes plus 8 per column, so 3 columns give
	 * 7+24=31. An empty list reports 0.
	 */
	@Override
	public int getLength(short code, Criteria request) {
		int[] columns = requestList(code, (byte) 0,
		  MdfUtils.parseCodes(request.getColumns()));
		pendingRequests.put(code, columns);
		return (columns.length == 0) ? 0 : 7 + (columns.length * 8);
	}
}
