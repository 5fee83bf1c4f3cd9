/*
 * Turns chart requests into per-security sub-requests and forwards them to the wrapped client
 * through super.collectValues. collectValues picks a fetch or request method from the message ID,
 * the request mode, the scope and whether getValue2 is set. Each of those methods copies the
 * request, walks its codes, and looks up a ChartInfoModel from the cache engine keyed by data
 * source, stock ID and indicator or date. Each usually runs validateRequest, then, under the
 * model's lock, derives a date range and a signed batch size from the cached info and the range
 * calculator. It then attaches a ChartHandler.ChartRequest describing that range and, when the
 * request asks for live updates, follows it with a live request.
 */
package com.valletro.dataManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.chart3.TimedChartInfo;
import app.market.ChartInfoModel;
import app.period.PeriodType;
import app.settings.Criteria;
import com.valletro.struc.Market;
import com.valletro.struc.IpoListResponse;
import com.valletro.util.DateUtils;
import request.ChartRequest;
import trading.TradingProfile;

class MDFChartClient extends MDFClientWrapper {

	/**
	 * Supplies the lower and upper bounds and clamped counts whose negations become backward batch
	 * sizes; both constructors end in the three-argument one, which assigns its argument over this
	 * initial instance.
	 */
	private ChartRangeCalculator rangeCalculator = new ChartRangeCalculator();
	/**
	 * Shared source of cached chart models; every lookup here goes through it, and the constructor
	 * refuses to start without it.
	 */
	private final IMDFCacheEngine cacheEngine;

	/**
	 * Creates a new instance of the chart client.
	 * @param cacheEngine cache engine;
	 * @param client client.
	 */
	public MDFChartClient(IMDFCacheEngine cacheEngine, IMDFClient client) {
		// Delegates to the three-argument constructor with a newly built range calculator.
		this(cacheEngine, client, new ChartRangeCalculator());
	}

	/**
	 * Creates a new instance of the chart client.
	 * @param cacheEngine cache engine;
	 * @param client client;
	 * @param rangeCalculator range calculator.
	 */
	public MDFChartClient(IMDFCacheEngine cacheEngine, IMDFClient client, ChartRangeCalculator rangeCalculator) {
		super(client);
		// Only the cache engine is checked here; the client is handed to the superclass
		// constructor.
		if (cacheEngine == null) {
			throw new NullPointerException("Missing 'cacheEngine' in the arguments");
		}
		this.cacheEngine = cacheEngine;
		this.rangeCalculator = rangeCalculator;
	}

	/**
	 * Builds month-granular backward requests, one per valid code. The range starts one month
	 * before either now or the cached data's start month and reaches back fetchBatchSize months.
	 * Rows with unset codes, failed validation or state bit 4 produce no sub-request.
	 */
	private void fetchDaily(short msgID, byte dataSource, ChartRequest chartRequest) {
		IMDFCacheEngine localCacheEngine = cacheEngine;
		// The loop reads codes, attributes and period from this copy, and each sub-request copies
		// its settings from it rather than from the caller's object.
		ChartRequest clonedRequest = (ChartRequest) chartRequest.copy();
		ChartRequest baseChartRequest = null;
		// Yields -1 when the global is absent; the value only feeds validateRequest.
		int customDisplayPeriod = clonedRequest.getIntGlobal("req.chart.period", -1);
		int codeLength = clonedRequest.codeArray.length;
		for (int rowIndex = 0; rowIndex < codeLength; rowIndex++) {
			int stockID = MdfUtils.parseCode(clonedRequest.codeArray[rowIndex]);
			// Unset codes are skipped before any cache lookup, so no model is created or changed
			// for them.
			if (MdfUtils.isUnset(stockID)) {
				continue;
			}
			TradingProfile period = MdfUtils.periodOf(stockID);
			TimeZone zone = period.getZone();
			int indicatorType = clonedRequest.getIntAttributeAt(clonedRequest.codeArray[rowIndex], rowIndex,
					"req.indicator", 0);
			// An indicator of 0 means none, so the cache key and the attached request carry null
			// instead of 0.
			Integer cosmeticIndicatorType = indicatorType != 0 ? Integer.valueOf(indicatorType) : null; 
			ChartInfoModel<TimedChartInfo> chartModel = (ChartInfoModel<TimedChartInfo>) localCacheEngine.get(dataSource,
					stockID, cosmeticIndicatorType);
			TimedChartInfo currInfo = chartModel.getInfo();

			// This must run before validateRequest, because validation sets propagated to true on
			// failure and a later reset would undo that mark.
			resetPropagation(clonedRequest, chartModel);

			boolean error = validateRequest(chartModel, indicatorType, 'D', customDisplayPeriod);

			// The cached info is read and the sub-request built while holding the model's own
			// lock, so the range is derived from a consistent snapshot.
			synchronized (chartModel.getLock()) {
				if (!error) { //valid
					// Default range start: one month before now in the security's zone, with hour
					// and minute set to zero.
					Calendar curr = MdfUtils.nowIn(zone);
					curr.add(Calendar.MONTH, -1);
					curr.set(Calendar.HOUR, 0);
					curr.set(Calendar.MINUTE, 0);
					// With state bit 4 set, nothing is fetched; when the request carries model
					// flag 1, the model is marked propagated again, undoing resetPropagation.
					if (currInfo.hasStateBit4()) { //historical request due to eos
						logWithSid("IGNORE", "No need to fetch HISTORICAL interday data due to EOS", stockID, msgID);
						if ((clonedRequest.hasModelFlag(1) == true)) {
							chartModel.setPropagated(true);
						}
						continue;
					}
					int fetchBatchSize = 0;
					Calendar start = curr;
					// When the cached info has flags, the start month comes from
					// computeStartCalendar, moved back one month; otherwise start stays at curr
					// and the whole lower-bound range is requested.
					if (currInfo.hasNoFlags() == false) {
						try {
							start = computeStartCalendar(currInfo);
							start.add(Calendar.MONTH, -1);
							start.set(Calendar.HOUR, 0);
							start.set(Calendar.MINUTE, 0);
							fetchBatchSize = -rangeCalculator.computeLowerBound(period,
									clonedRequest.getIndicatorType(), clonedRequest.period);
						} catch (Exception ex) {
							// start is still curr here unless computeStartCalendar already
							// returned, so the fallback range starts from a valid calendar.
							ex.printStackTrace();
							// Fallback batch of six months backward.
							fetchBatchSize = -6; 
						}
					} else { //request whole range
						fetchBatchSize = -rangeCalculator.computeLowerBound(period, clonedRequest.getIndicatorType(),
								clonedRequest.period);
					}

					// Example: with fetchBatchSize -6 the end is start shifted by -5 months, so
					// startDT and endDT span six month values counting the start month itself.
					int startDT = DateUtils.toYearMonthInt(start);
					int endDT = DateUtils.toYearMonthInt(MdfUtils.addMonths(start, fetchBatchSize + 1));
					ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();

					chartRequestInfo.setWithRange((byte) 0,
							dataSource, (byte) 1, startDT, endDT, fetchBatchSize,
							0, 0, cosmeticIndicatorType);
					if (indicatorType != 0) {
						chartRequestInfo.setIndType(indicatorType);
					}
					// Each valid row gets its own sub-request holding only that code and its
					// attachment; the code and attachment are set before copyFrom takes the
					// clone's settings.
					baseChartRequest = new ChartRequest();
					baseChartRequest.setCode(clonedRequest.codeArray[rowIndex]);
					baseChartRequest.setAttachment(chartRequestInfo);
					baseChartRequest.copyFrom(clonedRequest);
					super.collectValues(msgID, baseChartRequest);
				}
			} //end of model block
		}
		return;
	}

