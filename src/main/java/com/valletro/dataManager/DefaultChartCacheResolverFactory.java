/*
 * Builds the chart cache chain from mdf.chart.* settings. For each table code it reads a size, two
 * purge ratios and usually a trim policy, then wraps a file-backed resolver in an LruCache. View
 * and composite tables are then layered over those caches, so one table can answer from an /rt
 * cache and a /his cache together. Every resolver handed the producer gets the engine's table 0
 * from it. Before any table is built, createChain opens and starts an MDF connection registered as
 * the indicator data master. TimedChartBlockResolver trims tables whose block and interval
 * settings are complete; other tables get CacheTrimPolicy.getDefault().
 */
package com.valletro.dataManager;

import app.auth.Credentials;
import app.chart3.TimedChartInfo;
import app.connection.MdfConnection;
import app.core.AppHolder;
import app.market.ChartInfoModel;
import app.market.ChartInfoObserver;
import app.model3.AbstractModel;
import app.model3.DataRecord;
import app.period.PeriodType;
import app.pipeline.IteratorConsumer;
import app.settings.Criteria;
import cache.ObjectCache;
import cache.TimeoutKeyExtractor;
import com.valletro.dataManager.AbstractFileChartCache.CacheTrimPolicy;
import com.valletro.dataManager.IMDFCacheEngine.CacheTable;
import com.valletro.struc.Market;
import com.valletro.util.ParseUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

public class DefaultChartCacheResolverFactory extends MDFCacheResolverFactoryBase<AbstractModel, Criteria> {

	/**
	 * Returns a TimedChartBlockResolver only when every required setting is present, otherwise
	 * CacheTrimPolicy.getDefault(). Integer settings default to -1, meaning missing. The two unit
	 * settings fall back to Calendar.DATE when absent, so a unit is -1 only when it holds an
	 * unrecognised letter. Example: maxBlocks=10, extraTickSize=5, minInterval=1, maxInterval=30
	 * and no unit keys give both units Calendar.DATE and a block resolver.
	 */
	private CacheTrimPolicy readChartConfig(Map<Object, Object> props, String type) {
//		mdf.chart.[Chart Type].extraTickSize
//		mdf.chart.[Chart Type].minBlocks
//		mdf.chart.[Chart Type].maxBlocks
//		mdf.chart.[Chart Type].blockUnit
//		mdf.chart.[Chart Type].minInterval
//		mdf.chart.[Chart Type].maxInterval
//		mdf.chart.[Chart Type].intervalUnit
		type = type.toLowerCase();

		// The code was lowercased just above, so every lookup receives cl1 rather than CL1,
		// whatever case the caller passes.
		int extraTickSize = super.getInt(props, "mdf.chart", type, "extraTickSize", -1);

		int minBlocks = super.getInt(props, "mdf.chart", type, "minBlocks", -1);
		int maxBlocks = super.getInt(props, "mdf.chart", type, "maxBlocks", -1);
		int blockUnit = parseTimeUnit(super.getString(props, "mdf.chart", type, "blockUnit"));

		int minInterval = super.getInt(props, "mdf.chart", type, "minInterval", -1);
		int maxInterval = super.getInt(props, "mdf.chart", type, "maxInterval", -1);
		int intervalUnit = parseTimeUnit(super.getString(props, "mdf.chart", type, "intervalUnit"));

		// minBlocks is not part of this test, so a missing minBlocks reaches the resolver as -1.
		if (maxBlocks != -1 && extraTickSize != -1 //
				&& minInterval != -1 && maxInterval != -1 //
				&& blockUnit != -1 && intervalUnit != -1) {
			return new TimedChartBlockResolver(//
					blockUnit, maxBlocks, minBlocks, //
					intervalUnit, maxInterval, minInterval, //
					extraTickSize);

		}

		return CacheTrimPolicy.getDefault();
	}

	/**
	 * Caps the configured size at 1. A missing key gives 1 and cacheSize=5 is reduced to 1. Zero
	 * or a negative value is returned unchanged, because only values above 1 are clamped.
	 */
	private int readCacheSize(Map<Object, Object> props, String type) {
		//mdf.chart.[Chart Type].cacheSize={number}
		type = type.toLowerCase();

		int cacheSize = super.getInt(props, "mdf.chart", type, "cacheSize", 1);
		if (cacheSize > 1) {
			cacheSize = 1;
		}
		return cacheSize;
	}

