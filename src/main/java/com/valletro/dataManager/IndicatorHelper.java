/*
 * Static helpers that read chart settings for a security code from the indicator master records,
 * and build chart requests and captions from models and quote data. findIndicator finds the record
 * whose field 30007 equals the code. The getters then derive layouts, aggregators, periods,
 * security types and market types from that record, passing the parsing to computeCached under a
 * separate key for each getter, and return fixed defaults when no record matches. A code of 0
 * makes many of them return a default without any lookup. The other methods fill ChartInfoModel
 * instances from a cache table and assemble a ChartRequest from a list of models.
 */
package com.valletro.dataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.transform.FieldAggregator;
import app.transform.TransformChain;
import cache.TextProvider;
import app.chart3.DefaultChartLayout;
import app.chart3.StockChartInfo;
import app.chart3.TimedChartInfo;
import app.settings.Criteria;
import com.valletro.struc.Market;
import com.valletro.struc.IpoListResponse;
import com.valletro.util.ParseUtils;
import app.util.Selector;
import i18n.Locales;
import app.core.AppHolder;
import app.function.Transformer2;
import app.market.ChartInfoModel;
import app.market.ChartInfoObserver;
import app.market.StockDataProvider;
import app.model3.AbstractModel;
import app.model3.DataRecord;
import app.model3.ProductInfo;
import app.period.PeriodType;
import request.ChartRequest;

/**
 * Utility for indicator.
 */
class IndicatorHelper {

    /**
     * Returned by getFieldSpec when no record matches: one label, one decimals entry and an
     * indicator byte of 2.
     */
    private static final TimedChartInfo.ChartLayout DEFAULT_LAYOUT = new DefaultChartLayout(
            new String[] { "unknown" }, new int[] { 1 }, (byte) 2);

    /**
     * A single shared instance: every fallback in getAggregators returns this same object.
     */
    private static final TransformChain EMPTY_AGGREGATORS = new TransformChain();
    /**
     * Both default arrays come from values() once, so every caller without a record gets the same
     * array instance.
     */
    private static final Market[] DEFAULT_MARKERS = Market.values();
    private static final IpoListResponse[] DEFAULT_SECURITY_TYPES = IpoListResponse
            .values();

    /**
     *
     * Get dates from arbitrary objects.
     *
     * @param object an object as source.
     * @return a array of {@link java.util.Date}s.
     */
    static Date[] toDates(final Object object) {
        if (object instanceof Date) {
            return new Date[] { (Date) object };
        } else if (object instanceof List) {
            final List list = (List) object;
            final List dates = new ArrayList();
            for (final Object item : list) {
                if (item instanceof Date) {
                    dates.add(item);
                }
            }
            return (Date[]) dates.toArray(new Date[0]);
        } else if (object instanceof Date[]) {
            return (Date[]) object;
        } else {
            return new Date[0];
        }
    }

    /**
     * Intraday periods read field 210002 under the key intradayAggregator, and date-based periods
     * read field 210003 under interdayAggregator, so each kind has its own key. A period that is
     * neither yields the shared empty chain.
     */
    static TransformChain getAggregators(final int secCode, final int period) {
        final DataRecord indicator = findIndicator(secCode);
        if (indicator == null) {
            return EMPTY_AGGREGATORS;
        } else {
            String code = "";
            int fieldId = -1;
            if (PeriodType.isIntraday(period)) {
                code = "intradayAggregator";
                fieldId = 210002;
            } else if (PeriodType.isDateBased(period)) {
                code = "interdayAggregator";
                fieldId = 210003;
            }
            if (fieldId == -1 || ParseUtils.isEmpty(code)) {
                return EMPTY_AGGREGATORS;
            }
            final int finalFieldId = fieldId;
            return indicator.computeCached(code, new Transformer2<DataRecord, TransformChain>() {
                @Override
                public TransformChain apply(final DataRecord source) {
                    final TransformChain aggregators = new TransformChain();
                    final String[] items = (String[]) source.getValue(finalFieldId);
                    final int itemCount = items.length;
                    // For example, {"LAST", " sum ", "", "X"} sets slot 1 to LAST and slot 2 to
                    // SUM; slot 3 stays unset because its entry is empty, and slot 4 because its
                    // token is unknown.
                    for (int i = 0; i < itemCount; i++) {
                        if (ParseUtils.isEmptyString(items[i])) {
                            continue;
                        }
                        final String item = items[i].trim();
                        // Aggregator slots are numbered from 1.
                        if (item.equalsIgnoreCase("LAST")) {
                            aggregators.setAggregator(i + 1, FieldAggregator.LAST);
                        } else if (item.equalsIgnoreCase("SUM")) {
                            aggregators.setAggregator(i + 1, FieldAggregator.SUM);
                        } else if (item.equalsIgnoreCase("AVG")) {
                            aggregators.setAggregator(i + 1, FieldAggregator.AVG);
                        } else if (item.equalsIgnoreCase("MAX")) {
                            aggregators.setAggregator(i + 1, FieldAggregator.MAX);
                        } else if (item.equalsIgnoreCase("MIN")) {
                            aggregators.setAggregator(i + 1, FieldAggregator.MIN);
                        } else if (item.equalsIgnoreCase("FIRST")) {
                            aggregators.setAggregator(i + 1, FieldAggregator.FIRST);
                        } else if (item.equalsIgnoreCase("NONE")) {
                            aggregators.setAggregator(i + 1, FieldAggregator.NONE);
                        }
                    }
                    return aggregators;
                }
            }, null, true);

        }

    }

