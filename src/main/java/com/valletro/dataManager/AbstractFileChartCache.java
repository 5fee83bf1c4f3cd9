/*
 * Persists chart series entries to files and rebuilds them on load by filling in the
 * FileBackedCache hooks. createValue builds an empty series and readFrom decodes one from a
 * channel. Both set the trading profile for the key, key the view as name-key or name-key-stype,
 * wrap the info and clear its dirty flag. readFrom also returns null for entries isStale rejects
 * and passes the rest through the trim policy, which may cut old records and mark the series dirty
 * again. canPersist accepts only dirty series in an enabled cache, and findIndex and countOf
 * forward to the entry's retain and release.
 */
package com.valletro.dataManager;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Calendar;

import app.chart3.TimedChartInfo;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetContainer;
import com.valletro.util.DateUtils;
import com.valletro.util.ExceptionThrower;
import com.valletro.util.Logger2;
import com.valletro.util.ParseUtils;
import app.dataview.AbstractSeries;
import app.market.ChartInfoModel;
import app.settings.Criteria;
import trading.TradingProfile;

/**
 * An abstract file-backed chart cache that manages time series content using
 * {@link AbstractSeries} and {@link FileBackedCache}.
 *
 * <p>
 * This class handles lifecycle, reference counting, and persistence of chart
 * info using file storage. It is intended as a base for chart-specific
 * implementations.
 * </p>
 * 
 * @param <I> the chart info type
 * @param <T> the value wrapper type
 */