	/**
	 * Defaults to 1 when the minPurgeRatio key for the lowercased code is absent. No range check
	 * is made here, so any float read is handed straight to setMinPurgeRatio.
	 */
	private float readMinPurgeRatio(Map<Object, Object> props, String type) {
		// mdf.chart.[Chart Type].minPurgeRatio={ratio}
		type = type.toLowerCase();

		return super.getFloat(props, "mdf.chart", type, "minPurgeRatio", 1F);
	}

	/**
	 * Same lookup as readMinPurgeRatio for the maxPurgeRatio key, also defaulting to 1. The two
	 * ratios are read independently and never compared with each other.
	 */
	private float readMaxPurgeRatio(Map<Object, Object> props, String type) {
		// mdf.chart.[Chart Type].maxPurgeRatio={ratio}
		type = type.toLowerCase();

		return super.getFloat(props, "mdf.chart", type, "maxPurgeRatio", 1F);
	}

	/**
	 * Maps a one-letter unit to a Calendar field constant. Only the day letter ignores case: D and
	 * d both give Calendar.DATE, but M (month) and m (minute) are distinct, and lowercase y is not
	 * recognised. Any unrecognised text returns -1, which makes readChartConfig fall back to the
	 * default policy.
	 */
	private int parseTimeUnit(String unit) {
		// d = Calendar.DAY_OF_MONTH (default)
		// Y = Calendar.YEAR
		// M = Calendar.MONTH
		// m = Calendar.MINUTE
		if (ParseUtils.isEmptyString(unit) || unit.equalsIgnoreCase("d")) {
			return Calendar.DATE;

		} else if ("M".equals(unit)) {
			return Calendar.MONTH;

		} else if ("Y".equals(unit)) {
			return Calendar.YEAR;

		} else if ("m".equals(unit)) {
			return Calendar.MINUTE;
		}
		return -1;
	}