    /**
     * Builds the layout from the labels in field 210000, the decimals in 210001 and the byte cast
     * of 30001. Without a record it returns DEFAULT_LAYOUT.
     */
    static TimedChartInfo.ChartLayout getFieldSpec(final int secCode) {
        final DataRecord indicator = findIndicator(secCode);

        if (indicator == null) {
            return DEFAULT_LAYOUT;
        } else {
            return indicator.computeCached("fieldSpec", new Transformer2<DataRecord, TimedChartInfo.ChartLayout>() {
                @Override
                public TimedChartInfo.ChartLayout apply(final DataRecord source) {
                    final int[] decimals = (int[]) source.getValue(210001);
                    final String[] labels = (String[]) source
                            .getValue(210000);

                    final byte contChartIndicator = (byte) source.getInt(30001);

                    return new DefaultChartLayout(labels, decimals, contChartIndicator);
                }

            }, null, true);
        }
    }

    /**
     * Both decimal getters return 0 when no record matches.
     */
    static int getPriceDecimals(final int secCode) {
        final ProductInfo product = findIndicator(secCode);
        return product == null ? 0 : product.getInt(30006);
    }

    static int getVolumeDecimals(final int secCode) {
        final ProductInfo product = findIndicator(secCode);
        return product == null ? 0 : product.getInt(30005);
    }

    static int[][] getSupportedPeriods(final int secCode) {
        // Code 0 returns one fixed pair without a lookup, while a missing record gives an empty
        // array.
        if (secCode == 0) {
            return new int[][] { { 0, 69 } };
        }

        final DataRecord indicator = findIndicator(secCode);
        if (indicator == null) {
            return new int[0][];
        }
        return indicator.computeCached("supportedPeriods", new Transformer2<DataRecord, int[][]>() {
            @Override
            public int[][] apply(final DataRecord source) {
                final String[] periods = (String[]) source.getValue(210006);

                final int size = periods.length;
                final int[][] supportedPeriods = new int[size][2];
                // Each entry is written as "<value>:<value>".
                for (int idx = 0; idx < size; idx++) {
                    // For example, "5:1" gives {5, 1}. An entry without a colon makes values[1]
                    // throw, and any exception while splitting or parsing discards every entry and
                    // yields an empty array.
                    final String[] values = periods[idx].split(":");
                    try {
                        supportedPeriods[idx][0] = ParseUtils.parseInt(values[0]);
                        supportedPeriods[idx][1] = ParseUtils.parseInt(values[1]);
                    } catch (Exception ex) {
                        return new int[0][];

                    }
                }

                return supportedPeriods;
            }
        }, null, true);
    }

    /**
     * Returns field 210007 as stored. Code 0, a missing record or a null field all give an empty
     * array.
     */
    static String[] getAliases(final int secCode) {
        if (secCode == 0) {
            return new String[0];
        }

        final ProductInfo product = findIndicator(secCode);
        if (product == null) {
            return new String[0];
        }

        final String[] aliases = (String[]) product
                .getValue(210007);
        return aliases == null ? new String[0] : aliases;
    }