	/**
	 * The intraday counterpart of fetchDaily. Ranges are counted in trading days of the security's
	 * profile rather than in months, and the period letter passed to validation is '1' for message
	 * 17201 and '5' for every other message ID.
	 */
	private void fetchIntraday(short msgID, byte dataSource, ChartRequest chartRequest) {
		IMDFCacheEngine localCacheEngine = cacheEngine;
		ChartRequest clonedRequest = (ChartRequest) chartRequest.copy();
		ChartRequest cached = null; //subrequest
		int customDisplayPeriod = clonedRequest.getIntGlobal("req.chart.period", -1);
		int n_id = clonedRequest.codeArray.length;
		for (int i = 0; i < n_id; i++) {
			boolean error = false;
			int stockID = MdfUtils.parseCode(clonedRequest.codeArray[i]);
			int indicatorType = clonedRequest.getIntAttributeAt(clonedRequest.codeArray[i], i, "req.indicator", 0);
			
			TradingProfile period = MdfUtils.periodOf(stockID);
			// Default start from the profile; both branches below replace it with a calendar one
			// trading day earlier.
			Calendar start = MdfUtils.getStartCalendar(period);
			Integer cosmeticIndicatorType = indicatorType != 0 ? Integer.valueOf(indicatorType) : null;
			// Unlike fetchDaily, the profile and start calendar are computed before the unset
			// check, so the skip happens only here.
			if (MdfUtils.isUnset(stockID) == false) {
				ChartInfoModel<TimedChartInfo> chartModel = (ChartInfoModel<TimedChartInfo>) localCacheEngine.get(dataSource,
						stockID, cosmeticIndicatorType);
				TimedChartInfo currInfo = chartModel.getInfo();
				resetPropagation(clonedRequest, chartModel);

				// Chooses which of the indicator's period flags validateRequest tests.
				error = validateRequest(chartModel, indicatorType, msgID == 17201
						? '1' : '5', customDisplayPeriod);
				synchronized (chartModel.getLock()) {
					if (!error) {
						if (currInfo.hasStateBit4()) { //historical request due to eos
							logWithSid("IGNORE", "No need to fetch HISTORICAL intraday data due to EOS ", stockID,
								msgID);
							if ((clonedRequest.hasModelFlag(1) == true)) {
								chartModel.setPropagated(true);
							}
							continue;
						}

						int fetchBatchSize = -rangeCalculator.computeLowerBound(period,
							clonedRequest.getIndicatorType(), clonedRequest.period);

						//if data empty or date expired
						int startDateInt;
						int terminatedDateInt;
						int rangeStartDateInt;
						// Without flags, the range ends one trading day before the profile start;
						// with flags, it ends one trading day before the cached start date, and a
						// parse failure falls back to the profile start.
						if (currInfo.hasNoFlags()) {
							start = period.previousTradingDays(start, 1);
						} else {
							try {
								Calendar nativeStart = startDateOf(currInfo);
								nativeStart = period.previousTradingDays(nativeStart, 1);
								start = nativeStart;

							} catch (Exception ex) {
								ex.printStackTrace();
								start = period.previousTradingDays(start, 1);
							}
						}

						startDateInt = DateUtils.toDateInt(start);

						// Negative batch means backward from start: with -5, terminatedDateInt is
						// start plus -4 trading days and rangeStartDateInt is start, five days
						// counting start. A non-negative batch of 5 gives rangeStartDateInt at
						// start plus 4 and terminatedDateInt at start.
						if (fetchBatchSize < 0) {
							terminatedDateInt = DateUtils
									.toDateIntFromDate(period.addTradingDaysAsDate(start, fetchBatchSize + 1));
							rangeStartDateInt = startDateInt;
						} else {
							rangeStartDateInt = DateUtils
									.toDateIntFromDate(period.addTradingDaysAsDate(start, fetchBatchSize - 1));
							terminatedDateInt = startDateInt;
						}
						ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
						// Carries the start, terminated and range-start dates together with the
						// signed batch size, so the receiver can tell the direction.
						chartRequestInfo.setAll((byte) 0,
								dataSource, (byte) 1, startDateInt, terminatedDateInt,
								rangeStartDateInt, fetchBatchSize, 0, 0,
								cosmeticIndicatorType);

						if (indicatorType != 0) {
							chartRequestInfo.setIndType(indicatorType);
						}
						cached = new ChartRequest();
						cached.setCode(clonedRequest.codeArray[i]);
						cached.setAttachment(chartRequestInfo);
						cached.copyFrom(clonedRequest);
						super.collectValues(msgID, cached);
					} //error block
				}
			} //excluded block
		}
		return;
	}

	/**
	 * Returns the earliest known month: the smaller of the recorded start time and the first value
	 * truncated to the minute when records exist, otherwise the start time alone, parsed in the
	 * data source's zone.
	 */
	private Calendar computeStartCalendar(TimedChartInfo currInfo) {
		int startDT;
		if (currInfo.getRecordCount() != 0) {
			int date = DateUtils.truncateToMinute(currInfo.getFirstValue());
			startDT = Math.min(currInfo.getStartTime(), date);
		} else {
			startDT = currInfo.getStartTime();
		}
		return DateUtils.parseYearMonth(startDT, zoneOf(currInfo.getDataSource()));
	}