	/**
	 * Opens the data connection first, then builds every chart table in dependency order: views
	 * are created only after the caches they read from. Cache types are assigned once all tables
	 * exist.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<CacheTable<? extends AbstractModel, ? extends Criteria>> createChain( //
			IMDFCacheEngine cacheEngine, Map<Object, Object> props) {

		// Runs before any table is built, on every createChain call, so each call starts a new MDF
		// connection.
		initDataConnection();

		final String basePath = super.getCachePath(props);

		// Table 0 is fetched once and captured by the producer below, so every resolver given this
		// producer gets this same table object from each create() call.
		final CacheTable sampleCache = cacheEngine.getTable(0);

		AbstractCacheResolver.Producer producer = new AbstractCacheResolver.Producer() {

			@Override
			public Object create() {
				return sampleCache;
			}
		};

		// list all used cache tables
		// CL1  CH1DBD  CH1   VC1   IL1  IH1DBD IH1  VI1DBD  VI1      H5     
		// V5     IH5     VI5  LD   HD       VD      ILD    IHD     IVD     
		// CLT    CVT

		ChartCache.KeyBuilder keyBuilder = new ChartCache.KeyBuilder();

		// ===== adding 1-min cache
		int cL1Size = readCacheSize(props, "CL1");
		// Each table follows one pattern: read its size and both purge ratios by code, build the
		// resolver, wrap it in an LruCache of that size, then apply the ratios. Every LruCache in
		// this method passes true as its third argument.
		float cL1MinPurgeRatio = readMinPurgeRatio(props, "CL1");
		float cL1MaxPurgeRatio = readMaxPurgeRatio(props, "CL1");
		CacheTrimPolicy cL1Trim = readChartConfig(props, "CL1");
		// With basePath /cache this becomes /cache/rt/min/. The path is joined with a literal
		// slash.
		String cL1Base = basePath + "/rt/min/";
		AbstractCacheResolver<ChartInfoObserver, Criteria> cL1SubDir = //
				new ChartCache.DailyStockCache("CL1", cL1Base, cL1Trim, 1, producer);
		LruCache<ChartInfoObserver, Criteria> cL1 = new LruCache<>(cL1SubDir, cL1Size, true);
		cL1.setMinPurgeRatio(cL1MinPurgeRatio);
		cL1.setMaxPurgeRatio(cL1MaxPurgeRatio);
		// ===== adding 1-min DBD cache
		int cH1DbdSize = readCacheSize(props, "CH1DBD");
		float cH1DbdMinPurgeRatio = readMinPurgeRatio(props, "CH1DBD");
		float cH1DbdMaxPurgeRatio = readMaxPurgeRatio(props, "CH1DBD");
		CacheTrimPolicy cH1DbdTrim = readChartConfig(props, "CH1DBD");
		String cH1DbdBase = basePath + "/his/min/";
		// CH1DBD and IH1DBD are the only tables built with keyBuilder, and both receive the same
		// instance.
		AbstractCacheResolver<ChartInfoObserver, Criteria> cH1DbdSubDir = //
				new ChartCache.StockDataCache("CH1DBD", cH1DbdBase, keyBuilder, cH1DbdTrim, 1, producer);
		LruCache<ChartInfoObserver, Criteria> cH1Dbd = new LruCache<>(cH1DbdSubDir, cH1DbdSize, true);
		cH1Dbd.setMinPurgeRatio(cH1DbdMinPurgeRatio);
		cH1Dbd.setMaxPurgeRatio(cH1DbdMaxPurgeRatio);
		// ==== adding 1-min history cache
		int cH1Size = readCacheSize(props, "CH1");
		float cH1MinPurgeRatio = readMinPurgeRatio(props, "CH1");
		float cH1MaxPurgeRatio = readMaxPurgeRatio(props, "CH1");
		CacheTrimPolicy cH1Trim = readChartConfig(props, "CH1");
		// CH1 shares the /his/min/ directory with CH1DBD, IH1DBD and IH1, but is built without the
		// keyBuilder.
		String cH1Base = basePath + "/his/min/";
		AbstractCacheResolver<ChartInfoObserver, Criteria> cH1SubDir = //
				new ChartCache.StockDataCache("CH1", cH1Base, cH1Trim, 1, producer);
		LruCache<ChartInfoObserver, Criteria> cH1 = new LruCache<>(cH1SubDir, cH1Size, true);
		cH1.setMinPurgeRatio(cH1MinPurgeRatio);
		cH1.setMaxPurgeRatio(cH1MaxPurgeRatio);
		// ===== adding 1-min indicator cache
		int iL1Size = readCacheSize(props, "IL1");
		float iL1MinPurgeRatio = readMinPurgeRatio(props, "IL1");
		float iL1MaxPurgeRatio = readMaxPurgeRatio(props, "IL1");
		CacheTrimPolicy iL1Trim = readChartConfig(props, "IL1");
		String iL1Base = basePath + "/rt/min/";
		// Each indicator table gets its own new PeriodKeyCache. IL1, IH1, IH5, ILD and IHD
		// therefore hold separate instances, unlike the single keyBuilder.
		ChartCache.PeriodKeyCache iL1SubKeyCache = new ChartCache.PeriodKeyCache();
		AbstractCacheResolver<ChartInfoObserver, Criteria> iL1SubDir = //
				new ChartCache.DailyIndicatorCache("IL1", iL1Base, iL1SubKeyCache, iL1Trim, 3, producer);
		LruCache<ChartInfoObserver, Criteria> iL1 = new LruCache<>(iL1SubDir, iL1Size, true);
		iL1.setMinPurgeRatio(iL1MinPurgeRatio);
		iL1.setMaxPurgeRatio(iL1MaxPurgeRatio);
		// ===== adding 1-min DBD indicator cache
		int iH1DbdSize = readCacheSize(props, "IH1DBD");
		float iH1DbdMinPurgeRatio = readMinPurgeRatio(props, "IH1DBD");
		float iH1DbdMaxPurgeRatio = readMaxPurgeRatio(props, "IH1DBD");
		CacheTrimPolicy iH1DbdTrim = readChartConfig(props, "IH1DBD");
		// The day-by-day indicator table is built with the shared keyBuilder rather than a
		// PeriodKeyCache.
		String iH1DbdBase = basePath + "/his/min/";
		AbstractCacheResolver<ChartInfoObserver, Criteria> iH1DbdSubDir = //
				new ChartCache.IndicatorCache("IH1DBD", iH1DbdBase, keyBuilder, iH1DbdTrim, 3);
		LruCache<ChartInfoObserver, Criteria> iH1Dbd = new LruCache<>(iH1DbdSubDir, iH1DbdSize, true);
		iH1Dbd.setMinPurgeRatio(iH1DbdMinPurgeRatio);
		iH1Dbd.setMaxPurgeRatio(iH1DbdMaxPurgeRatio);
		// ===== adding 1-min history indicator cache
		int iH1Size = readCacheSize(props, "IH1");
		float iH1MinPurgeRatio = readMinPurgeRatio(props, "IH1");
		float iH1MaxPurgeRatio = readMaxPurgeRatio(props, "IH1");
		CacheTrimPolicy iH1Trim = readChartConfig(props, "IH1");
		String iH1Base = basePath + "/his/min/";
		ChartCache.PeriodKeyCache iH1SubKeyCache = new ChartCache.PeriodKeyCache();
		AbstractCacheResolver<ChartInfoObserver, Criteria> iH1SubDir = //
				new ChartCache.IndicatorCache("IH1", iH1Base, iH1SubKeyCache, iH1Trim, 3, producer);
		LruCache<ChartInfoObserver, Criteria> iH1 = new LruCache<>(iH1SubDir, iH1Size, true);
		iH1.setMinPurgeRatio(iH1MinPurgeRatio);
		iH1.setMaxPurgeRatio(iH1MaxPurgeRatio);
		// ===== adding 1-min DBD indicator chart cache
		int vI1DbdSize = readCacheSize(props, "VI1DBD");
		float vI1DbdMinPurgeRatio = readMinPurgeRatio(props, "VI1DBD");
		float vI1DbdMaxPurgeRatio = readMaxPurgeRatio(props, "VI1DBD");
		// VI1DBD combines the /rt/min indicator cache IL1 with the day-by-day indicator cache
		// IH1DBD. Both LruCaches are cast to the raw CacheTable type to fit the constructor.
		TimedChartCache.DefaultChartCache vI1Dbd = //
				new TimedChartCache.DefaultChartCache("VI1DBD", (IMDFCacheEngine.CacheTable) iL1, (IMDFCacheEngine.CacheTable) iH1Dbd);
		vI1Dbd.setMinPurgeRatio(vI1DbdMinPurgeRatio);
		vI1Dbd.setMaxPurgeRatio(vI1DbdMaxPurgeRatio);
		
		// ===== adding 1-min DBD chart cache
		int vC1DbdSize = readCacheSize(props, "VC1DBD");
		float vC1DbdMinPurgeRatio = readMinPurgeRatio(props, "VC1DBD");
		float vC1DbdMaxPurgeRatio = readMaxPurgeRatio(props, "VC1DBD");
		// VC1DBD is built from CL1, CH1DBD and the VI1DBD view, so VI1DBD has to exist before this
		// line.
		TimedChartCache.CompositeChartCache vC1Dbd = //
				new TimedChartCache.CompositeChartCache("VC1DBD", cL1, cH1Dbd, vI1Dbd, producer);
		vC1Dbd.setMinPurgeRatio(vC1DbdMinPurgeRatio);
		vC1Dbd.setMaxPurgeRatio(vC1DbdMaxPurgeRatio);
		
		// ===== adding 1-min V chart cache
		int vC1Size = readCacheSize(props, "VC1");
		float vC1MinPurgeRatio = readMinPurgeRatio(props, "VC1");
		float vC1MaxPurgeRatio = readMaxPurgeRatio(props, "VC1");
		// VC1 is created over the CH1 history cache. CL1 is attached afterwards through addCache,
		// and the shared producer becomes its listener.
		ViewDataCache vC1 = //
				new ViewDataCache("VC1", vC1Size, cH1);
		vC1.setListener(producer);
		vC1.addCache(cL1);
		vC1.setMinPurgeRatio(vC1MinPurgeRatio);
		vC1.setMaxPurgeRatio(vC1MaxPurgeRatio);
		// ===== adding 1-min V indicator chart cache
		int vI1Size = readCacheSize(props, "VI1");
		float vI1MinPurgeRatio = readMinPurgeRatio(props, "VI1");
		float vI1MaxPurgeRatio = readMaxPurgeRatio(props, "VI1");

		// Indicator counterpart of VC1: created over IH1, with IL1 added as a second source.
		ChartDataView.IndicatorChartDataView vI1 = new ChartDataView.IndicatorChartDataView("VI1", vI1Size, iH1);
		vI1.setListener(producer);
		vI1.addCache(iL1);
		vI1.setMinPurgeRatio(vI1MinPurgeRatio);
		vI1.setMaxPurgeRatio(vI1MaxPurgeRatio);

		// ===== adding 5-min cache
		int h5Size = readCacheSize(props, "H5");
		float h5MinPurgeRatio = readMinPurgeRatio(props, "H5");
		float h5MaxPurgeRatio = readMaxPurgeRatio(props, "H5");
		CacheTrimPolicy h5Trim = readChartConfig(props, "H5");
		// H5 lives under /his/5min/, alongside the IH5 indicator table.
		String h5Base = basePath + "/his/5min/";
		AbstractCacheResolver<ChartInfoObserver, Criteria> h5SubDir = //
				new ChartCache.StockDataCache("H5", h5Base, h5Trim, 14, producer);
		LruCache<ChartInfoObserver, Criteria> h5 = new LruCache<>(h5SubDir, h5Size, true);
		h5.setMinPurgeRatio(h5MinPurgeRatio);
		h5.setMaxPurgeRatio(h5MaxPurgeRatio);
		// ===== adding 5-min V chart cache
		int lC5Size = readCacheSize(props, "LC5");
		float lC5MinPurgeRatio = readMinPurgeRatio(props, "LC5");
		float lC5MaxPurgeRatio = readMaxPurgeRatio(props, "LC5");
		CacheTrimPolicy lC5Trim = readChartConfig(props, "LC5");

		// LC5 has no file path or LruCache of its own. It is a StockFiveMinCache built directly
		// over cL1.
		AbstractCacheResolver<ChartInfoObserver, Criteria> lC5 = new ChartCache.StockFiveMinCache(cL1);
		int vC5Size = readCacheSize(props, "V5");
		float vC5MinPurgeRatio = readMinPurgeRatio(props, "V5");
		float vC5MaxPurgeRatio = readMaxPurgeRatio(props, "V5");
		// V5 is created over the H5 history cache, with LC5 added as its second source.
		ViewDataCache vC5 = //
				new ViewDataCache("V5", vC5Size, h5);
		vC5.setListener(producer);
		vC5.addCache(lC5);
		vC5.setMinPurgeRatio(vC5MinPurgeRatio);
		vC5.setMaxPurgeRatio(vC5MaxPurgeRatio);
		// ==== adding 5-min indicator cache
		int iH5Size = readCacheSize(props, "IH5");
		float iH5MinPurgeRatio = readMinPurgeRatio(props, "IH5");
		float iH5MaxPurgeRatio = readMaxPurgeRatio(props, "IH5");
		CacheTrimPolicy iH5Trim = readChartConfig(props, "IH5");
		String iH5Base = basePath + "/his/5min/";
		ChartCache.PeriodKeyCache iH5SubKeyCache = new ChartCache.PeriodKeyCache();
		AbstractCacheResolver<ChartInfoObserver, Criteria> iH5SubDir = //
				new ChartCache.IndicatorCache("IH5", iH5Base, iH5SubKeyCache, iH5Trim, 14, producer);
		LruCache<ChartInfoObserver, Criteria> iH5 = new LruCache<>(iH5SubDir, iH5Size, true);
		iH5.setMinPurgeRatio(iH5MinPurgeRatio);
		iH5.setMaxPurgeRatio(iH5MaxPurgeRatio);
		// ===== adding 5-min indicator chart cache
		int vI5Size = readCacheSize(props, "VI5");
		float vI5MinPurgeRatio = readMinPurgeRatio(props, "VI5");
		float vI5MaxPurgeRatio = readMaxPurgeRatio(props, "VI5");

		ChartDataView.IndicatorChartDataView vI5 = new ChartDataView.IndicatorChartDataView("VI5", vI5Size, iH5);
		vI5.setListener(producer);
		// The second source here is an IndicatorFiveMinCache created inline over IL1. It is not
		// kept in a variable, gets no cache type and is not in the returned list.
		vI5.addCache(new ChartCache.IndicatorFiveMinCache((AbstractCacheResolver) iL1));
		vI5.setMinPurgeRatio(vI5MinPurgeRatio);
		vI5.setMaxPurgeRatio(vI5MaxPurgeRatio);
		
		// ===== adding daily cache
		int lDSize = readCacheSize(props, "LD");
		float lDMinPurgeRatio = readMinPurgeRatio(props, "LD");
		float lDMaxPurgeRatio = readMaxPurgeRatio(props, "LD");
		CacheTrimPolicy lDTrim = readChartConfig(props, "LD");
		String lDBase = basePath + "/rt/daily/";
		AbstractCacheResolver<ChartInfoObserver, Criteria> lD = //
				new ChartCache.IntradayStockCache("LD", lDBase, lDTrim, 56, producer);
		// lD holds the resolver and lDS its LruCache. The VD view, the cache type and the returned
		// list all use lDS.
		LruCache<ChartInfoObserver, Criteria> lDS = new LruCache<>(lD, lDSize, true);
		lDS.setMinPurgeRatio(lDMinPurgeRatio);
		lDS.setMaxPurgeRatio(lDMaxPurgeRatio);
		// ==== adding daily history cache
		int hDSize = readCacheSize(props, "HD");
		float hDMinPurgeRatio = readMinPurgeRatio(props, "HD");
		float hDMaxPurgeRatio = readMaxPurgeRatio(props, "HD");
		CacheTrimPolicy hDTrim = readChartConfig(props, "HD");
		String hDBase = basePath + "/his/daily/";
		AbstractCacheResolver<ChartInfoObserver, Criteria> hDSubDir = //
				new ChartCache.StockDataCache("HD", hDBase, hDTrim, 56, producer);
		LruCache<ChartInfoObserver, Criteria> hDS = new LruCache<>(hDSubDir, hDSize, true);
		hDS.setMinPurgeRatio(hDMinPurgeRatio);
		hDS.setMaxPurgeRatio(hDMaxPurgeRatio);
		// ==== adding daily V chart cache
		int vDSize = readCacheSize(props, "VD");
		float vDMinPurgeRatio = readMinPurgeRatio(props, "VD");
		float vDMaxPurgeRatio = readMaxPurgeRatio(props, "VD");
		// VD is created over the HD history cache, with LD added as its second source.
		ViewDataCache vD = //
				new ViewDataCache("VD", vDSize, hDS);
		vD.setListener(producer);
		vD.addCache(lDS);
		vD.setMinPurgeRatio(vDMinPurgeRatio);
		vD.setMaxPurgeRatio(vDMaxPurgeRatio);
		// ==== adding daily indicator cache
		int iLDSize = readCacheSize(props, "ILD");
		float iLDMinPurgeRatio = readMinPurgeRatio(props, "ILD");
		float iLDMaxPurgeRatio = readMaxPurgeRatio(props, "ILD");
		CacheTrimPolicy iLDTrim = readChartConfig(props, "ILD");
		String iLDBase = basePath + "/rt/daily/";
		ChartCache.PeriodKeyCache iLDSubKeyCache = new ChartCache.PeriodKeyCache();
		AbstractCacheResolver<ChartInfoObserver, Criteria> iLDSubDir = //
				new ChartCache.IntradayIndicatorCache("ILD", iLDBase, iLDSubKeyCache, iLDTrim, 56, producer);
		LruCache<ChartInfoObserver, Criteria> iLD = new LruCache<>(iLDSubDir, iLDSize, true);
		iLD.setMinPurgeRatio(iLDMinPurgeRatio);
		iLD.setMaxPurgeRatio(iLDMaxPurgeRatio);
		// ==== adding daily history indicator cache
		int iHDSize = readCacheSize(props, "IHD");
		float iHDMinPurgeRatio = readMinPurgeRatio(props, "IHD");
		float iHDMaxPurgeRatio = readMaxPurgeRatio(props, "IHD");
		CacheTrimPolicy iHDTrim = readChartConfig(props, "IHD");
		String iHDBase = basePath + "/his/daily/";
		ChartCache.PeriodKeyCache iHDSubKeyCache = new ChartCache.PeriodKeyCache();
		AbstractCacheResolver<ChartInfoObserver, Criteria> iHDSubDir = //
				new ChartCache.IndicatorCache("IHD", iHDBase, iHDSubKeyCache, iHDTrim, 56, producer);
		LruCache<ChartInfoObserver, Criteria> iHD = new LruCache<>(iHDSubDir, iHDSize, true);
		iHD.setMinPurgeRatio(iHDMinPurgeRatio);
		iHD.setMaxPurgeRatio(iHDMaxPurgeRatio);
		// ==== adding daily V indicator chart cache
		int iDSize = readCacheSize(props, "IVD");
		float iDMinPurgeRatio = readMinPurgeRatio(props, "IVD");
		float iDMaxPurgeRatio = readMaxPurgeRatio(props, "IVD");
		// IVD is created over IHD, with ILD added as its second source.
		ChartDataView.IndicatorChartDataView iD = //
				new ChartDataView.IndicatorChartDataView("IVD", iDSize, iHD);
		iD.setListener(producer);
		iD.addCache(iLD);
		iD.setMinPurgeRatio(iDMinPurgeRatio);
		iD.setMaxPurgeRatio(iDMaxPurgeRatio);
		
		// ===== adding intraday cache
		int txLSize = readCacheSize(props, "CLT");
		float txLMinPurgeRatio = readMinPurgeRatio(props, "CLT");
		float txLMaxPurgeRatio = readMaxPurgeRatio(props, "CLT");
		CacheTrimPolicy txLTrim = readChartConfig(props, "CLT");
		// CLT reads tick data under /rt/tick/ and is built with 0 as its last argument, where the
		// other tables pass 1, 3, 14 or 56.
		String txLBase = basePath + "/rt/tick/";
		AbstractCacheResolver<ChartInfoObserver, Criteria> txLSubDir = //
				new ChartCache.IntradayStockCache("CLT", txLBase, txLTrim, 0, producer);
		LruCache<ChartInfoObserver, Criteria> txL = new LruCache<>(txLSubDir, txLSize, true);
		txL.setMinPurgeRatio(txLMinPurgeRatio);
		txL.setMaxPurgeRatio(txLMaxPurgeRatio);
		// CLT gets its cache type here, at creation, apart from the block of assignments below.
		txL.setCacheType(63);
		
		// ==== create tx chart cache
		int txSize = readCacheSize(props, "CVT");
		readMinPurgeRatio(props, "CVT");
		readMaxPurgeRatio(props, "CVT");
		// CVT is a SecurityChartDataView over CLT alone.
		AbstractCacheResolver<ChartInfoObserver, Criteria> txV = //
				new ChartDataView.SecurityChartDataView("CVT", txSize, txL);
		txV.setCacheType(10);
		// ==============================================

		cL1.setCacheType(50);
		cH1Dbd.setCacheType(51);
		cH1.setCacheType(52);

		iL1.setCacheType(56);
		iH1Dbd.setCacheType(69);
		iH1.setCacheType(68);

		vC1Dbd.setCacheType(3);
		vC1.setCacheType(2);
		vI1Dbd.setCacheType(6);
		vI1.setCacheType(70);

		h5.setCacheType(53);
		lC5.setCacheType(57);
		vC5.setCacheType(4);
		iH5.setCacheType(58);
		vI5.setCacheType(7);

		lDS.setCacheType(54);
		hDS.setCacheType(55);
		vD.setCacheType(5);
		iLD.setCacheType(59);
		iHD.setCacheType(60);
		iD.setCacheType(8);

		ArrayList<CacheTable<? extends AbstractModel, ? extends Criteria>> list; //
		// 13 is only the initial capacity; the list grows and ends up holding 23 tables.
		list = new ArrayList<>(13);
		// ==== create cache list and return
		list.add(cL1);
		list.add(cH1);
		list.add(cH1Dbd);
		list.add(vC1Dbd);
		list.add(vC1);
		list.add(iL1);
		list.add(iH1);
		list.add(iH1Dbd);
		list.add(vI1Dbd);
		list.add(vI1);
		list.add(h5);
		list.add(lC5);
		list.add(vC5);
		list.add(iH5);
		list.add(vI5);
		list.add(lDS);
		list.add(hDS);
		list.add(vD);
		list.add(iLD);
		list.add(iHD);
		list.add(iD);
		list.add(txL);
		list.add(txV);
		return list;
	}
	
	/**
	 * A trim policy built from complete block and interval settings. It forwards them unchanged to
	 * CacheTrimPolicy and adds a vacuum step after the base trim.
	 */
	private static class TimedChartBlockResolver<I extends TimedChartInfo, T extends ChartInfoModel<I>> extends CacheTrimPolicy<I, T> {