abstract class AbstractFileChartCache<I extends TimedChartInfo, T extends ChartInfoModel<I>, M extends Criteria>
		extends FileBackedCache<T, M> {

	/**
	 * When false, canPersist rejects every entry, so no series is approved for writing.
	 */
	private boolean enabled = true;
	/**
	 * Applied to each entry readFrom returns; null skips trimming.
	 */
	private CacheTrimPolicy<I, T> trimPolicy;
	/**
	 * Compact threshold for views built by createValue; views loaded by readFrom use 2 instead.
	 */
	private int retention = 5;

	/**
	 * Uses the shared default policy, cast unchecked to this cache's type parameters, and no path
	 * resolver.
	 */
	public AbstractFileChartCache(final String name, final String path, final String extension) {
		super(name, new File(path), extension, null);
		this.trimPolicy = (CacheTrimPolicy<I, T>) CacheTrimPolicy.getDefault();
	}

	/**
	 * A null trimPolicy turns trimming off in readFrom.
	 */
	public AbstractFileChartCache(String name, File parent, String extension, FileBackedCache.PathResolver pml,
			CacheTrimPolicy<I, T> trimPolicy) {
		super(name, parent, extension, pml);
		CacheTrimPolicy.getDefault();
		this.trimPolicy = trimPolicy;
	}

	/**
	 * Constructs a new chart info instance.
	 *
	 * @param name key name
	 * @param tag  key token
	 * @return new timed info
	 */
	public abstract TimedChartInfo newInfo(String name, Object tag);

	/**
	 * Wraps a raw info instance into the generic cache value.
	 *
	 * @param info input info
	 * @return cache entry
	 */
	public abstract T wrap(TimedChartInfo info);

	/**
	 * Checks whether the given entry is considered stale.
	 *
	 * @param key   key
	 * @param value entry
	 * @return true if stale
	 */
	protected abstract boolean isStale(int key, T value);

	/**
	 * Each check vetoes the write: a disabled cache, a missing series, a clean series, or a
	 * negative end time.
	 */
	@Override
	public boolean canPersist(int key, T value) {
		if (!this.enabled) {
			return false;
		}
		AbstractSeries info = value.getInfo();
		if (info == null) {
			return false;
		}
		if (!info.isDirty()) {
			return false;
		}
		if (value.getInfo().getEndTime() < 0) {
			return false;
		}
		return value.getInfo().getRecordCount() != 0 || info.isDirty();
	}

	/**
	 * initialize(0) starts an empty series; for key 1234 in a cache named CHART with stype D, the
	 * view key becomes CHART-1234-D, and an empty stype gives CHART-1234.
	 */
	@Override
	public T createValue(int key, Object tag, String stype) {
		TimedChartInfo info = this.newInfo(String.valueOf(key), tag);
		info.initialize(0);
		info.setDataSource(MdfUtils.periodOfWith(key, tag));
		String k = new StringBuilder().append(getName()).append("-").append(key).append(ParseUtils.isEmptyString(stype) ? "" : "-" + stype).toString();
		DataSetContainer dsc = info.getView();
		dsc.setKey(k);
		dsc.setCompactThreshold(this.getRetention());
		T value = this.wrap(info);
		// Cleared after wrap so a new, still empty entry is not approved by canPersist until
		// something modifies it.
		value.getInfo().setDirty(false);
		value.setTag(tag);
		return value;
	}

	public int getRetention() {
		return this.retention;
	}

	@Override
	public int findIndex(int key, Object tag, T value) {
		return value.retain();
	}

	/**
	 * A stale entry is logged as an EXPIRED session event and null is returned, so the caller gets
	 * no value for that key.
	 */
	@Override
	public T readFrom(int key, Object tag, ReadableByteChannel source, String stype) throws IOException {
		TimedChartInfo info = this.newInfo(String.valueOf(key), tag);
		info.readChannel(source);
		info.setDataSource(MdfUtils.periodOfWith(key, tag));
		String k = new StringBuilder().append(getName()).append("-").append(key).append(ParseUtils.isEmptyString(stype) ? "" : "-" + stype).toString();
		DataSetContainer dsc = info.getView();
		dsc.setKey(k);
		dsc.setCompactThreshold(2);
		T value = this.wrap(info);
		value.getInfo().setDirty(false);
		value.setTag(tag);
		// Only loaded entries get a market-suffixed code label here; createValue leaves the label
		// unset.
		value.setLabel(MdfUtils.toCode(key));
		if (isStale(key, value)) {
			super.logSession("EXPIRED", key);
			return null;
		}
		// Trimming runs after the staleness check, so expired entries are never trimmed; a cut
		// sets the dirty flag, which makes the entry pass canPersist again.
		if (this.trimPolicy != null) {
			this.trimPolicy.trim(key, tag, value);
		}
		return value;
	}

	@Override
	public void writeTo(int key, WritableByteChannel output, T value) throws IOException {
		if (value.getInfo() != null) {
			value.getInfo().writeTo(output);
		}
	}

	@Override
	public int countOf(int key, Object tag, T value) {
		return value.release();
	}

	@Override
	public boolean isUpToDate(int key, Object tag, T value) {
		return value.isActive2();
	}

	/**
	 * An entry is kept while it has dependents; null is never kept.
	 */
	@Override
	public boolean shouldKeep(int key, Object tag, T value) {
		return value != null && value.getDependentCount() > 0;
	}

	@Override
	public boolean isReleased(int key, T value) {
		return value.isReleased();
	}

	/**
	 * Empties the series in place and always reports success, so the same wrapper is reused.
	 */
	@Override
	public boolean replace(int key, Object tag, T value) {
		value.getInfo().clear();
		return true;
	}

	@Override
	public void clearItem(int key, T value) {
		value.clearResource();
	}

	/**
	 * Policy for trimming chart cache entries based on data volume and
	 * time intervals.
	 * 
	 * <p>
	 * This class defines rules for retaining a number of records in a
	 * cache for intraday or daily series, and provides methods to drop or
	 * vacuum outdated data accordingly.
	 * </p>
	 * 
	 * @param <I> underlying chart info type
	 * @param <T> cache entry type
	 */
	static class CacheTrimPolicy<I extends TimedChartInfo, T extends ChartInfoModel<I>> {

		private static Logger2 log = Logger2.create(CacheTrimPolicy.class.getSimpleName());

		private static final CacheTrimPolicy<?, ?> DEFAULT = new CacheTrimPolicy<TimedChartInfo, ChartInfoModel<TimedChartInfo>>();

		/**
		 * 5 selects intraday handling, with a step taken from trading minutes and plain index
		 * cuts; any other value cuts daily series at month boundaries.
		 */
		private final int mode;
		/**
		 * -1 disables trimming, because computeLimit then returns Integer.MAX_VALUE and no series
		 * can exceed that.
		 */
		private final int count;
		private final int step;
		private final int span;
		private final int offset;
		private final int period;
		private final int extra;

		/** Default policy settings */
		private CacheTrimPolicy() {
			// Mode 5 with count -1, so the shared default policy never cuts anything.
			this(5, -1, -1, 12, -1, -1, -1);
		}

		/** Shared default instance */
		static CacheTrimPolicy<?, ?> getDefault() {
			return DEFAULT;
		}

		CacheTrimPolicy(int mode, int count, int step, int span, int offset, int period, int extra) {
			this.mode = mode;
			this.count = count;
			this.step = step;
			this.span = span;
			this.offset = offset;
			this.period = period;
			this.extra = extra;
		}

		/**
		 * The limit becomes the cut position for dropBefore, and the limit plus one more step
		 * becomes the record count that must be exceeded first; with count 3, step 60 and no
		 * extra, the cut is at 180 and needs more than 240 records.
		 */
		T trim(int key, Object tag, T value) {
			final TradingProfile p = value.getInfo().getDataSource();
			int limit = this.computeLimit(key, p);
			int offset = limit == Integer.MAX_VALUE ? limit : limit + this.computeStep(key, p);

			return dropBefore(key, tag, value, offset, limit);
		}

		/**
		 * When extra is set, ceil(offset/period)*extra records are added, rounded up to a whole
		 * step: step 60, offset 30, period 15 and extra 10 give 20, which rounds up to 60, so the
		 * limit is count*60 + 60.
		 */
		int computeLimit(int key, TradingProfile p) {
			if (this.count == -1) {
				return Integer.MAX_VALUE;
			}
			final int span = this.computeStep(key, p);
			final int extra = this.extra != -1 ? (int) Math.ceil((double) this.offset / this.period) * this.extra : 0;
			return this.count * span + (int) (Math.ceil((double) extra / span) * span);
		}

		/**
		 * In intraday mode the step is the profile's trading minutes divided by period, so 330
		 * minutes with period 30 gives 11.
		 */
		int computeStep(int key, TradingProfile p) {
			return this.mode != 5 ? 23 : p.getTotalMinutes() / period;
		}

		/**
		 * step is the record count that must be exceeded and count is the cut position; positive
		 * counts run from the start and are capped at the last index, and negative counts run from
		 * the end, so 100 records with count -10 cut at index 89; zero returns the value
		 * untouched.
		 */
		T dropBefore(int key, Object tag, T value, int step, int count) {
			if (count == 0) {
				return value;
			}
			final TimedChartInfo info = value.getInfo();
			final int limit = info.getRecordCount();
			if (limit > step) {
				final int max = (limit - 1);
				int offset = count > 0 ? Math.min(count, max) : Math.max(0, max + count);
				int date = info.getValueAt(offset);
				if (this.mode == 5) { // intraday
					if (count > 0) {
						// A positive cut moves the start index, and a negative one moves the limit
						// to just past the cut record.
						info.setOffsetIndex(offset);
					} else {
						info.setLimitIndex(offset + 1);
					}
					info.setDirty(true);
				} else { // daily, cut at month boundaries
					// Daily cuts snap to the month end (positive count) or the month start
					// (negative count) of the date at the cut, looked up in a duplicate of the
					// timestamp series.
					Calendar c = DateUtils.parseDate(date);
					DataSet<?> dateSet = info.getTimestampSeries().duplicate();
					dateSet.setOffsetAndLimit(0, -992365412);
					int st, et;
					if (count > 0) {
						c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
						offset = dateSet.ceilingIndex(DateUtils.toDateInt(c));
						int boundary = info.getValueAt(offset);
						info.setOffsetIndex(offset);
						st = DateUtils.truncateToDay(boundary);
						et = info.getEndTime();
					} else {
						c.set(Calendar.DATE, c.getActualMinimum(Calendar.DATE));
						offset = dateSet.floorIndex(DateUtils.toDateInt(c));
						int boundary = info.getValueAt(offset);
						// Except at index 0, the limit moves one past the boundary record,
						// matching the intraday branch's offset + 1.
						if (offset != 0) {
							offset++;
						}
						info.setLimitIndex(offset);
						st = info.getStartTime();
						et = DateUtils.truncateToDay(boundary);
					}
					// If nothing is left the series is cleared; otherwise its ranges are reset and
					// both its actual and guaranteed bounds are set to the new start and end.
					if (info.getRecordCount() == 0) {
						info.clear();
					} else {
						info.resetRanges();
						info.setStartTime(st);
						info.setEndTime(et);
						info.setGuaranteedStartTime(st);
						info.setGuaranteedEndTime(et);
					}
				}
				info.setDirty(true);
				log.logInfo("CDROP", "DROP cache: " + value + " offset/date:["+offset+","+date+"]");
			}
			return value;
		}

		/**
		 * Converts a date into a cut position for dropBefore with step 0, so any non-empty series
		 * qualifies; with dir -1, 50 records and a floor index of 40, the offset is 9, giving
		 * count -9 and a cut at 49 - 9 = 40, the floor index itself. Intraday mode throws
		 * unsupported.
		 */
		T vacuum(int key, Object tag, T value, int amount, Calendar date, int dir) {
			final TimedChartInfo info = value.getInfo();
			final int count = info.getRecordCount();
			if (this.mode == 5) {
				DateUtils.toCompactDateTime(date);
				ExceptionThrower.throwUnsupported("Does not supported vaccum intraday cache");
			} else {
				final int dsc = DateUtils.toDateInt(date);
				DataSet<?> dateSet = info.getTimestampSeries().duplicate();
				dateSet.setOffsetAndLimit(0, -992365412);
				int offset = dir == -1 ? (count - 1) - dateSet.floorIndex(dsc) : dateSet.ceilingIndex(dsc);
				return this.dropBefore(key, tag, value, 0, dir * offset);
			}
			return value;
		}

	}

}
