/*
 * Translates chart and transaction requests into outgoing binary messages and applies the matching
 * binary replies to cached chart observers. Outgoing requests take their SeriesNode from the
 * request's attachment and register it in the inherited working set under a message code, an aid
 * and a sequence byte. handleFull dispatches each reply by msgId. The parsers read prices into the
 * observer, drop registrations for codes they consume, and turn trade records into a DataSet. A
 * Runnable posted to the application merges that DataSet, and it runs under the observer's lock
 * only while the observer is still active.
 */
package com.valletro.dataManager;

import app.chart3.RedBoxTxInfo;
import app.chart3.StockChartInfo;
import app.core.AppHolder;
import app.market.ChartInfoModel;
import app.market.ChartInfoObserver;
import app.settings.Criteria;
import app.settings.WorkingSetHandler;
import request.ChartRequest;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;
import com.valletro.struc.Market;
import com.valletro.util.DateUtils;
import com.valletro.util.ParseUtils;
import com.valletro.util.SymbolClassifier;
import com.valletro.util.SymbolClassifierFactory;
import java.nio.ByteBuffer;

class TxChartHandler extends ClientRequestHandler {
	/**
	 * Returned by getCodes. isSupported does not consult this array and accepts every type.
	 */
	private final short[] supportedTypes = new short[] { 0x4354, 0x4254, 0x4231, 0x4131, 0x4244, 0x4144, 1, 2, 3, 10, 5, 4, 7, 8, 9, 10, 21, 22, 26, 23, 24, 25, 27, 28, 29, 32, 33 };

	TxChartHandler() {
		super("TxChartHandler");
	}

	@Override
	public boolean isSupported(short type) {
		return true;
	}

	@Override
	public int getSizeFor(short type, Criteria criteria) {
		// After folding, 0x4254 sizes as 21, and 0x4231 and 0x4244 size as 1. Codes 11, 31 and 32
		// pass through unchanged.
		type = normalizeCode(type);
		switch (type) {
		case 1:
		case 11:
			return getRecordSize(criteria);
		case 21:
			return getFixedSize(criteria);
		case 31:
			return getSmallFixedSize(criteria);
		case 32:
			return getLargeFixedSize(criteria);
		default:
			return 0;
		}
	}

	@Override
	public final int getResultSize(short type) {
		return 0;
	}

	@Override
	public short[] getCodes() {
		return supportedTypes;
	}

	private int getRecordSize(Criteria info) {
		// Eight bytes per column plus seven, so three columns give 8 × 3 + 7 = 31.
		return info.getColumns().length * 8 + 7;
	}

	private int getFixedSize(Criteria info) {
		return 8;
	}

	private int getSmallFixedSize(Criteria info) {
		return 6;
	}

	private int getLargeFixedSize(Criteria info) {
		return 13;
	}

	/**
	 * Returns null for a non-ChartRequest or an unexpected attachment. The callers index element 0
	 * directly, so a request must carry a SeriesNode or a SeriesNode array.
	 */
	private SeriesNode[] toChartArray(Criteria info) {
		if (!(info instanceof ChartRequest)) {
			return null;
		}

		Object attachment = ((ChartRequest) info).getAttachment();
		if (attachment instanceof SeriesNode) {
			return new SeriesNode[] { (SeriesNode) attachment };
		}

		if (attachment instanceof SeriesNode[]) {
			return (SeriesNode[]) attachment;
		}

		return null;
	}

	private DataSet<?> createBuffer(int id, int len) {
		// The last size argument is the record size times the record count; for example 8 × 10
		// gives 80.
		DataSet<ByteBuffer> buffer = DataSets.ByteBufferSeriesFactory.createFloatBufferSeries(0, id, id, len * id, null);
		buffer.reset();

		return buffer;
	}