    static IpoListResponse[] getSecurityTypes(final int secCode) {
        if (secCode == 0) {
            return DEFAULT_SECURITY_TYPES;
        }
        final DataRecord indicator = findIndicator(secCode);
        if (indicator == null) {
            return DEFAULT_SECURITY_TYPES;
        }
        return indicator.computeCached("securityTypes", new Transformer2<DataRecord, IpoListResponse[]>() {
            @Override
            public IpoListResponse[] apply(final DataRecord source) {
                // Each entry is trimmed and mapped by name, and a null mapping becomes STOCK.
                final String[] types = (String[]) source.getValue(210005);
                final int count = types.length;
                final IpoListResponse[] securityTypes = new IpoListResponse[count];
                for (int idx = 0; idx < count; idx++) {
                    securityTypes[idx] = IpoListResponse.valueOf(types[idx]
                            .trim());
                    if (securityTypes[idx] == null) {
                        securityTypes[idx] = IpoListResponse.STOCK;
                    }
                }
                return securityTypes;
            }
        }, null, true);
    }

    static Market[] getMarkerTypes(final int secCode) {
        if (secCode == 0) {
            return DEFAULT_MARKERS;
        }
        final DataRecord indicator = findIndicator(secCode);
        if (indicator == null) {
            return DEFAULT_MARKERS;
        }
        // Same pattern as getSecurityTypes, using field 210004 and the cache key as spelled; null
        // mappings become UNDEFINED.
        return indicator.computeCached("markertTypes", new Transformer2<DataRecord, Market[]>() {
            @Override
            public Market[] apply(final DataRecord source) {

                final String[] types = (String[]) source
                        .getValue(210004);
                final int count = types.length;
                final Market[] marketTypes = new Market[count];
                for (int idx = 0; idx < count; idx++) {
                    marketTypes[idx] = Market.valueOf(types[idx].trim());
                    if (marketTypes[idx] == null) {
                        marketTypes[idx] = Market.UNDEFINED;
                    }
                }
                return marketTypes;
            }
        }, null, true);
    }

    /**
     * Uses findFirst over the indicatorMaster data for Market.HK and matches field 30007 against
     * secCode. Every caller in this class treats null as "no record".
     */
    static DataRecord findIndicator(final int secCode) {
        return AppHolder.currentApp().<DataRecord> getDataMaster(
                "indicatorMaster", Market.HK)
                .findFirst(new Selector<DataRecord, Boolean>() {
                    @Override
                    public Boolean apply(final DataRecord input) {
                        return input.getInt(30007) == secCode;
                    }
                });
    }

    static final boolean isPrimaryTypeCode(final short typeCode) {
        return (typeCode == 17201
                || typeCode == 17205
                || typeCode == 17220
                || typeCode == 20529
                || typeCode == 20533 || typeCode == 20548);
    }

    static final boolean isSecondaryTypeCode(final short typeCode) {
        return (typeCode == 21553
                || typeCode == 21557 || typeCode == 21572
                || typeCode == 29745
                || typeCode == 29749 || typeCode == 29764);
    }

    /**
     * True when MdfUtils.marketIdOf gives market id 10.
     */
    static final boolean isSpecialType(final int code) {
        return MdfUtils.marketIdOf(code) == 10;
    }

    /**
     * Like the two flag checks below: code 0 counts as set, and otherwise the record must exist
     * and its field must equal exactly 1.
     */
    static boolean isFirstFlagSet(final int secCode) {
        if (secCode == 0) {
            return true;
        }
        final ProductInfo product = findIndicator(secCode);
        return product != null && product.getInt(0x2710) == 1;
    }

    static boolean isSecondFlagSet(final int secCode) {
        if (secCode == 0) {
            return true;
        }
        final ProductInfo product = findIndicator(secCode);
        return product != null && product.getInt(0x2711) == 1;
    }

    static boolean isThirdFlagSet(final int secCode) {
        if (secCode == 0) {
            return true;
        }
        final ProductInfo product = findIndicator(secCode);
        return product != null && product.getInt(0x2712) == 1;
    }

    static boolean isKnownIndicator(final int secCode) {
        // Code 0 is always known and needs no lookup.
        if (secCode == 0) {
            return true;
        }

        final DataRecord indicator = findIndicator(secCode);
        return indicator != null;
    }

    /**
     * Only a monitor whose count is zero is marked loaded, with null. A missing monitor or a
     * non-zero count is left as it is.
     */
    static void clearProgressCallback(final ChartRequest chartRequest) {
        final Criteria.ProgressMonitor progressMonitor = (Criteria.ProgressMonitor) chartRequest
                .getByKey("cb.progress");
        if (progressMonitor != null && progressMonitor.getCount() == 0) {
            progressMonitor.markLoaded(null);
        }
    }