		TimedChartBlockResolver(int blockUnit, int maxBlocks, int minBlocks//
				, int intervalUnit, int maxInterval, int minInterval //
				, int extraTickSize) {
			super(blockUnit, maxBlocks, minBlocks//
					, intervalUnit, maxInterval, minInterval //
					, extraTickSize);
		}

		/**
		 * Runs the base trim, then decides whether to vacuum. A scale of 0 skips all further
		 * steps. For a non-zero scale, an intraday interval maps the scale through
		 * getVolumeDecimals and keeps todayZero at MdfUtils.now(). Any other interval maps it
		 * through getPriceDecimals and moves todayZero back that many trading days through the
		 * data source. Example: daily data with scale 2, where getPriceDecimals(2) returns 3,
		 * moves todayZero back 3 trading days. A non-zero result then calls vacuum with the same
		 * type, that todayZero and -1.
		 */
		@Override
		T trim(int type, Object key, T info) {
			ChartInfoModel<I> trimmed = super.trim(type, key, info);
			// Read before the branch, so intraday and scale-0 results keep the current time
			// unchanged.
			Calendar todayZero = MdfUtils.now();
			int decimals = trimmed.getScale();
			if (trimmed.getScale() != 0) { // at least 1 decimal
				if (PeriodType.isIntraday(trimmed.getInterval())) {
					decimals = IndicatorHelper.getVolumeDecimals(decimals);

				} else {
					decimals = IndicatorHelper.getPriceDecimals(decimals);
					todayZero = trimmed.getInfo().getDataSource().previousTradingDays(todayZero, decimals);
				}
			}

			if (decimals != 0) { // at least one decimal
				trimmed = super.vacuum(type, key, (T) trimmed, type, todayZero, -1);
			}

			return (T) trimmed;

		}
	}