	/**
	 * Writes one eight-value record: an int, four copies of the price, the amount, amount × price,
	 * then the group as an int.
	 */
	private void addDatum(DataSet<?> target, int group, short volume, float price, float amount) {
		target.addDatum2I(volume);
		target.addDatum2F(price);
		target.addDatum2F(price);
		target.addDatum2F(price);
		target.addDatum2F(price);
		target.addDatum2F(amount);
		target.addDatum2F(amount * price);
		target.addDatum2I(group);
	}

	/**
	 * 16980 is 0x4254, 16945 is 0x4231 and 16964 is 0x4244. Every other code passes through
	 * unchanged.
	 */
	private short normalizeCode(short type) {
		switch (type) {
		case 16980:
			return 21;
		case 16945:
		case 16964:
			return 1;
		}

		return type;
	}

	/**
	 * Maps 0x4254 to 0x4354, 0x4244 to 0x4144 (16708) and 0x4231 to 0x4131 (16689). The reply
	 * parsers look registrations up under these mapped codes; any other input yields -1.
	 */
	private short mapCode2(short type) {
		switch (type) {
		case 16980:
			return 0x4354;
		case 16964:
			return 16708;
		case 16945:
			return 16689;
		}

		return -1;
	}

	/**
	 * Reads the aid, skips one byte and reads a float bid price. The price is applied to the
	 * observer of every code among the three that has a registration for the aid. The result is 1
	 * if at least one matched, otherwise 3.
	 */
	private byte updateWorkingSetValue(IMDFCacheEngine cache, short msgId, ByteBuffer buffer) {
		byte ret = 3;
		int aid = buffer.getInt();

		SeriesNode parent = null;
		short id2 = 0;
		ChartInfoObserver chart = null;
		boolean found = false;

		buffer.get();
		float price1 = buffer.getFloat();
		for (short id : new short[] { 0x4231, 0x4244, 0x4254 }) {
			id2 = id;
			chart = null;
			if (super.checkFlag(id, (byte) 0, aid)) {
				parent = (SeriesNode) getFirstValue(id, (byte) 0, aid);
				// The registered node's kind selects which cached observer receives the price.
				chart = (ChartInfoObserver) cache.get(parent.kind, aid, null);
				chart.setBidPrice(price1);
				found = true;
			}
		}

		if (!found) {
			// When nothing matched, id2 holds the last code tried, 0x4254.
			logWithIds("IGNORE", "Working set object does not exist", id2, (byte) 0, aid);
			ret = 3;
		} else {
			ret = 1;
		}

		return ret;
	}

	/**
	 * The length is a signed short in bytes; zero or a negative value skips nothing.
	 */
	private final byte skipPayload(short id, ByteBuffer map) {
		short len = 0;
		len = map.getShort();
		if (len > 0) {
			map.position(map.position() + len);
		}

		return 1;
	}

	/**
	 * The length here counts two-byte units, so 10 skips 20 bytes.
	 */
	private final byte skipDataBlockWide(short id, ByteBuffer map) {
		short len = map.getShort();
		if (len > 0) {
			map.position(map.position() + len * 0x02);
		}

		return 1;
	}

	private final byte skipDataBlock(short id, ByteBuffer map) {
		short len = map.getShort();
		if (len > 0) {
			map.position(map.position() + len * 0x02);
		}

		return 1;
	}

	private final byte skipHeader(short id, ByteBuffer map) {
		// 1 + 4 + 4 + 4 + 4 + 8 + 8 + 4 + 8 = 45 bytes.
		map.position(map.position() + 1 + 4 + 4 + 4 + 4 + 8 + 8 + 4 + 8);

		return 1;
	}

	private void skipRecords(ByteBuffer buffer, int count) {
		if (count > 0) {
			// Each record is 28 bytes, so a count of 3 skips 84. The end is computed as a long and
			// clamped to the limit, so a large count cannot move the position past the limit.
			long end = buffer.position() + (long) count * (2 + 8 + 1 + 4 + 1 + 4 + 4 + 4);
			buffer.position((int) Math.min(buffer.limit(), end));
		}
	}