    static ChartRequest buildRequest(final List<AbstractModel> cartModels) {
        // Returns null for a null or empty list. Models that are not ChartInfoModel are skipped
        // but still take up an index, so the first-model rules apply only when index 0 is a
        // ChartInfoModel.
        if (cartModels == null || cartModels.isEmpty()) {
            return null;
        }

        final int count = cartModels.size();
        final ChartRequest chartRequest = new ChartRequest();
        final List keys = new ArrayList(count);
        final List tags = new ArrayList(count);
        final List dataTags = new ArrayList(count);
        final List scales = new ArrayList(count);

        for (int i = 0; i < count; i++) {
            final AbstractModel model = cartModels.get(i);
            if (model instanceof ChartInfoModel) {
                final ChartInfoModel chartInfo = (ChartInfoModel) cartModels
                        .get(i);
                final CharSequence key = chartInfo.getDisplayName();
                if (key != null) {
                    keys.add(key.toString());
                    tags.add(chartInfo.getTag());
                    dataTags.add(chartInfo.getDataTag());

                    // The first named model renames the request's default key, and every later one
                    // is added as a new name. If model 0 has no display name, no rename happens
                    // and the later names are only added.
                    if (i == 0) {
                        chartRequest.renameKey(null, key.toString());
                    } else {
                        chartRequest.addName(key.toString());
                    }

                    // scales grows in the same branch as keys, so index idx in scales matches
                    // index idx in keys in the loop below.
                    scales.add(Integer.valueOf(chartInfo.getScale()));
                }

                // Retain the first model's interval and index.
                if (i == 0) {
                    chartRequest.setPeriod(chartInfo.getInterval());
                    chartRequest.setSessionId(chartInfo.getIndex());
                }
            }
        }

        // keys, tags and dataTags grow only for ChartInfoModel entries that have a display name,
        // but each array is sized to count, so toArray leaves nulls in the trailing slots.
        // Example: three models where the second has no name give names {"a", "c", null}.
        chartRequest.setKeys((String[]) keys.toArray(new String[count]));
        chartRequest.setValues(tags.toArray(new Object[count]));
        chartRequest.putCriteria(dataTags.toArray(new Object[count]));

        // Only non-zero scales are attached, each under its name and position as req.indicator;
        // for example, scales {0, 2} attach 2 to the second key only.
        int idx = 0;
        for (final Iterator it = scales.iterator(); it.hasNext(); idx++) {
            final int scale = ((Integer) it.next()).intValue();

            if (scale != 0) {
                chartRequest.putAttributeAt(
                        (CharSequence) keys.get(idx), idx,
                        "req.indicator", scale);
            }
        }

        return chartRequest;
    }

    /**
     * Reads names from fields 1, 2 and 3, cuts a trailing three-character suffix that starts with
     * a dot (so "ABC.HK" becomes "ABC"), and sets all three captions when none of them is empty.
     */
    static boolean applyNames(final int secCode,
            final ChartInfoObserver model,
            final StockDataProvider stockDataProvider) {
        final int[] fields = { 1, 2, 3 };
        final String[] names = new String[fields.length];
        boolean valid = true;
        for (int idx = 0; idx < fields.length; idx++) {
            names[idx] = stockDataProvider.getString(fields[idx]);
            if (!ParseUtils.isEmptyString(names[idx])) {
                final String name = names[idx];

                // Drop a trailing ".xx" suffix.
                int len = name.length();
                if (len - 3 >= 0 && name.charAt(len - 3) == '.') {
                    names[idx] = name.subSequence(0, len - 3).toString();
                } else {
                    names[idx] = name;
                }
            } else {
                valid = false;
            }
            // Also fails when cutting the suffix leaves nothing; for example, a name of exactly
            // ".XX" becomes empty.
            valid &= !ParseUtils.isEmptyString(names[idx]);
        }

        // If any name is missing, one is chosen by the app locale (simplified Chinese takes the
        // first, traditional Chinese the second, anything else the third), then failing that the
        // first non-empty one, and it is used for all three captions. If every name is empty, the
        // captions become NONAME and the result is false.
        if (!valid) {
            String name = names[2];

            final Locale locale = AppHolder.currentApp().getLocale();
            if (locale == Locales.CHINESE_SIMPLIFIED) {
                name = names[0];
            } else if (locale == Locales.CHINESE_TRADITIONAL) {
                name = names[1];
            } else if (locale == Locales.ENGLISH) {
                name = names[2];
            }

            if (ParseUtils.isEmptyString(name)) {
                for (int idx = 0; idx < names.length; idx++) {
                    if (!ParseUtils.isEmptyString(names[idx])) {
                        name = names[idx];
                        break;
                    }
                }
            }

            if (ParseUtils.isEmptyString(name)) {
                MdfUtils.logDebug("MDFChartUtilities", "Error",
                        "Unable to find name for security: <" + secCode
                                + ">");
                model.setCaption("NONAME", "NONAME", "NONAME");
                return false;
            }
            model.setCaption(name, name, name);
        } else {
            model.setCaption(names[0], names[1], names[2]);
        }
        return true;
    }