	//TODO this connection should be single ton
	// create data connector with MDF subscribe
	public void initDataConnection() {
		// Builds one MdfConnection for the hk market, logs it in, registers it with the current
		// app as indicatorMaster and starts it. Any exception is printed and swallowed, so
		// createChain goes on building tables even if login or start fails.
		try {
			Properties props = new Properties();
			props.setProperty("UBDG.markets", "hk");

			ObjectCache<DataRecord> cache = new ObjectCache<DataRecord>(new TimeoutKeyExtractor());

			MdfConnection<DataRecord> connection = new MdfConnection<>(props, cache);
			connection.setBaseUrl("http://data1.market-data.example/ubdg/");

			// Every record this consumer receives under the indicatorschema key is passed back to
			// the same connection's add method as record.duplicate().
			IteratorConsumer<DataRecord, Void> indicatorConsumer = new IteratorConsumer<DataRecord, Void>() {
				@Override
				protected void consume(DataRecord record) {
					connection.add(record.duplicate());
				}
			};
			connection.addConsumer("indicatorschema", indicatorConsumer);

			Credentials credentials = new Credentials("hk");
			Market from = Market.HK;
			// Login comes before registration, and start() runs last, after the consumer, login
			// and registration are in place.
			connection.login(from, credentials);

			//TODO remove
			AppHolder.currentApp().setDataMaster("indicatorMaster", from, connection);

			connection.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