	/**
	 * Skips one update entry for an aid with no registration, keeping the buffer aligned for the
	 * next aid in handleMultiUpdate.
	 */
	private void skipUpdateEntry(short msgId, ByteBuffer buffer) {
		skipHeader(msgId, buffer);
		buffer.getLong();
		byte length = buffer.get();
		// Two price arrays of 4 + length × 12 bytes, then two floats; for length 5 this is 2 × (4
		// + 60) + 8 = 136 bytes.
		buffer.position(buffer.position() + 2 * (4 + length * (4 + 8)) + 4 + 4);
		// A flag of '1' means a trailing 26-byte trade block follows.
		if (buffer.get() == '1') {
			buffer.position(buffer.position() + 4 + 2 + 4 + 4 + 4 + 4 + 4);
		}
	}

	private byte applyChartData(short msgId, ByteBuffer buffer, int aid, ChartInfoObserver chart) {
		if (chart == null) {
			return 3;
		}

		// Code 33 (0x21, the batch path) carries a four-byte count; every other code carries a
		// two-byte count.
		int count = (msgId == 33 ? buffer.getInt() : buffer.getShort());
		if (!(chart.getInfo() instanceof RedBoxTxInfo)) {
			logWithIds("IGNORE", "Non-transactional chart info", msgId, (byte) 0, aid);
			// The two index ints still precede the records, so they are consumed before the
			// records are skipped.
			if (count > 0) {
				buffer.getInt();
				buffer.getInt();
				skipRecords(buffer, count);
			}
			return 3;
		} else if (count <= 0) {
			return 3;
		}

		byte cursor = 0;
		final RedBoxTxInfo info = (RedBoxTxInfo) chart.getInfo();

		int firstIndex = buffer.getInt();
		int lastIndex = buffer.getInt();

		// Info with no flags and no records is treated as new, and its records are added with the
		// append action.
		if (info.hasNoFlags() && info.getRecordCount() == 0) {
			cursor = 1; // New
		} else {
			int min = info.getMinIndex();
			int max = info.getMaxIndex();

			// Rejects any range that overlaps the stored bounds. With min 100 and max 200, a batch
			// spanning 150 to 250 overlaps, so its records are skipped and the chart is only
			// marked propagated.
			if ((firstIndex <= max && lastIndex >= min) || (firstIndex <= max && lastIndex >= max)) {
				chart.setPropagated(true);
				skipRecords(buffer, count);

				return 3;
			}

			else if (lastIndex < min) {
				// A batch that ends before the stored minimum, for example 50 to 90 when min is
				// 100, goes to info.append.
				cursor = 0; // Prepend
			} else if (firstIndex > max) {
				cursor = 1; // Append
			}

			else {
				// The value -1 matches neither case in the posted task, so no records would be
				// merged there, though the bounds would still be updated.
				cursor = -1;
			}
		}

		// each record occupies 2 + 8 + 1 + 4 + 1 + 4 + 4 + 4 bytes
		final int recordBytes = 2 + 8 + 1 + 4 + 1 + 4 + 4 + 4;
		// Comparing against remaining() / 28 avoids overflowing count × 28. With 100 bytes left,
		// at most 3 records fit.
		if (count > buffer.remaining() / recordBytes) {
			logWithIds("IGNORE", "Record count exceeds message size", msgId, (byte) 0, aid);
			return 3;
		}

		int k = 0;
		final DataSet<?> t = createBuffer(info.getFieldSpec().getRecordSize(), count);
		for (k = 0; k < count; ++k) {
			t.addDatum2I(buffer.getShort());

			// Prices arrive as longs scaled by 1000, so 12345 becomes 12.345.
			float price1 = buffer.getLong() / 1E3F;
			// The one byte skipped here and the 13 bytes skipped after the float complete the
			// 28-byte record.
			buffer.position(buffer.position() + 1);
			float amount = buffer.getFloat();
			buffer.position(buffer.position() + 1 + 4 + 4 + 4);

			t.addDatum2F(amount);
			t.addDatum2F(amount);
			t.addDatum2F(amount);
			t.addDatum2F(amount);
			t.addDatum2F(price1);

			t.addDatum2F(price1 * amount);
			// Each record is stamped with its absolute index, counting up from firstIndex.
			t.addDatum2I(firstIndex + k);
		}

		// The key combines the view key with the buffer capacity.
		t.setKey(info.getView().getKey() + "-BB-" + t.getCapacity());

		final ChartInfoObserver target = chart;
		final int action = cursor;
		// The DataSet is built on the reading thread, but the merge runs later on the application,
		// under the observer's lock. It is dropped if the observer has gone inactive by then.
		AppHolder.currentApp().post(new Runnable() {
			@Override
			public void run() {
				synchronized (target.getLock()) {
					if (!target.isActive2()) {
						return;
					}

					switch ((byte) action) {
					case 0:
						info.append(t);
						break;
					case 1:
						info.extend(t);
						break;
					}

					// The end time gets its default before the index bounds widen to cover this
					// batch.
					setDefaultDate(info, aid);

					info.updateMinIndex(firstIndex);
					info.updateMaxIndex(lastIndex);
					target.setPropagated(true);
				}
			}
		});

		return 1;
	}