	/**
	 * Mirror of computeStartCalendar: takes the larger of the recorded end time and the last value
	 * truncated to the minute, so the range continues after the newest cached point.
	 */
	private Calendar computeEndCalendar(TimedChartInfo currInfo) {
		int endDt;
		if (currInfo.getRecordCount() != 0) {
			int date = DateUtils.truncateToMinute(currInfo.getLastValue());
			endDt = Math.max(currInfo.getEndTime(), date);
		} else {
			endDt = currInfo.getEndTime();
		}
		return DateUtils.parseYearMonth(endDt, zoneOf(currInfo.getDataSource()));
	}

	/**
	 * Day-granular parse of the recorded start time, as opposed to the month-granular
	 * computeStartCalendar.
	 */
	private Calendar startDateOf(TimedChartInfo currInfo) {
		return DateUtils.parseDateInZone(currInfo.getStartTime(), zoneOf(currInfo.getDataSource()));
	}

	/**
	 * Day-granular parse of the recorded end time, used to find where a forward range update
	 * resumes.
	 */
	private Calendar endDateOf(TimedChartInfo currInfo) {
		return DateUtils.parseDateInZone(currInfo.getEndTime(), zoneOf(currInfo.getDataSource()));
	}

	/**
	 * Only requests carrying model flag 1 clear the mark; other requests leave the model's
	 * propagated state as it was.
	 */
	private void resetPropagation(ChartRequest request, ChartInfoModel<TimedChartInfo> info) {
		if (request.hasModelFlag(1)) {
			info.setPropagated(false);
		}
	}

	/**
	 * Checks whether the indicator can be served for the given period; on failure the model is
	 * marked as propagated with the matching error name.
	 * @return true if the request is not supported.
	 */
	private boolean validateRequest(ChartInfoModel<TimedChartInfo> chartModel, int indType, char periodName,
		int customDisplayPeriod) {

		// Checks run in a fixed order and the first failure returns true after naming the error on
		// the model. An unknown indicator stops at once, so the flag, period, market, security
		// type and alias lookups below only run for known indicators.
		if (!IndicatorHelper.isKnownIndicator(indType)) {
			chartModel.setPropagated(true);
			chartModel.setName(ChartConstants.ERROR_NOT_SUPPORTED_INDICATOR);
			return true;
		}
		boolean error;
		// Each letter maps to one indicator flag; any other letter counts as unsupported.
		switch (periodName) {
			case '1':
				error = !IndicatorHelper.isFirstFlagSet(indType);
				break;
			case '5':
				error = !IndicatorHelper.isSecondFlagSet(indType);
				break;
			case 'D':
				error = !IndicatorHelper.isThirdFlagSet(indType);
				break;
			default:
				error = true;
		}
		if (error) {
			chartModel.setPropagated(true);
			chartModel.setName(ChartConstants.ERROR_NOT_SUPPORTED_PERIOD);
			return true;
		}
		// Each entry is a pair passed as two bounds; the first pair for which setNameInRange
		// reports true ends validation as a failure, and this path leaves propagation to that
		// call.
		int[][] ranges = IndicatorHelper.getSupportedPeriods(indType);
		PeriodType.checkPeriod(customDisplayPeriod);
		for (int[] duration : ranges) {
			if (chartModel.setNameInRange(ChartConstants.ERROR_NOT_SUPPORTED_PERIOD, duration[0], duration[1], true)) { 
				return true;
			}
		}
		Market market = chartModel.getMarket();

		Market[] markets = IndicatorHelper.getMarkerTypes(indType);

		// The model's market must be one of the listed markets, compared by reference; an empty
		// list always fails.
		error = true;
		for (Market str : markets) {
			if (str == market) {
				error = false;
			}
		}
		if (error) {
			chartModel.setName(ChartConstants.ERROR_NOT_SUPPORTED_MARKET);
			chartModel.setPropagated(true);
			return true;
		}
		IpoListResponse securityType = chartModel.getProductType();
		IpoListResponse[] securityTypes = IndicatorHelper.getSecurityTypes(indType);
		// A model without a product type passes; otherwise its type must appear in the indicator's
		// list.
		error = false;
		if (securityType != null) {
			error = true;
			for (IpoListResponse str : securityTypes) {
				if (str == securityType) {
					error = false;
				}
			}
		}
		if (error) {
			chartModel.setName(ChartConstants.ERROR_NOT_SUPPORTED_SECURITY_TYPE);
			chartModel.setPropagated(true);
			return true;
		}
		// An empty alias list passes every security; otherwise the display name string must equal
		// one alias exactly.
		String[] aliases = IndicatorHelper.getAliases(indType);
		error = false;
		if (aliases.length != 0) {
			String name = chartModel.getDisplayName().toString();
			error = true;
			for (int k = 0; k < aliases.length; k++) {
				if (aliases[k].equals(name)) {
					error = false;
				}
			}
		}
		if (error) {
			chartModel.setName(ChartConstants.ERROR_NOT_SUPPORTED_SECURITY);
			chartModel.setPropagated(true);
			return true;
		}
		return false;
	}

	/**
	 * A null profile falls back to the JVM's default zone instead of failing.
	 */
	private TimeZone zoneOf(TradingProfile profile) {
		return profile != null ? profile.getZone() : TimeZone.getDefault();
	}

	/**
	 * Sends one index request per column whose code parses to something other than -1, choosing
	 * the intraday or daily message ID from the period of the per-column request.
	 */
	private void dispatchPerPeriod(ChartRequest request, short intradayMessageID, short dailyMessageID) {
		String[] stockArr = request.getColumns();
		int nCount = stockArr.length;
		ChartRequest local = null;
		for (int index = 0; index < nCount; ++index) {
			if (MdfUtils.parseCode(stockArr[index]) != -1) {
				// The previous per-column request is passed back in, so withValue may build each
				// column's request from the one before.
				local = (ChartRequest) request.withValue(stockArr[index], index, local);
				super.collectIndexes(PeriodType.isIntraday(local.getPeriod()) ? intradayMessageID : dailyMessageID, local); 
			}
		}
		return;
	}

	/**
	 * Runs requestRangeCore with fixed message IDs and data sources; the caller decides whether
	 * the range part is refreshed, and validation is always on.
	 */
	void requestBase(ChartRequest chartRequest, boolean forceRangeUpdate) {
		requestRangeCore(chartRequest, (short) 17201,
			(byte) 52, (byte) 50,
			(short) 17201, (short) 20529,
			forceRangeUpdate, true);
	}