    static <T extends TimedChartInfo> ChartInfoModel<T> applyDefaults(
            final int secCode, final ChartInfoModel<T> model) {
        // Only an unselected model is changed. Its label becomes the formatted code and its market
        // flags follow the id from marketIdOf, with ids 0 and 1 both setting the Shanghai flag.
        // The model is then marked selected, so a second call does nothing.
        if (!model.isSelected()) {
            model.setLabel(MdfUtils.toCode(secCode));
            final byte marketId = MdfUtils.marketIdOf(secCode);
            model.setHongKong(marketId == 2);
            model.setShanghai((marketId == 1)
                    || (marketId == 0));
            model.setUsMarket(marketId == 6);
            model.setFutures(marketId == 9);
            model.setSelected(true);
        }
        return model;
    }

    static <T extends TimedChartInfo> ChartInfoModel<T> populateChartInfo(
            final int secCode, final ChartInfoModel<T> model,
            final IMDFCacheEngine.CacheTable cacheTable) {

        // An already selected model, or a code that is missing from the cache table, comes back
        // unchanged.
        if (model.isSelected()) {
            return model;
        }

        final CharSequence code = MdfUtils.toCode(secCode);
        final T info = model.getInfo();
        final StockDataProvider data = (StockDataProvider) cacheTable
                .take(secCode, null);

        if (data == null) {
            return model;
        }

        try {
            model.setLabel(data.getDisplayName());
            MdfUtils.copyFields(data, model);

            // valid stays true unless the model is a ChartInfoObserver with StockChartInfo info
            // and applyNames fails. It decides whether the model is marked selected, so after a
            // failed name lookup a later call fills the model again.
            boolean valid = true;
            if (model instanceof ChartInfoObserver) {
                final ChartInfoObserver stockModel = (ChartInfoObserver) model;
                if (info instanceof StockChartInfo) {
                    final StockChartInfo stockInfo = (StockChartInfo) info;

                    valid = true;
                    valid &= applyNames(secCode, stockModel, data);
                    valid &= applySecondaryName(secCode, stockModel, data);

                    stockInfo.setLabel(data.getString(7));
                    stockInfo.setPrevClose(data.getDouble(100005));
                    stockInfo.setStartMillis(data.getQuoteData()
                            .getBaseTime());
                    stockInfo.setCursorIndex(data.getInt(30000));

                    stockInfo.setPivotValue(data
                            .getDouble(150001));
                    stockInfo.setTertiaryLabel(data
                            .getString(301));

                    stockInfo.setPeriodLabel(data
                            .getString(11));
                    // Look up the linked index of this security.
                    TextProvider indexProvider = (TextProvider) AppHolder
                            .currentApp().getLegacyDataMaster(
                                    13,
                                    Market.UNDEFINED);
                    if (indexProvider != null) {
                        // The text provider maps this security's code to another code. That code's
                        // cached record supplies the secondary label and, once its localized title
                        // is at least three characters long, the description, which is the title
                        // without its last three characters.
                        String indexCode = indexProvider.getText(code.toString());
                        StockDataProvider index = (StockDataProvider) cacheTable
                                .take(MdfUtils.parseCode(indexCode), null);
                        if (index != null) {
                            stockInfo.setSecondaryLabel(index.getDisplayName().toString());
                            if (!ParseUtils.isEmptyString(index.getLocalizedTitle().toString())
                                    && index.getLocalizedTitle().length() >= 3) {
                                stockInfo.setDescription(index.getLocalizedTitle().subSequence(0, index
                                        .getLocalizedTitle().length() - 3).toString());
                            }
                        }
                    }
                }
            }

            model.setSelected(valid);
            model.updateSecurityType();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return model;
    }

    /**
     * Always returns true. The note is field 6 when it is non-empty, and otherwise the formatted
     * code.
     */
    static boolean applySecondaryName(final int secCode,
            final ChartInfoObserver stockModel,
            final StockDataProvider stockDataProvider) {
        final String questCode = stockDataProvider.getString(6);

        if (!ParseUtils.isEmptyString(questCode)) {
            stockModel.getInfo().setNote(questCode);
        } else {
            stockModel.getInfo().setNote(MdfUtils.toCode(secCode).toString());
        }
        return true;

    }
}