	/**
	 * Returns the first working-set value registered under 0x4254 for the aid, or null.
	 */
	private SeriesNode getRootChart(int aid) {
		Object attachment = getFirstValue((short) 0x4254, (byte) 0, aid);
		if (attachment != null) {
			return (SeriesNode) attachment;
		}

		return null;
	}

	/**
	 * A negative end time counts as unset and is replaced by the start date of the aid's period.
	 */
	private void setDefaultDate(RedBoxTxInfo info, int aid) {
		if (info.getEndTime() < 0) {
			info.setEndTime(DateUtils.toDateIntFromDate(MdfUtils.getStartDate(MdfUtils.periodOf(aid))));
		}
	}

	/**
	 * Skips a leading byte, reads the aid and passes the observer cached under kind 0x3f to
	 * applyChartData. Its count is read as an int because msgId is 33.
	 */
	private byte handleBatchChart(IMDFCacheEngine cache, short id, ByteBuffer buffer) {
		readByte(buffer);

		int aid = buffer.getInt();
		getRootChart(aid);

		return applyChartData(id, buffer, aid, (ChartInfoObserver) cache.get(0x3f, aid, null));
	}

	/**
	 * Applies a single live trade. It requires a 0x4254 registration for the aid and returns 3
	 * otherwise. The body consumes 4 + 2 + 8 + 1 + 4 + 13 = 32 bytes after the aid.
	 */
	private byte applyTradeUpdate(IMDFClient client, IMDFCacheEngine cache, short id, ByteBuffer buffer) {
		int aid = buffer.getInt();
		if (!super.checkFlag((short) 0x4254, (byte) 0, aid)) {
			return 3;
		}

		ChartInfoObserver chart = (ChartInfoObserver) cache.get(getRootChart(aid).getKind(), aid, null);
		if (!(chart.getInfo() instanceof RedBoxTxInfo)) {
			return 3;
		}

		final RedBoxTxInfo info = (RedBoxTxInfo) chart.getInfo();

		int group = buffer.getInt();
		short volume = buffer.getShort();
		float price1 = buffer.getLong() / 1E3F;
		buffer.position(buffer.position() + 1);
		float amount = buffer.getFloat();
		buffer.position(buffer.position() + 1 + 4 + 4 + 4);

		final DataSet<?> t = createBuffer(info.getFieldSpec().getRecordSize(), 1);
		addDatum(t, group, volume, amount, price1);

		final int fgroup = group;
		AppHolder.currentApp().post(new Runnable() {
			@Override
			public void run() {
				final ChartInfoObserver target = chart;
				synchronized (target) {
					if (!target.isActive2()) {
						return;
					}

					info.add(t);
					setDefaultDate(info, aid);

					// Moving maxIndex to the group and setting flags to 1 means a later
					// applyChartData no longer sees this info as new.
					info.updateMaxIndex(fgroup);
					info.setFlags((short) 1);
				}
			}
		});

		return 1;
	}