	/**
	 * Optionally refreshes the base range model with period letter '5', then always hands a
	 * single-code live request for the same row to requestRangeCore. That call passes no range
	 * source, no forced update and no validation.
	 */
	void requestRange(ChartRequest chartRequest, short msgID, byte dataSourceBase, byte dataSourceLive,
		short rangeMsgID, short liveMsgID, short autoMsgID, boolean forceUpdate) {
		IMDFCacheEngine localCacheEngine = cacheEngine;
		ChartRequest localChartRequest = (ChartRequest) chartRequest.copy();
		ChartRequest cached = null;
		int customDisplayPeriod = localChartRequest.getIntGlobal("req.chart.period", -1);
		int n_id = localChartRequest.codeArray.length;
		for (int rowIndex = 0; rowIndex < n_id; ++rowIndex) {
			boolean error = false;
			int stockID = MdfUtils.parseCode(localChartRequest.codeArray[rowIndex]);
			int indicatorType = localChartRequest.getIntAttributeAt(localChartRequest.codeArray[rowIndex], rowIndex,
					"req.indicator", 0);
			TradingProfile period = MdfUtils.periodOf(stockID);
			Calendar currGMT = MdfUtils.getStartCalendar(period);
			Integer nominalIndicatorType = indicatorType != 0 ? Integer.valueOf(indicatorType) : null;
			if (MdfUtils.isUnset(stockID) == false) {
				// The label lets an up-to-date model leave the forced block without forwarding
				// anything while still reaching the live part below.
				rangeUpdate:
				if (forceUpdate == true) {
					ChartInfoModel<TimedChartInfo> chartModel = (ChartInfoModel<TimedChartInfo>) localCacheEngine.get(dataSourceBase,
							stockID, nominalIndicatorType);
					// Unlike the fetch methods, propagation is cleared on every forced refresh,
					// whatever flags the request carries.
					chartModel.setPropagated(false);
					TimedChartInfo currInfo = chartModel.getInfo();
					error = validateRequest(chartModel, indicatorType, '5', customDisplayPeriod);
					synchronized (chartModel.getLock()) {
						if (!error) { //valid
							int startDateInt;
							int terminatedDateInt;
							int rangeStartDateInt;
							Calendar start;
							int fetchBatchSize;
							// No cached flags means a full backward fetch of the upper bound,
							// ending one trading day before the start calendar. Otherwise the
							// update continues forward from the trading day after the cached end.
							if (currInfo.hasNoFlags()) {
								start = currGMT;
								fetchBatchSize = -rangeCalculator.computeUpperBound(period,
										localChartRequest.getIndicatorType(), localChartRequest.period);
								start = period.previousTradingDays(start, 1);
							} else {
								try {
									Calendar nativeEnd = endDateOf(currInfo);
									// Example: if this counts 3 trading days, start becomes the
									// trading day after the cached end and rangeStartDateInt is
									// start plus 2. A count of 0 or less means nothing is missing,
									// so the model is marked propagated.
									int diffBatch = period.countTradingDays(nativeEnd, currGMT, false);
									if (diffBatch <= 0) {
										chartModel.setPropagated(true);
										break rangeUpdate;
									} //end of diffBatch ~ -1 block
									fetchBatchSize = diffBatch;
									start = nativeEnd;
									start = period.nextTradingDays(start, 1);
								} catch (Exception ex) {
									fetchBatchSize = -rangeCalculator.computeUpperBound(period,
											localChartRequest.getIndicatorType(), localChartRequest.period);
									start = null;
								}
							}
							startDateInt = DateUtils.toDateInt(start);
							if (fetchBatchSize < 0) {
								terminatedDateInt = DateUtils
										.toDateInt(period.addTradingDays(start, fetchBatchSize + 1));
								rangeStartDateInt = startDateInt;
							} else {
								rangeStartDateInt = DateUtils.toDateInt(period.addTradingDays(start, fetchBatchSize - 1));
								terminatedDateInt = startDateInt;
							}
							ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
							chartRequestInfo.setAll((byte) 1,
									dataSourceBase, (byte) 1, startDateInt, terminatedDateInt,
									rangeStartDateInt, fetchBatchSize, 0, 0,
									nominalIndicatorType);
							if (indicatorType != 0) {
								chartRequestInfo.setIndType(indicatorType);
							}
							cached = new ChartRequest();
							cached.setCode(localChartRequest.codeArray[rowIndex]);
							cached.setAttachment(chartRequestInfo);
							cached.setDataReload(localChartRequest.isDataReload());
							cached.copyFrom(localChartRequest);
							super.collectValues(rangeMsgID, cached);
						} //valid block
					}
				} //end of force update block
				// The live request carries only this row's code, so the indicator attribute is
				// stored at index 0 and the key replaced with that code.
				cached = new ChartRequest();
				cached.setCode(localChartRequest.codeArray[rowIndex]);
				cached.setValue(currGMT.getTime());
				cached.setDataReload(localChartRequest.isDataReload());
				cached.copySettings(localChartRequest);
				cached.replaceKey(null, localChartRequest.codeArray[rowIndex]);
				cached.putAttributeAt(localChartRequest.codeArray[rowIndex], 0, "req.indicator", indicatorType);
				cached.copyFrom(localChartRequest);
				// A range source of -1 with forceRangeUpdate false keeps requestRangeCore from
				// touching any range model, and validate false skips its checks.
				requestRangeCore(cached, liveMsgID, (byte) -1, dataSourceLive,
					liveMsgID, autoMsgID,
					false, false);
			} //end of excluded block
		}
		return;
	}