	/**
	 * Like updateWorkingSetValue, but it sets the ask price, and it consumes one extra int for
	 * each code that has a registration.
	 */
	private byte updateWorkingSet(IMDFCacheEngine cache, short msgId, ByteBuffer buffer) {
		byte ret = 3;
		int aid = buffer.getInt();

		SeriesNode parent = null;
		short id2 = 0;
		ChartInfoObserver chart = null;
		boolean found = false;

		buffer.get();
		float price1 = buffer.getFloat();
		for (short id : new short[] { 0x4231, 0x4244, 0x4254 }) {
			id2 = id;
			chart = null;

			if (super.checkFlag(id, (byte) 0, aid)) {
				parent = (SeriesNode) getFirstValue(id, (byte) 0, aid);
				chart = (ChartInfoObserver) cache.get(parent.kind, aid, null);
				chart.setAskPrice(price1);

				buffer.getInt();
				found = true;
			}
		}

		if (!found) {
			logWithIds("IGNORE", "Working set object does not exist", id2, (byte) 0, aid);
			ret = 3;
		} else {
			ret = 1;
		}

		return ret;
	}

	/**
	 * Reads the sequence byte and an entry count, then handles each aid under 0x4131 and 0x4144.
	 * Each code with a registration consumes one full entry from the buffer and has its
	 * registration released. An aid with no registration is skipped with skipUpdateEntry.
	 */
	private byte handleMultiUpdate(IMDFCacheEngine cache, short msgId, ByteBuffer buffer) {
		byte offset = readByte(buffer);
		int count = buffer.getInt();

		SymbolClassifier ref = SymbolClassifierFactory.getInstance();
		for (int k = 0; k < count; ++k) {
			int aid = buffer.getInt();

			SeriesNode parent = null;
			ChartInfoObserver chart = null;
			short[] codes = new short[] { 0x4131, 0x4144 };
			boolean handled = false;

			for (int i = 0; i < codes.length; ++i) {
				short id2 = codes[i];

				chart = null;
				if (super.checkFlag(id2, offset, aid)) {
					parent = (SeriesNode) getFirstValue(id2, offset, aid);
					handled = true;
				} else {
					continue;
				}

				skipHeader(msgId, buffer);
				int trade = (int) buffer.getLong();
				byte length = buffer.get();

				if (parent == null) {
					logEvent("ERROR", "TODO:");
				}

				// Releasing the registration here means a repeated reply for the same sequence
				// byte and aid finds no registration.
				super.releaseValue(id2, offset, aid);
				chart = (ChartInfoObserver) cache.get(parent.kind, aid, null);
				if (chart == null) {
					logEvent("ERROR", "TODO:");
				}

				// Markets resolved as SZ or SH mark the array values as mainland. Other markets,
				// and names that resolve to the HK default, truncate each float to an int.
				final Market stock = ref.resolveMarket(chart.getDisplayName(), Market.HK);
				final boolean mainland = stock == Market.SZ || stock == Market.SH;

				readValues(msgId, buffer, chart, length, mainland);
				readPriceArray(msgId, buffer, chart, length, mainland);

				float current = buffer.getFloat();
				float amount = buffer.getFloat();

				synchronized (chart) {
					// A '1' flag is followed by a 26-byte trade block: int, short, float and four
					// more four-byte fields.
					switch (buffer.get()) {
					case '1':
						int group = buffer.getInt();
						short volume = buffer.getShort();
						float price1 = buffer.getFloat();
						int delta = buffer.getInt();
						int type = buffer.getInt();
						float sum = buffer.getFloat();
						float cost = buffer.getFloat();
					}
				}
			}

			if (!handled) {
				skipUpdateEntry(msgId, buffer);
			}
		}

		// One trailing int follows all entries.
		int aid = buffer.getInt();

		return 1;
	}

	/**
	 * Sets the ask price from a leading float, then reads count pairs of a float and a long, 12
	 * bytes each. A count of 5 therefore consumes 4 + 60 bytes.
	 */
	private byte readPriceArray(short msgId, ByteBuffer buffer, ChartInfoObserver chart, byte count, boolean mainland) {
		int k = 0;
		float amount = buffer.getFloat();
		float[] float1 = null;
		int[] int1 = null;
		long[] long2 = null;

		chart.setAskPrice(amount);

		int1 = new int[count];
		if (mainland) {
			float1 = new float[count];
		} else {
			float1 = new float[count];
		}

		long2 = new long[count];
		for (k = 0; k < count; k++) {
			if (mainland) {
				float1[k] = buffer.getFloat();
			} else {
				int1[k] = (int) buffer.getFloat();
			}

			long2[k] = buffer.getLong();
		}

		return 1;
	}

	private byte writeRequest(short id, ByteBuffer buffer, Criteria info) {
		int len = 0;
		SeriesNode node = toChartArray(info)[0];
		toChartArray(info);

		id = normalizeCode(id);
		short targetId = mapCode2(node.msgId);
		short targetId2 = node.msgId;

		// Writes the normalized code at absolute offset 6, which does not move the buffer
		// position.
		buffer.putShort(6, id);

		byte rsn = MdfUtils.nextSequence();
		super.writeByte(buffer, rsn);
		buffer.put((byte) 5);
		// Falls back to 5 when the application has no MINUTE_OF_LAST_NOMINAL_REQ attribute.
		buffer.put(((Byte) AppHolder.currentApp().getAttribute("MINUTE_OF_LAST_NOMINAL_REQ", Byte.valueOf((byte) 5))).byteValue());

		String[] aids = info.getColumns();
		String[] mids = info.getKeys();
		len = aids.length;

		buffer.putInt(len);
		for (int k = 0; k < len; ++k) {
			int aid = -1;
			int mid = -1;

			aid = super.getIdByName(aids[k]);
			if (aid == -1) {
				aid = 0;
			}

			// A mid is looked up only for a resolved aid whose key exists at the same index;
			// otherwise it stays -1.
			if (aid != 0 && mids != null && k < mids.length && mids[k] != null) {
				mid = super.getIdByName(mids[k]);
			}

			if (aid == 0) {
				continue;
			}

			// The existing registration is read before the node is added, so its reference count
			// reflects earlier requests.
			WorkingSetHandler.RefCountedValue local = (WorkingSetHandler.RefCountedValue) getFirstValue(targetId2, (byte) 0, aid);
			super.addValue(targetId2, aid, null, (byte) 0, node);

			// An aid that already has a reference is written as a 0/0 pair. Otherwise a clone is
			// registered under the mapped code with this sequence byte, which is where the reply
			// parsers look it up.
			if (local != null && local.getRefCount() >= 1) {
				aid = 0;
				mid = 0;
			} else {
				super.addValue(targetId, aid, null, rsn, node.clone());
			}

			buffer.putInt(aid);
			buffer.putInt(mid);
		}

		return 1;
	}