	/**
	 * For each code, requests the missing months of the base model, then the current month of the
	 * live model, then optionally a live request. Both models are validated with period letter
	 * 'D'.
	 */
	void requestLive(ChartRequest chartRequest, short msgID, byte dataSourceBase, byte dataSourceLive,
		short dailyLiveMsgID, short intraLiveMsgID) {
		IMDFCacheEngine localCacheEngine = cacheEngine;
		ChartRequest clonedChartRequest = (ChartRequest) chartRequest.copy();
		ChartRequest cached = null;

		int customDisplayPeriod = clonedChartRequest.getIntGlobal("req.chart.period", -1);
		boolean liveRequest = clonedChartRequest.isLiveUpdate();
		boolean liveDataCurrent = false;
		boolean providerMissingTail = false;
		boolean error;
		
		int n_id = clonedChartRequest.codeArray.length;
		for (int currentIndex = 0; currentIndex < n_id; currentIndex++) {
			int stockID = MdfUtils.parseCode(clonedChartRequest.codeArray[currentIndex]);
			int indicatorType = clonedChartRequest.getIntAttributeAt(clonedChartRequest.codeArray[currentIndex], currentIndex,
					"req.indicator", 0);
			Calendar curr, end;
			int fetchBatchSize;
			int startDateInt, terminatedDateInt;
			TradingProfile period = MdfUtils.periodOf(stockID);
			TimeZone zone = period.getZone();
			Integer nominalIndictorType = indicatorType != 0 ? Integer.valueOf(indicatorType) : null;
			
			if (MdfUtils.isUnset(stockID) == true) {
				continue;
			}
			ChartInfoModel<TimedChartInfo> baseModel = (ChartInfoModel<TimedChartInfo>) localCacheEngine.get(dataSourceBase, stockID,
					nominalIndictorType);
			// Both models start each row unpropagated; later steps set the mark only when they
			// decide no fetch is needed.
			baseModel.setPropagated(false);
			TimedChartInfo baseInfo = baseModel.getInfo();

			ChartInfoModel<TimedChartInfo> liveModel = (ChartInfoModel<TimedChartInfo>) localCacheEngine.get(dataSourceLive, stockID,
					nominalIndictorType);
			liveModel.setPropagated(false);
			TimedChartInfo liveInfo = liveModel.getInfo();
			int lastDT = 0;
			// Reset per row so an earlier row's current live data does not mark this row's live
			// request as done.
			liveDataCurrent = false;

			error = validateRequest(baseModel, indicatorType, 'D', customDisplayPeriod);
			baseUpdate:
			synchronized (baseModel.getLock()) {
				if (!error) { //valid
					curr = MdfUtils.nowIn(zone);
					curr.add(Calendar.MONTH, -1);
					// Without cached flags, the whole upper-bound range is fetched backward from
					// one month ago.
					if (baseInfo.hasNoFlags()) {
						fetchBatchSize = -rangeCalculator.computeUpperBound(period,
								clonedChartRequest.getIndicatorType(), 
								clonedChartRequest.period);
						end = curr;
					} else {
						try {
							end = computeEndCalendar(baseInfo);
							Calendar toDT = MdfUtils.nowIn(zone);
							end.add(Calendar.MONTH, 1);
							toDT.add(Calendar.MONTH, -1);

							// months from the month after the last cached entry up to last month
							int fromDTYear = end.get(Calendar.YEAR);
							int toDTYear = toDT.get(Calendar.YEAR);
							int fromDTMonth = end.get(Calendar.MONTH) + 1;
							int toDTMonth = toDT.get(Calendar.MONTH) + 1;
							fetchBatchSize = (toDTMonth - fromDTMonth) + ((toDTYear - fromDTYear) * 12);
							// A negative count means the cache already reaches last month, so the
							// base model is marked propagated and the labeled break skips the
							// request.
							if (fetchBatchSize < 0) {
								baseModel.setPropagated(true);
								break baseUpdate;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							end = curr;
							// If the cached end cannot be parsed, the range falls back to one
							// month ago with a clamped backward count.
							fetchBatchSize = -rangeCalculator.clampCount(period, clonedChartRequest.getIndicatorType(), 
									6, 48, 22.0F);
						}
					}
					// Both branches start at end; a negative batch counts backward with +1 and a
					// non-negative one counts forward with -1, as in the trading-day paths.
					if (fetchBatchSize < 0) {

						startDateInt = DateUtils.toYearMonthInt(end);
						terminatedDateInt = DateUtils.toYearMonthInt(MdfUtils.addMonths(end, fetchBatchSize + 1));
					} else { //fetchbatchsize >= 0
						startDateInt = DateUtils.toYearMonthInt(end);
						terminatedDateInt = DateUtils.toYearMonthInt(MdfUtils.addMonths(end, fetchBatchSize - 1));
					}
					ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
					chartRequestInfo.setWithRange((byte) 1, dataSourceBase,
							(byte) 1,
							startDateInt, terminatedDateInt, fetchBatchSize, 0, 0,
							nominalIndictorType);
					if (indicatorType != 0) {
						chartRequestInfo.setIndType(indicatorType);
					}
					cached = new ChartRequest();
					cached.setCode(clonedChartRequest.codeArray[currentIndex]);
					cached.setAttachment(chartRequestInfo);
					cached.setDataReload(clonedChartRequest.isDataReload());
					cached.copyFrom(clonedChartRequest);
					super.collectValues(msgID, cached);
				} //end of valid block
			}
			error = validateRequest(liveModel, indicatorType, 'D', customDisplayPeriod);
			synchronized (liveModel.getLock()) {
				if (!error) {
					// Live data is only kept when today's date in the security's zone equals the
					// profile's start date; on any other day the live info is cleared and
					// refetched.
					int curr0 = MdfUtils.dateIntNow(zone);
					int startGMT0 = MdfUtils.getStartDateInt(period);
					int tempDate = DateUtils.toDateInt(MdfUtils.getStartCalendar(period));
					int d = DateUtils.toYearMonthInt(MdfUtils.nowIn(zone));
					if (curr0 == startGMT0) { //realTime
						try {
							// If the live model has data whose last value falls after the start
							// date, the model is marked propagated and the request below carries
							// STATUS_DONE instead of STATUS_WAITING.
							if (!(liveInfo.hasNoFlags() || liveInfo.isEmpty())) {
								lastDT = DateUtils.toDateInt(DateUtils.parseDate(liveInfo.getLastValue()));
								if (lastDT > tempDate) {
									liveModel.setPropagated(true);
									liveDataCurrent = true;
									log("IGNORE", "No need to fetch LIVE DAILY");
								}
							}
							// Set on every successful pass of the real-time branch, whether or not
							// the data was current, and consumed by the live request below.
							providerMissingTail = true;
						} catch (Exception ex) {
							ex.printStackTrace();
							lastDT = 0;
						}
					} else {
						liveInfo.clear();
					}
					ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
					// Asks for the current month only, with lastDT as the point to resume from;
					// lastDT is 0 when there was nothing to resume or parsing failed.
					chartRequestInfo.setWithRange((byte) 1, dataSourceLive,
						(byte) 0,
						d, d, 1, lastDT, 0, nominalIndictorType);
					if (indicatorType != 0) {
						chartRequestInfo.setIndType(indicatorType);
					}
					chartRequestInfo
							.setStatus(liveDataCurrent ? ChartHandler.ChartRequest.STATUS_DONE : ChartHandler.ChartRequest.STATUS_WAITING);
					cached = new ChartRequest();
					cached.setCode(clonedChartRequest.codeArray[currentIndex]);
					cached.setAttachment(chartRequestInfo);
					cached.setDataReload(clonedChartRequest.isDataReload());
					cached.copyFrom(clonedChartRequest);
					super.collectValues(msgID, cached);
				}
			}
			// A live request goes out only when the request wants live updates, the live model
			// passed validation and the real-time branch ran; the flag is then cleared for the
			// next row.
			if (liveRequest == true && !error && providerMissingTail == true) {
				ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
				chartRequestInfo.setBasic((byte) 1, dataSourceLive, (byte) 2, 
					1, 
					1, 0, 0, nominalIndictorType);
				if (indicatorType != 0) {
					chartRequestInfo.setIndType(indicatorType);
				}
				cached = new ChartRequest();
				cached.setCode(clonedChartRequest.codeArray[currentIndex]);
				cached.setAttachment(chartRequestInfo);
				super.collectValues(intraLiveMsgID, cached);
				providerMissingTail = false;
			}
		}
		return;
	}

	@Override
	public int[] collectIndexes(short msgID, Criteria criteria) {
		ChartRequest clonedCriteria = (ChartRequest) criteria.copy();
		if (IndicatorHelper.isSecondaryTypeCode(msgID)) {
			dispatchPerPeriod(clonedCriteria, (short) 29745,
					(short) 29764);
		} else if (IndicatorHelper.isPrimaryTypeCode(msgID)) {
			dispatchPerPeriod(clonedCriteria, (short) 20529,
					(short) 20548);
		}
		return null;
	}

	/**
	 * The history message and data source constants with forced range refresh.
	 */
	void requestHistoryRange(ChartRequest request) {
		requestRange(request, (short) 21557, (byte) 58, (byte) 56, (short) 21557, (short) 21553, (short) 29745, true);
	}

	void requestHistoryLive(ChartRequest request) {
		requestLive(request, (short) 21572, (byte) 60, (byte) 59, (short) 21572, (short) 29764);
	}

	/**
	 * Same arguments as requestDailyRange except forceUpdate is false, so only the live part is
	 * requested.
	 */
	void requestDailyLiveOnly(ChartRequest request) {
		requestRange(request, (short) 17205, (byte) 53, (byte) 50, (short) 17205, (short) 17201, (short) 20529, false);
	}

	void requestDailyRange(ChartRequest request) {
		requestRange(request, (short) 17205, (byte) 53, (byte) 50, (short) 17205, (short) 17201, (short) 20529, true);
	}

	void requestSeriesLive(ChartRequest request) {
		requestLive(request, (short) 17220, (byte) 55, (byte) 54, (short) 17220, (short) 20548);
	}

	@Override
	public int[] collectValues(short msgType, Criteria criteria) {
		ChartRequest chartRequest = (ChartRequest) criteria;
		switch (msgType) {

			case 17201:
				// A non-null getValue2 selects the time-series path ahead of the mode check.
				if (chartRequest.getValue2() != null) {
					requestDefaultSeries(chartRequest);
				} else if (chartRequest.getMode() == ChartRequest.MODE_ON) {
					fetchIntraday(msgType, (byte) 52, chartRequest);
				} else {
					requestDefault(chartRequest);
				}
				break;
			case 17205:
				// A live scope takes precedence over the mode, skipping both the intraday fetch
				// and the range refresh.
				if (chartRequest.getScope() == Criteria.DataScope.LIVE) {
					requestDailyLiveOnly(chartRequest);
				} else if (chartRequest.getMode() == ChartRequest.MODE_ON) {
					fetchIntraday(msgType, (byte) 53, chartRequest);
				} else {
					requestDailyRange(chartRequest);
				}
				break;
			case 17220:
				if (chartRequest.getMode() == ChartRequest.MODE_ON) {
					fetchDaily(msgType, (byte) 55, chartRequest);
				} else {
					requestSeriesLive(chartRequest);
				}
				break;
			case 21553:
				if (chartRequest.getValue2() != null) {
					requestHistoryDefault(chartRequest);
				} else if (chartRequest.getMode() == ChartRequest.MODE_ON) {
					fetchIntraday(msgType, (byte) 68, chartRequest);
				} else {
					requestDefaultHistory(chartRequest, true);
				}
				break;
			case 21557:
				if (chartRequest.getMode() == ChartRequest.MODE_ON) {
					fetchIntraday(msgType, (byte) 58, chartRequest);
				} else {
					requestHistoryRange(chartRequest);
				}
				break;
			case 21572:
				if (chartRequest.getMode() == ChartRequest.MODE_ON) { 
					fetchDaily(msgType, (byte) 60, chartRequest);
				} else {
					requestHistoryLive(chartRequest);
				}
				break;
			default:
				log("ERROR", "Unknown message ID:" + msgType);
				return null;

		}
		IndicatorHelper.clearProgressCallback(chartRequest);
		return null;
	}

	/**
	 * Tags every line with the fixed source name before passing it to the debug logger.
	 */
	void log(String prefix, String message) {
		MdfUtils.logDebug("ChartClient", prefix, message);
	}

	void logWithSid(String prefix, String msg, int stockId, short msgId) { 
		MdfUtils.logDebug("ChartClient", prefix, msg + "sid : " + stockId + " MSGID: " + (int) msgId);
	}

	/**
	 * Sends one request per code and per date taken from getValue2, defaulting to the base date
	 * alone. Dates other than the start day go to the driver source with operation 1 and a
	 * date-keyed model. The start day and the base date use the master source with operation 0,
	 * and may be followed by a live request.
	 */
	void requestTimeSeries(ChartRequest chartRequest, short msgType, byte driverDataSource,
		byte masterDataSource, short requestMsgID, short liveMsgID) {
		Date[] dateArr = IndicatorHelper.toDates(chartRequest.getValue2());
		if (dateArr == null || dateArr.length == 0) {
			dateArr = new Date[]{ChartRequest.BASE_DATE};
		}
		int dateCount = dateArr.length;
		int codeCount = chartRequest.codeArray.length;
		ChartRequest baseRequest;
		ChartRequest cachedChartRequest = (ChartRequest) chartRequest.copy();
		boolean liveFlag = cachedChartRequest.isLiveUpdate();
		boolean liveRequest = false;
		for (int i = 0; i < codeCount; i++) {
			int stockID = MdfUtils.parseCode(cachedChartRequest.codeArray[i]);
			TradingProfile tradingProfile = MdfUtils.periodOf(stockID);
			Calendar start = MdfUtils.getStartCalendar(tradingProfile);
			boolean specialCase = IndicatorHelper.isSpecialType(stockID);
			if (MdfUtils.isUnset(stockID) == true) {
				continue;
			}
			for (int j = 0; j < dateCount; j++) {
				Date date = dateArr[j];
				// Identity comparison, so only the BASE_DATE instance itself counts as the base
				// date.
				boolean isBase = date == ChartRequest.BASE_DATE;
				Date modelDate;
				int operation;
				byte activeDataSource;
				if (!isBase && DateUtils.isSameDay(date, start) == false) {
					modelDate = date;
					operation = 1;
					activeDataSource = driverDataSource;
				} else {
					modelDate = null;
					// Except for special types, the base date is replaced by the start day and
					// then handled as a concrete date.
					if (isBase && !specialCase) {
						// the base date stands for the current trading day
						date = start.getTime();
						isBase = false;
					}
					activeDataSource = masterDataSource;
					operation = 0;
				}
				ChartInfoModel<TimedChartInfo> chartModel = (ChartInfoModel<TimedChartInfo>) cacheEngine.get(activeDataSource,
						stockID, modelDate);
				TimedChartInfo currInfo = chartModel.getInfo();
				chartModel.setPropagated(false);
				// With flag bit 2 set the model is marked propagated and no range request is
				// built.
				if (currInfo.hasFlagBit2() == true) {
					chartModel.setPropagated(true);
				} else {
					// A base date that stays base is sent with -1 as both bounds.
					int startDate = isBase ? -1 : DateUtils.toDateIntFromDate(date);
					int endDate = isBase ? -1 : startDate;
					if (activeDataSource == masterDataSource) {
						liveRequest = true;
					} else {
						liveRequest = false;
					}

					int tempDate = 0;
					// On the master source, cached info is cleared unless the date is today, the
					// current time is above the cutoff and below 200000, and records exist; only
					// then does tempDate resume from the last value.
					if (activeDataSource == masterDataSource) {
						Calendar toDT = MdfUtils.nowIn(tradingProfile.getZone());
						try {
							if ((isBase == false && !DateUtils.isSameDay(date, toDT))) {
								currInfo.clear();
							} else {
								int tt = MdfUtils.timeIntIn(tradingProfile.getZone());
								if (isBase == false && (tt <= tradingProfile.getCutoff()
										|| tt >= 200000)) {
									currInfo.clear();
								} else if (currInfo.hasNoFlags() == false && currInfo.getRecordCount() != 0) {
									tempDate = DateUtils.toCompactDateTime(
										DateUtils.fromCompactDateTime(currInfo.getLastValue()));
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							// A failure here skips the rest of this date, including the live
							// request.
							continue; 
						}
					}
					ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
					chartRequestInfo.setWithRange((byte) 1, activeDataSource,
						(byte) operation, startDate, endDate, 1, 
						tempDate, 
						0, modelDate);
					baseRequest = new ChartRequest();
					baseRequest.setValue(cachedChartRequest.getValue2());
					baseRequest.setCode(cachedChartRequest.codeArray[i]);
					baseRequest.setAttachment(chartRequestInfo);
					baseRequest.setDataReload(cachedChartRequest.isDataReload());
					baseRequest.copyFrom(cachedChartRequest);
					super.collectValues(requestMsgID, baseRequest);
				}
				// The live request targets the master source; liveRequest is cleared after
				// sending.
				if (operation == 0 && liveRequest == true && liveFlag) {
					ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
					chartRequestInfo.setBasic((byte) 1, masterDataSource,
							(byte) 2, 1,
							1, 0, 0, null);
					baseRequest = new ChartRequest();
					baseRequest.setCode(cachedChartRequest.codeArray[i]);
					baseRequest.setAttachment(chartRequestInfo);
					baseRequest.setDataReload(cachedChartRequest.isDataReload());
					// Unlike the range request, the live request gets no copyFrom, only the code,
					// attachment and reload flag.
					super.collectValues(liveMsgID, baseRequest);
					liveRequest = false;
				}
			}
		}
	}

	void requestHistoryDefault(ChartRequest request) {
		// Time series using the history data sources and message IDs.
		requestTimeSeries(request, (short) 21553,
			(byte) 68,
			(byte) 56,
			(short) 21553,
			(short) 29745);
	}

	void requestDefaultSeries(ChartRequest request) {
		// Time series using the default series data sources and message IDs.
		requestTimeSeries(request, (short) 17201,
			(byte) 51,
			(byte) 50,
			(short) 17201,
			(short) 20529);
	}

	void requestDefaultHistory(ChartRequest request, boolean forceRangeUpdate) {
		// Like requestBase but with the history range and live data sources.
		requestRangeCore(request, (short) 21553,
			(byte) 68,
			(byte) 56,
			(short) 21553, (short) 29745,
			forceRangeUpdate, true);
	}

	/**
	 * Two phases per code: an optional forward or backward range refresh of the range model, then
	 * a current-day request on the live model, then a live request when live updates are wanted
	 * and the live check passed. With validate false both checks are skipped, so error stays
	 * false.
	 */
	void requestRangeCore(ChartRequest chartRequest0, short msgID, byte range, byte live, short requestMsgID,
		short liveMsgID, boolean forceRangeUpdate, boolean validate) {
		IMDFCacheEngine localCacheEngine = cacheEngine;
		ChartRequest localChartRequest = (ChartRequest) chartRequest0.copy();
		ChartRequest cached = null;
		int customDisplayPeriod = localChartRequest.getIntGlobal("req.chart.period", -1);
		boolean liveFlag = localChartRequest.isLiveUpdate();
		int n_id = localChartRequest.codeArray.length;
		for (int rowIndex = 0; rowIndex < n_id; ++rowIndex) {
			boolean error = false;
			int stockID = MdfUtils.parseCode(localChartRequest.codeArray[rowIndex]);
			int indicatorType = localChartRequest.getIntAttributeAt(localChartRequest.codeArray[rowIndex], rowIndex,
					"req.indicator", 0);
			TradingProfile period = MdfUtils.periodOf(stockID);
			Calendar currGMT = MdfUtils.getStartCalendar(period);
			Integer cosmeticIndicatorType = indicatorType != 0 ? Integer.valueOf(indicatorType) : null;
			if (MdfUtils.isUnset(stockID) == false) {
				ChartInfoModel<TimedChartInfo> rangeModel = null;
				TimedChartInfo rangeInfo = null;
				// The range model is looked up only when forced; it stays null otherwise and is
				// only read inside the forced block.
				if (forceRangeUpdate == true) {
					rangeModel = (ChartInfoModel<TimedChartInfo>) localCacheEngine.get(range, stockID, cosmeticIndicatorType);
					rangeInfo = rangeModel.getInfo();
					rangeModel.setPropagated(false);
				}
				ChartInfoModel<TimedChartInfo> chartModel = (ChartInfoModel<TimedChartInfo>) localCacheEngine.get(live, stockID, cosmeticIndicatorType);
				chartModel.setPropagated(false);
				
				TimedChartInfo currInfo = chartModel.getInfo();
				rangeUpdate:
				if (forceRangeUpdate) {
					// Short-circuits, so with validate false validateRequest is never called and
					// the model keeps the unpropagated state just set.
					error = validate && validateRequest(rangeModel, indicatorType, '1', customDisplayPeriod);
					synchronized (rangeModel.getLock()) {
						if (!error) {
							int startDateInt;
							int terminatedDateInt;
							int rangeStartDateInt;
							Calendar start;
							int fetchBatchSize;
							if (rangeInfo.hasNoFlags()) {
								start = currGMT;
								fetchBatchSize = -rangeCalculator.computeUpperBound(period,
										localChartRequest.getIndicatorType(), localChartRequest.period);
								start = period.previousTradingDays(start, 1);
							} else {
								try {
									Calendar nativeEnd = endDateOf(rangeInfo);
									int diffBatch = period.countTradingDays(nativeEnd, currGMT, false);
									if (diffBatch <= 0) {
										rangeModel.setPropagated(true);
										break rangeUpdate;
									} //end of diffBatch ~ -1 block
									fetchBatchSize = diffBatch;
									start = nativeEnd;
									start = period.nextTradingDays(start, 1);
								} catch (Exception ex) {
									fetchBatchSize = -rangeCalculator.computeUpperBound(period,
											localChartRequest.getIndicatorType(), localChartRequest.period);
									start = null; 
								}
							}
							startDateInt = DateUtils.toDateInt(start);
							if (fetchBatchSize < 0) {
								terminatedDateInt = DateUtils.toDateInt(period.addTradingDays(start, fetchBatchSize + 1));
								rangeStartDateInt = startDateInt;
							} else {
								rangeStartDateInt = DateUtils.toDateInt(period.addTradingDays(start, fetchBatchSize - 1));
								terminatedDateInt = startDateInt;
							}
							ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
							chartRequestInfo.setMsgId(requestMsgID);
							chartRequestInfo.setAll((byte) 1, range, 
									(byte) 1,
									startDateInt, terminatedDateInt, rangeStartDateInt, fetchBatchSize, 0, 
									0, cosmeticIndicatorType);
							
							if (indicatorType != 0) {
								chartRequestInfo.setIndType(indicatorType);
							}
							cached = new ChartRequest();
							cached.setCode(localChartRequest.codeArray[rowIndex]);
							cached.setAttachment(chartRequestInfo);
							cached.setDataReload(localChartRequest.isDataReload());
							cached.copyFrom(localChartRequest);
							super.collectValues(requestMsgID, cached);
						} //end of valid block
					}
				}
				// error is reassigned here, so the live request below depends only on the live
				// model's check, not the range model's.
				error = validate && validateRequest(chartModel, indicatorType, '1', customDisplayPeriod);
				synchronized (chartModel.getLock()) {
					if (!error) {
						// The start calendar's date is used as start, end and range-start of the
						// one-day live request.
						int d = DateUtils.toDateInt(currGMT);
						if (currInfo.hasFlagBit2()) {
							chartModel.setPropagated(true);
						} else {
							int tempDate = 0;
							Calendar curr = MdfUtils.nowIn(period.getZone());
							try {
								// Resume from the last cached value only when the start day is
								// today, the time is strictly between the cutoff and 200000, and
								// records exist; otherwise the live info is cleared and tempDate
								// stays 0.
								if ((DateUtils.isSameDay(currGMT, curr))) {
									int tt = MdfUtils.timeIntIn(period.getZone());
									if (tt > period.getCutoff() && tt < 200000) {
										if (currInfo.hasNoFlags() == false && currInfo.getRecordCount() != 0) {
											tempDate = DateUtils.toCompactDateTime(
												DateUtils.fromCompactDateTime(currInfo.getLastValue()));
										}
									} else {										 
										currInfo.clear();
									}
								} else { 
									currInfo.clear();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								tempDate = 0;
							}
							ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
							chartRequestInfo.setMsgId(requestMsgID);
							chartRequestInfo.setAll((byte) 1, live,
								(byte) 0,
								d, d, d, 1, tempDate, 0, cosmeticIndicatorType);
							if (indicatorType != 0) {
								chartRequestInfo.setIndType(indicatorType);
							}
							cached = new ChartRequest();
							cached.setCode(localChartRequest.codeArray[rowIndex]);
							cached.setAttachment(chartRequestInfo);
							cached.setDataReload(localChartRequest.isDataReload());
							cached.copyFrom(localChartRequest);
							super.collectValues(requestMsgID, cached);
						}
					}
				}
				// Sent even when flag bit 2 marked the live model propagated, since only
				// validation decides here.
				if (liveFlag == true && error == false) {
					ChartHandler.ChartRequest chartRequestInfo = new ChartHandler.ChartRequest();
					chartRequestInfo.setMsgId(liveMsgID);
					chartRequestInfo.setBasic((byte) 1, live,
						(byte) 2, 
						1,
						1, 0, 0, cosmeticIndicatorType);
					if (indicatorType != 0) {
						chartRequestInfo.setIndType(indicatorType);
					}
					cached = new ChartRequest();
					cached.setCode(localChartRequest.codeArray[rowIndex]);
					cached.setAttachment(chartRequestInfo);
					super.collectValues(liveMsgID, cached);
					
				}
			} //end of excluded block
		}
		return;
	}
    
	void requestDefault(ChartRequest request) {
		// Always forces the range refresh before the live part.
		requestBase(request, true);
	}
}