	/**
	 * Requests a single aid. When the aid is already registered, the cached model is marked
	 * propagated and 5 is returned without writing a body. Otherwise the node is registered under
	 * the mapped code and the request is written.
	 */
	private byte writeNewRequest(IMDFCacheEngine cache, short id, ByteBuffer buffer, Criteria info) {
		SeriesNode node = toChartArray(info)[0];
		short code = normalizeCode(id);
		int aid = super.getIdByName(info.getColumns()[0]);

		short mid = 0;
		short targetId = 0;
		short targetId2 = 0;
		byte rsn = 0;

		rsn = MdfUtils.nextSequence();
		targetId = mapCode2(node.msgId);
		targetId2 = node.msgId;
		buffer.putShort(6, code);
		WorkingSetHandler.RefCountedValue local = (WorkingSetHandler.RefCountedValue) getFirstValue(targetId2, (byte) 0, aid);

		super.addValue(targetId2, aid, null, (byte) 0, node);

		ChartInfoModel m = (ChartInfoObserver) cache.get(node.kind, aid, null);
		if (local != null && local.getRefCount() >= 1) {
			if (m != null) {
				m.setPropagated(true);
			}

			logWithIds("IGNORE", "Already working", id, (byte) 0, aid);
			return 0x05;
		} else {
			super.addValue(targetId, aid, null, rsn, node);
		}

		if (m != null) {
			m.setPropagated(false);
		}

		super.writeByte(buffer, rsn);
		buffer.put((byte) 1);
		buffer.putInt(aid);
		// Writes node.offset when no model exists or its info has no flags; otherwise it writes
		// mid, which is still 0.
		buffer.putShort(m == null || ((StockChartInfo) m.getInfo()).hasNoFlags() ? (short) node.offset : mid);

		return 1;
	}

	@Override
	public int getLength(short type, Criteria info) {
		type = normalizeCode(type);
		if (type == 21) {
			return 6;
		}

		return 2 + 4 + 1 + MdfUtils.parseCodes(info.getColumns()).length * 8;
	}

	@Override
	public byte handleDelete(IMDFClient client, IMDFCacheEngine cache, short type, ByteBuffer buffer, Criteria info) {
		byte ret = 5;

		short code = normalizeCode(type);
		if (code == 21) {
			String id = info.getCode();
			if (ParseUtils.isEmptyString(id)) {
				return ret;
			}

			int aid = MdfUtils.parseCode(id);

			int[] ids = requestList(type, (byte) 0, new int[] { aid });
			if (ids.length == 0) {
				return 5;
			}

			buffer.putShort(code);
			buffer.putInt(aid);
		} else {
			int[] ids = null;
			ids = MdfUtils.parseCodes(info.getColumns());

			ids = requestList(type, (byte) 0, ids);
			if (ids.length == 0) {
				return 5;
			}

			int[] mids = MdfUtils.parseCodes(info.getKeys());
			int count = ids.length;

			buffer.putShort(code);
			buffer.put((byte) 0);
			buffer.putInt(count);
			for (int k = 0; k < count; ++k) {
				buffer.putInt(ids[k]);

				// An id with no matching key is sent with mid 0.
				if (mids == null || k >= mids.length) {
					buffer.putInt(0);
				} else {
					buffer.putInt(mids[k]);
				}
			}
		}

		return 1;
	}

	@Override
	public byte handleIncremental(IMDFClient client, IMDFCacheEngine cache, short type, ByteBuffer buffer, Criteria info) {
		String[] aids = info.getColumns();
		if (aids == null || aids.length == 0) {
			return 5;
		}

		short code = normalizeCode(type);
		switch (code) {
		case 1:
		case 11:
			return writeRequest(type, buffer, info);
		case 21:
			return writeNewRequest(cache, type, buffer, info);
		case 32:
			return writeChartHeader(cache, type, buffer, info);
		}

		return 5;
	}

	/**
	 * Writes the sequence byte, then the aid and the node's end and step as ints.
	 */
	private byte writeChartHeader(IMDFCacheEngine cache, short id, ByteBuffer buffer, Criteria info) {
		byte rsn = MdfUtils.nextSequence();
		SeriesNode[] nodes = toChartArray(info);
		SeriesNode node = nodes[0];
		int aid = super.getIdByName(info.getColumns()[0]);

		super.writeByte(buffer, rsn);
		buffer.putInt(aid);
		buffer.putInt(node.end);
		buffer.putInt(node.step);

		return 1;
	}

	@Override
	public byte handleFull(IMDFClient client, IMDFCacheEngine cache, short msgId, ByteBuffer header, ByteBuffer buffer, Criteria info) {
		// msgId 0x21 is 33, the only code whose record count is an int.
		switch (msgId) {
		case 2:
			return handleMultiUpdate(cache, msgId, buffer);

		case 4:
		case 27:
			return updateWorkingSetValue(cache, msgId, buffer);

		case 5:
			return updateWorkingSet(cache, msgId, buffer);

		case 22:
			return handleTransactionSnapshot(cache, msgId, buffer);

		case 28:
			return updateWorkingSet(cache, msgId, buffer);
		case 26:
			return applyTradeUpdate(client, cache, msgId, buffer);

		case 0x21: {
			return handleBatchChart(cache, msgId, buffer);
		}

		default:
			return 5;
		}
	}

	/**
	 * For each of 0x4131, 0x4144 and 0x4354 that has a registration under the reply's sequence
	 * byte, it releases the registration and skips the header and two length-prefixed blocks. It
	 * then reads the bid and ask arrays, skips a payload and applies the trade records.
	 */
	private byte handleTransactionSnapshot(IMDFCacheEngine cache, short msgId, ByteBuffer buffer) {
		byte offset = readByte(buffer);
		int aid = buffer.getInt();

		SeriesNode parent = null;
		ChartInfoObserver chart = null;
		byte rtn = 3;

		for (short id : new short[] { 0x4131, 0x4144, 0x4354 }) {
			chart = null;

			if (!super.checkFlag(id, offset, aid)) {
				continue;
			}

			parent = (SeriesNode) getFirstValue(id, offset, aid);
			if (parent == null) {
				logEvent("ERROR", "TODO:");
			}

			super.releaseValue(id, offset, aid);

			chart = (ChartInfoObserver) cache.get(parent.kind, aid, null);
			if (chart == null) {
				logEvent("ERROR", "TODO:");
			}

			skipHeader(msgId, buffer);
			skipDataBlock(msgId, buffer);
			skipDataBlockWide(msgId, buffer);
			byte length = buffer.get();

			final CharSequence symbol = MdfUtils.toCode(aid);
			final SymbolClassifier ref = SymbolClassifierFactory.getInstance();
			final boolean mainland;
			if (ref != null) {
				final Market stock = ref.resolveMarket(symbol, Market.HK);
				mainland = stock == Market.SH || stock == Market.SZ;
			} else {
				mainland = false;
			}

			readValues(msgId, buffer, chart, length, mainland);
			readPriceArray(msgId, buffer, chart, length, mainland);
			skipPayload(msgId, buffer);

			// The registered code is passed instead of msgId. None of these codes is 33, so the
			// record count is read as a short.
			applyChartData(id, buffer, aid, chart);

			// Each matched entry ends with one int.
			int time2 = buffer.getInt();

			rtn = 1;
		}

		return rtn;
	}

	/**
	 * Mirrors readPriceArray but sets the bid price, reading count 12-byte pairs after the leading
	 * float.
	 */
	private byte readValues(short msgId, ByteBuffer buffer, ChartInfoObserver chart, byte count, boolean mainland) {
		int k = 0;
		float amount = buffer.getFloat();
		float[] float1 = null;
		int[] int1 = null;
		long[] long2 = null;

		chart.setBidPrice(amount);

		int1 = new int[count];
		long2 = new long[count];
		if (mainland) {
			float1 = new float[count];
		} else {
			float1 = new float[count];
		}

		for (k = 0; k < count; k++) {
			if (mainland) {
				float1[k] = buffer.getFloat();
			} else {
				int1[k] = (int) buffer.getFloat();
			}

			long2[k] = buffer.getLong();
		}

		return 1;
	}

	@Override
	public boolean isOptional(short type) {
		return false;
	}

	@Override
	public short mapCode(short type) {
		// Every type maps to 0x03e5.
		return 0x03e5;
	}
}
