/*
 * Decodes incoming quote messages into per-code StockDataProvider objects held in the cache
 * engine, and encodes outgoing subscription, working-set and transaction requests. handleFull
 * dispatches each incoming message by field code to a handler. The handler reads a fixed sequence
 * of values from the body buffer, looks up the provider with cacheEngine.get(0, scode, null), and
 * writes raw and derived fields, mostly under synchronized(provider). Outgoing requests go through
 * handleIncremental, getSizeFor, getLength and handleDelete. RelatedCodes lists stored through
 * requestSingle/getFirstValue link an underlying code to the codes whose levels are recomputed
 * when its price arrives. Order-book blocks are buffered into a DataSet and merged into a
 * TickAppender on the application thread through post.
 */
package com.valletro.dataManager;

import cache.FloatProvider;
import cache.ProviderFactory;
import cache.ProviderInterface;
import cache.TextProvider;
import com.valletro.calculator.DataCalculator;
import com.valletro.calculator.cbbc.CBBCCal;
import com.valletro.calculator.cbbc.CBBCTechData;
import com.valletro.calculator.warrant.WarrantCal;
import com.valletro.calculator.warrant.WarrantTechData;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;
import com.valletro.struc.Market;
import com.valletro.util.DateUtils;
import com.valletro.util.DerivativeProvider;
import data.WarrantStaticData;
import model.CBBCStaticData;
import model.MarketData;
import com.valletro.util.ParseUtils;
import com.valletro.util.SymbolClassifier;
import com.valletro.util.SymbolClassifierFactory;
import app.core.AppHolder;
import app.feed.FeedSink;
import app.market.StockDataProvider;
import app.market.TickAppender;
import request.LevelRequest;
import request.ModeRequest;
import app.settings.Criteria;
import app.settings.WorkingSetHandler.RefCountedValue;
import app.trade.TxInfo;
import trading.TradingProfile;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stateless apart from what the superclass keeps: request bookkeeping (requestSingle,
 * getFirstValue, checkFlag) lives in ClientRequestHandler, and all market data lives in the cache
 * engine passed to each call.
 */
final class QuoteMessageHandler extends ClientRequestHandler {

    /**
     * Returned by getCodes; it holds 41 entries, starting with -1. It mixes the request codes that
     * handleIncremental encodes (1, 11, 21, 31, 32, 41, 81, 91, 101, 111) with the data codes that
     * handleFull decodes.
     */
    static final short[] SUPPORTED_CODES = {
        (short) -1, (short) 0x01, (short) 0x02, (short) 3, (short) 4, (short) 5, (short) 6, (short) 7, (short) 8, (short) 9, // W0 ~ W9
        (short) 10, (short) 11, (short) 12, (short) 81, (short) 82, (short) 83, (short) 91, (short) 92, (short) 93, (short) 21, // W10 ~ W19
        (short) 22, (short) 23, (short) 24, (short) 25, (short) 26, (short) 27, (short) 28, (short) 29, (short) 31, (short) 32, // W20 ~ W29
        (short) 33, (short) 41, (short) 42, (short) 43, (short) 101, (short) 102, (short) 103, (short) 104, (short) 105, (short) 111, // W30 ~ W39
        (short) 112, // W40
    };

    public QuoteMessageHandler() {
        // The handler registers under the name "DataHandler" with the superclass.
        super("DataHandler");
    }

    /**
     * Handles field 10. Body layout after the header: int code, byte level, float nominal (9
     * bytes). The whole record is read before the provider lookup, so the buffer advances
     * correctly even for unknown codes. The method returns 1 whether or not a provider exists.
     */
    private byte applyTradeUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        byte level = body.get();
        float nominal = body.getFloat();

        StockDataProvider provider = (StockDataProvider) cacheEngine.get(0, scode, null);

        if (provider != null) {
            synchronized (provider) {
                provider.setLevel(level);
                provider.setScale(nominal);

                // Field 100017 is recomputed from the scale just set and the current 100009 value,
                // so it must follow setScale; reversing the order would use the previous scale.
                provider.setFloat(100017,
                        DataCalculator.calculateFastChangePct(provider.getScale(), provider.getFloat(100009)));
            }
        }
        return 1;
    }

    /**
     * Derives the volume-ratio field 100015 and the hand-change field 100018 from the volume in
     * 60005. Only applyQuoteUpdate calls this, from inside its synchronized(quoteProvider) block,
     * which is why there is no lock here.
     */
    private byte updateVolumeRatios(IMDFCacheEngine cacheEngine, short code, StockDataProvider quoteProvider) {
        SymbolClassifier sc = SymbolClassifierFactory.getInstance();

        Calendar now = MdfUtils.now();
        int ratio;

        // The classifier falls back to HK when it cannot place the display name, so unresolved
        // codes take the HK elapsed-minute path.
        Market market = sc.resolveMarket(quoteProvider.getDisplayName(), Market.HK);

        switch (market) {
            case HK:
                // For HK the trading period is picked by today's date, and the minutes elapsed in
                // it become the ratio passed to calculateVolRatio.
                ratio = MdfUtils.periodByDate(now).getElapsedMinutes(now);
                break;

            case SZ:
            case SH:
                ratio = TradingProfile.SHANGHAI.getElapsedMinutes(now);
                break;

            default:
                // Any market other than HK, SZ or SH passes a ratio of 1.
                ratio = 1;
                break;
        }

        quoteProvider.setFloat(100015,
                (float) DataCalculator.calculateVolRatio(quoteProvider.getDisplayName().toString(), quoteProvider.getLong(60005),
                        ratio, quoteProvider.getInt(150000)));

        quoteProvider.setFloat(100018,
                (float) DataCalculator.calculateHandChangePct(quoteProvider.getLong(60005), quoteProvider.getLong(60002)));

        return 1;
    }

    /**
     * Handles field 29: it reads the int code and hands the rest of the body to readFreeText,
     * which consumes a short length and that many bytes.
     */
    private final byte handleFreeText(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
        return readFreeText(code, body, quoteProvider);
    }

    /**
     * Handles field 8, a 70-byte record: int code, then a run of values read only to skip them,
     * high and low floats, the short flag, the wcr float, two ints (up, lower) and the int update
     * frequency.
     */
    private byte applyDetailUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {

        //S code
        int scode = body.getInt();

        // These skipped reads must stay, each with its exact type. Removing or resizing one shifts
        // every later read, so high, low, flag and the rest would come from the wrong bytes.
        body.getShort();
        body.get();
        body.getFloat();
        body.get();
        body.getFloat();
        body.getFloat();
        body.getFloat();
        body.getFloat();
        body.getFloat();
        float high = body.getFloat();
        float low = body.getFloat();
        body.getLong();
        body.getInt();
        short flag = body.getShort();
        float wcr = body.getFloat();
        int up = body.getInt();
        int lower = body.getInt();

        //Update Frequency
        int updateFrequency = body.getInt();

        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);

        if (quoteProvider != null) {
            synchronized (quoteProvider) {

                // truncateToMonth derives a second value from the flag; it is stored in 30401 only
                // when positive, so zero or negative results leave the earlier 30401 in place.
                int flag2 = DateUtils.truncateToMonth(flag);

                quoteProvider.setFloat(100007, high);
                quoteProvider.setFloat(100008, low);
                // Each level is stored alongside its distance from a reference already held in the
                // provider. For example, lower = 120 with 100410 holding 100 gives 100403 = 20; up
                // = 150 with 100423 holding 140 gives 100424 = 10. Both ints are widened to float.
                quoteProvider.setFloat(100400, lower);
                quoteProvider.setFloat(100403, lower - quoteProvider.getFloat(100410));
                quoteProvider.setFloat(100422, up);
                quoteProvider.setFloat(100424, up - quoteProvider.getFloat(100423));
                // The same wcr value is written to both 100409 and 100421; handleWarrantBatch does
                // the same with its purSt value.
                quoteProvider.setFloat(100409, wcr);
                quoteProvider.setFloat(100421, wcr);
                quoteProvider.setInt(30400, flag);
                quoteProvider.setRefreshRate(updateFrequency);

                if (flag2 > 0) {
                    quoteProvider.setInt(30401, flag2);
                }
            }
        }
        return 1;
    }

    /**
     * Handles field 7: int code, a skipped short and byte, float lower, int update frequency (15
     * bytes). Only field 100413 and the refresh rate change.
     */
    private byte applyBidLevelUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        body.getShort();
        body.get();
        float lower = body.getFloat();
        int updateFrequency = body.getInt();

        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);

        if (quoteProvider != null) {
            synchronized (quoteProvider) {
                quoteProvider.setFloat(100413, lower);
                quoteProvider.setRefreshRate(updateFrequency);
            }
        }
        return 1;
    }

    /**
     * Handles field 9: int code, float upper, one skipped float, int update frequency (16 bytes).
     * The upper value goes to 100420, the counterpart of the 100413 value set by
     * applyBidLevelUpdate.
     */
    private byte applyAskLevelUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        float upper = body.getFloat();
        body.getFloat();
        int updateFrequency = body.getInt();

        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);

        if (quoteProvider != null) {
            synchronized (quoteProvider) {
                quoteProvider.setFloat(100420, upper);
                quoteProvider.setRefreshRate(updateFrequency);
            }
        }
        return 1;
    }

    /**
     * Reads a 48-byte quote block (float, long, long, float, long, three ints, float) before
     * looking at the provider. handleQuoteBatch depends on that order to stay aligned when a code
     * has no provider.
     */
    private byte applyQuoteFields(short code, ByteBuffer body, StockDataProvider quoteProvider) {
        float nominal = body.getFloat();
        long vol = body.getLong();
        long turnover = body.getLong();
        float vwap = body.getFloat();
        long lot2 = body.getLong();
        int b = body.getInt();
        int s = body.getInt();
        int u = body.getInt();
        float wcr = body.getFloat();
        if (quoteProvider != null) {
            synchronized (quoteProvider) {
                quoteProvider.setFloat(100009, nominal);
                // 60007 receives the volume increment only when a previous volume exists and the
                // new one is larger. Example: stored 1000, incoming 1500 gives 60007 = 500. On the
                // first update (stored 0), or when the volume is unchanged or lower, 60007 keeps
                // its old value.
                if (quoteProvider.getLong(60005) != 0L) {
                    if (quoteProvider.getLong(60005) < vol) {
                        quoteProvider.setLong(60007, (vol - quoteProvider.getLong(60005)));
                    }
                }
                //Volume
                quoteProvider.setLong(60005, vol);
                //Turnover
                quoteProvider.setLong(60006, turnover);

                quoteProvider.setFloat(100022, vwap);

                quoteProvider.setLong(60004, lot2);

                quoteProvider.setInt(30002, b);
                quoteProvider.setInt(30003, s);
                quoteProvider.setInt(30004, u);

                // Here 100018 takes the wire value as is; applyQuoteData and updateVolumeRatios
                // compute the same field with calculateHandChangePct instead.
                quoteProvider.setFloat(100018, wcr);
            }
        }
        return 1;
    }

    /**
     * Handles field 43: a single int code followed by the 48-byte block that applyQuoteFields
     * reads.
     */
    private byte handleQuoteFields(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
        return applyQuoteFields(code, body, quoteProvider);
    }

    /**
     * Encodes request code 41: a sequence byte, an int count and one int id per column, the 5 + 4n
     * bytes that sizeForDetail reserves. Three columns give 17 bytes.
     */
    private final byte writeCodeList(short code, ByteBuffer buffer, Criteria request) {

        String[] columns = request.getColumns();
        super.writeByte(buffer, MdfUtils.nextSequence());

        int length = columns.length;
        buffer.putInt(length);
        for (int i = 0; i < length; i++) {
            buffer.putInt(super.getIdByName(columns[i]));
        }
        return 1;
    }

    /**
     * Handles field 42: a format byte, an int count, then per record an int code plus a 48-byte
     * quote block. Only the provider of the last record gets setDefaultShort, and none does if
     * that last code is not cached.
     */
    private byte handleQuoteBatch(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        super.readByte(body);
        int length = body.getInt();

        StockDataProvider quoteProvider = null;
        for (int i = 0; i < length; i++) {
            int scode = body.getInt();
            quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
            applyQuoteFields(code, body, quoteProvider);
        }
        if (quoteProvider != null) {
            quoteProvider.setDefaultShort(code);
        }
        return 1;
    }

    /**
     * Writes the six basic price and volume fields; applyQuoteUpdate calls it while holding the
     * provider's lock.
     */
    private byte setPriceFields(IMDFCacheEngine cacheEngine, short code, StockDataProvider quoteProvider, float high, float low, float nominal, float open, long vol, long turnover) {
        quoteProvider.setFloat(100007, high);
        quoteProvider.setFloat(100008, low);
        quoteProvider.setFloat(100009, nominal);
        quoteProvider.setFloat(100006, open);
        quoteProvider.setLong(60005, vol);
        quoteProvider.setLong(60006, turnover);
        return 1;
    }

    /**
     * Handles fields 2 and 12. After a format byte and an int count, each record holds: the int
     * code, the 45-byte applyQuoteData block, a long, a byte level count, the bid block, the rate
     * block, two floats, an order flag byte, and 26 more bytes when that flag is '1'. One int
     * refresh rate closes the message. Every read happens whether or not the code is cached, so
     * later records stay aligned.
     */
    private byte handleWarrantBatch(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        super.readByte(body);
        int length = body.getInt();

        int[] sCodes = new int[length];
        // The two tech-data holders are shared by all records and cleared just before each
        // updateWarrantTech call, so one record's results never leak into the next.
        WarrantTechData warrantTechData = new WarrantTechData();
        CBBCTechData cbbcTechData = new CBBCTechData();

        SymbolClassifier sc = SymbolClassifierFactory.getInstance();

        boolean isIndex = false;
        StockDataProvider lastProvider = null;
        for (int i = 0; i < length; i++) {
            int scode = body.getInt();
            sCodes[i] = scode;
            StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);

            // Passing false skips the volume-increment logic for 60007, which is overwritten just
            // below with the long read from the record.
            applyQuoteData(code, body, quoteProvider, false);

            long outstandingWarrant = body.getLong();

            byte bidCount = body.get();

            boolean isSZSH;
            if (quoteProvider != null) {
                synchronized (quoteProvider) {
                    quoteProvider.setLong(60007, outstandingWarrant);
                }

                // update relative to index
                updateRelativeToIndex(cacheEngine, quoteProvider.getDisplayName().toString(), quoteProvider);
                Market market = sc.resolveMarket(quoteProvider.getDisplayName(), Market.HK);

                // The SZ/SH result is passed as the isCBBC argument of applyBidLevels and
                // applyRateArray. For those markets, and for index codes, prices are read from the
                // wire; for others they come from the spread table.
                isSZSH = market == Market.SZ || market == Market.SH;
                isIndex = sc.isIndexCode(quoteProvider.getDisplayName());
            } else {
                isSZSH = false;
            }

            // Both blocks must be read even when quoteProvider is null, because the base and pe
            // floats that follow sit after them in the buffer.
            applyBidLevels(code, body, quoteProvider, bidCount, isSZSH, isIndex);
            applyRateArray(code, body, quoteProvider, bidCount, isSZSH, isIndex);

            float base = body.getFloat();
            float pe = body.getFloat();
            if (quoteProvider != null) {
                synchronized (quoteProvider) {
                    quoteProvider.setFloat(100309, base);
                    // Here 100017 is computed from the pe float read from the record, while
                    // handleFuturesUpdate and applyTradeUpdate use the provider's scale.
                    quoteProvider.setFloat(100017, DataCalculator.calculateFastChangePct(pe, quoteProvider.getFloat(100009)));

                    String codeDesp = quoteProvider.getDisplayName().toString();

                    boolean isFund = sc.isFundCode(codeDesp);
                    boolean isWarrant = sc.isWarrantCode(codeDesp);
                    isIndex = sc.isIndexCode(codeDesp);
                    if (isFund || isWarrant || isIndex) {
                        // A missing name in 301 is filled from the TextProvider held by legacy
                        // data master 13, keyed by the display code. Once set, it is not refreshed
                        // on later messages.
                        if (ParseUtils.isEmptyString(quoteProvider.getString(301))) {
                            TextProvider namProvider = (TextProvider) AppHolder.currentApp().getLegacyDataMaster(13, Market.UNDEFINED);
                            quoteProvider.setString(301, namProvider.getDisplayText(codeDesp));
                        }
                        // Index codes only get the 100412 level from 100009 and 100309. Funds and
                        // warrants go to updateWarrantTech with the base float as the underlying
                        // price. A fund reaches it with isWarrant false and therefore takes the
                        // CBBC branch.
                        if (!isFund && !isWarrant) {
                            if (isIndex) {
                                quoteProvider.setFloat(100412, DataCalculator.calculateFuturesHiLoLevel(quoteProvider.getFloat(100009), quoteProvider.getFloat(100309)));
                            }
                        } else {
                            warrantTechData.clear();
                            cbbcTechData.clear();
                            updateWarrantTech(isWarrant, warrantTechData, cbbcTechData, codeDesp, quoteProvider, quoteProvider.getString(301), base);
                        }
                    }
                }
            }
            // The flag byte is compared with the character '1'; any other value means no 26-byte
            // order block follows.
            int orderUpdate = body.get();
            if ((char) orderUpdate == '1') {
                body.getInt();
                short flag = body.getShort();
                float purSt = body.getFloat();
                int open = body.getInt();
                int scale = body.getInt();
                float upper = body.getFloat();
                float lower = body.getFloat();

                if (quoteProvider != null) {

                    int flag2 = DateUtils.truncateToMonth(flag);

                    // These mappings mirror applyDetailUpdate, with scale in place of lower and
                    // open in place of up. They also set both limit fields (100413, 100420) that
                    // applyBidLevelUpdate and applyAskLevelUpdate set separately.
                    quoteProvider.setFloat(100400, scale);
                    quoteProvider.setFloat(100403, scale - quoteProvider.getFloat(100410));
                    quoteProvider.setFloat(100422, open);
                    quoteProvider.setFloat(100424, open - quoteProvider.getFloat(100423));
                    quoteProvider.setFloat(100409, purSt);
                    quoteProvider.setFloat(100421, purSt);
                    quoteProvider.setFloat(100413, lower);
                    quoteProvider.setFloat(100420, upper);
                    quoteProvider.setInt(30400, flag);
                    if (flag2 > 0) {
                        quoteProvider.setInt(30401, flag2);
                    }
                }
            }
            if (quoteProvider != null) {
                synchronized (quoteProvider) {
                    // The ratio is recomputed after both level arrays (210003 from applyBidLevels,
                    // 210004 from applyRateArray) have been replaced for this record.
                    quoteProvider.setFloat(100022,
                            (float) DataCalculator.calculateRateRatio((long[]) quoteProvider.getObject(210003), (long[]) quoteProvider.getObject(210004)));

                    SymbolClassifier classifier = SymbolClassifierFactory.getInstance();

                    Calendar date = Calendar.getInstance();

                    Market market = classifier.resolveMarket(quoteProvider.getDisplayName(), Market.HK);

                    int ratio;

                    switch (market) {
                        case HK:
                            // For HK the trading period is chosen by the code itself (periodOf),
                            // not by date as in applyQuoteData and updateVolumeRatios.
                            ratio = MdfUtils.periodOf(sCodes[i]).getElapsedMinutes(date);
                            break;

                        case SZ:
                        case SH:
                            ratio = TradingProfile.SHANGHAI.getElapsedMinutes(date);
                            break;

                        default:
                            ratio = 1;
                            break;
                    }

                    quoteProvider.setFloat(100015,
                            (float) DataCalculator.calculateVolRatio(quoteProvider.getDisplayName().toString(), quoteProvider.getLong(60005),
                                    ratio, quoteProvider.getInt(150000)));

                    quoteProvider.setFloat(100018,
                            (float) DataCalculator.calculateHandChangePct(quoteProvider.getLong(60005), quoteProvider.getLong(60002)));

                    // The aggregates 60012 to 60016 are derived from the arrays written by
                    // applyBidLevels (210001 prices, 210003 volumes) and applyRateArray (210002
                    // prices, 210004 volumes), so they must come after both calls.
                    quoteProvider.setLong(60012, DataCalculator.calculateRateVolumeDiff((long[]) quoteProvider.getObject(210003), (long[]) quoteProvider.getObject(210004)));
                    quoteProvider.setLong(60015, DataCalculator.calculateRateBidVolume((long[]) quoteProvider.getObject(210003)));
                    quoteProvider.setLong(60013, DataCalculator.calculateRateBidTurnover((float[]) quoteProvider.getObject(210001), (long[]) quoteProvider.getObject(210003)));
                    quoteProvider.setLong(60016, DataCalculator.calculateRateAskVolume((long[]) quoteProvider.getObject(210004)));
                    quoteProvider.setLong(60014, DataCalculator.calculateRateAskTurnover((float[]) quoteProvider.getObject(210002), (long[]) quoteProvider.getObject(210004)));
                    lastProvider = quoteProvider;
                }
            }
        }
        // The single trailing refresh rate and the default short go only to the last cached
        // provider of the batch.
        int refreshRate = body.getInt();
        if (lastProvider != null) {
            lastProvider.setRefreshRate(refreshRate);
            lastProvider.setDefaultShort(code);
        }
        return 1;
    }

    /**
     * Encodes request codes 1 and 11. It writes a sequence byte, the level, a minute byte from the
     * application attribute (5 when unset), an int count, then a column id and a working-set id
     * per entry: 7 + 8n bytes, the same as sizeForCodeVolume. For code 1 each column is also
     * recorded in the RelatedCodes list of its working set, which handleNominalUpdate later reads.
     */
    private byte writeSubscriptionRequest(short code, ByteBuffer buffer, LevelRequest request) {

        clearMessage(code);
        boolean indexCodeCaching = code == 11 ? false : true;
        super.writeByte(buffer, MdfUtils.nextSequence());
        buffer.put(request.level);
        buffer.put(((Byte) AppHolder.currentApp().getAttribute("MINUTE_OF_LAST_NOMINAL_REQ", Byte.valueOf((byte) 5))).byteValue());
        int length = request.getColumns().length;
        buffer.putInt(length);

        for (int i = 0; i < length; i++) {
            // A name that getIdByName cannot resolve (-1) is sent as 0. A 0 column never looks up
            // a working set, so it goes out with working-set id -1.
            int columnCode = super.getIdByName(request.codeArray[i]);
            int workingSetCode = -1;

            if (columnCode == -1) {
                columnCode = 0;
            }

            if (columnCode != 0) {
                String[] aliases = request.symbols;
                if (aliases != null && i < aliases.length) {
                    String workingSet = aliases[i];

                    //if working set is exist
                    if (workingSet != null) {
                        workingSetCode = super.getIdByName(workingSet);
                    }
                }
            }

            buffer.putInt(columnCode);
            buffer.putInt(workingSetCode);

            // Only code 1 maintains relations; code 11 sends the same bytes without touching
            // RelatedCodes.
            if (indexCodeCaching) {
                // index code caching
                if (workingSetCode != 0) {
                    RelatedCodes relatedCode = (RelatedCodes) getFirstValue(code, (byte) 0, workingSetCode);

                    if (relatedCode == null) {
                        RelatedCodes relatedCodesReqestArg = new RelatedCodes();
                        relatedCodesReqestArg.addId(columnCode);
                        // The first column seen for a working set creates and registers the list
                        // through requestSingle; later columns for the same working set are
                        // appended to the existing list.
                        requestSingle(code, workingSetCode, (byte) 0, relatedCodesReqestArg); // request single and maintain the relation of codes
                    } else {
                        relatedCode.addId(columnCode);
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Handles field 3: int code, the 45-byte applyQuoteData block, int refresh rate. The refresh
     * rate is read before the null check so the body is fully consumed. Passing true enables the
     * 60007 volume-increment logic in applyQuoteData.
     */
    private byte handleFuturesUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        boolean isWarrant = false;
        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
        applyQuoteData(code, body, quoteProvider, true);
        int refreshRate = body.getInt();
        if (quoteProvider == null) {
            return 1;
        }

        SymbolClassifier sc = SymbolClassifierFactory.getInstance();

        synchronized (quoteProvider) {

            // 100017 is taken from the provider's scale and the nominal that applyQuoteData has
            // just stored.
            quoteProvider.setFloat(100017,
                    DataCalculator.calculateFastChangePct(quoteProvider.getScale(), quoteProvider.getFloat(100009)));

            // update relative to index
            updateRelativeToIndex(cacheEngine, quoteProvider.getDisplayName().toString(), quoteProvider);

            // Field 301 holds the underlying's code string. It is parsed to look up the underlying
            // provider, and the derived levels are computed only when that provider is cached.
            String und = quoteProvider.getString(301);
            if (und != null && und.length() > 0) {
                StockDataProvider underlyingProvider = (StockDataProvider) cacheEngine.get(0, MdfUtils.parseCode(und), null);
                if (underlyingProvider != null) {

                    String codeDesp = quoteProvider.getDisplayName().toString();

                    if (sc.isIndexCode(codeDesp)) {
                        quoteProvider.setFloat(100412, DataCalculator.calculateFuturesHiLoLevel(quoteProvider.getFloat(100009), quoteProvider.getFloat(100309)));
                    } else if (sc.isFundCode(codeDesp) || (isWarrant = sc.isWarrantCode(codeDesp))) {
                        WarrantTechData warrantTechData = new WarrantTechData();
                        CBBCTechData cbbcTechData = new CBBCTechData();
                        warrantTechData.clear();
                        cbbcTechData.clear();
                        updateWarrantTech(isWarrant, warrantTechData, cbbcTechData, codeDesp, quoteProvider, quoteProvider.getString(301), underlyingProvider.getFloat(100009));
                    }
                }
            }

            quoteProvider.setRefreshRate(refreshRate);
            return 1;
        }
    }

    /**
     * Refreshes one related code after its source quote changed. It copies the source nominal into
     * the target's 100309 and, for HK codes only, recomputes the index level or the warrant and
     * CBBC data. It returns 0 when the target is not cached.
     */
    private byte updateRelatedLevels(IMDFCacheEngine cacheEngine, short code, StockDataProvider sourceProvider, int scode) {

        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
        if (quoteProvider == null) {
            return 0;
        }

        synchronized (quoteProvider) {
            float curQuoteNominal = sourceProvider.getFloat(100009);
            float targetNominal = quoteProvider.getFloat(100009);

            quoteProvider.setFloat(100309, curQuoteNominal);

            // The display string comes from the numeric code through MdfUtils.toCode, not from the
            // provider's display name as elsewhere.
            String disp = MdfUtils.toCode(scode).toString();

            SymbolClassifier sc = SymbolClassifierFactory.getInstance();

            Market market = sc.resolveMarket(disp, Market.HK);

            switch (market) {
                case HK:
                    if (sc.isIndexCode(disp)) {
                        quoteProvider.setFloat(100412, DataCalculator.calculateFuturesHiLoLevel(targetNominal, curQuoteNominal));
                        break;
                    }
                    // Reads as (neither fund nor warrant) or (no underlying in 301): either case
                    // skips the tech update.
                    if (!sc.isFundCode(disp) && !sc.isWarrantCode(disp) || quoteProvider.getString(301) == null) {
                        break;
                    }
                    WarrantTechData warrantTechData = new WarrantTechData();
                    CBBCTechData cbbcTechData = new CBBCTechData();
                    warrantTechData.clear();
                    cbbcTechData.clear();
                    updateWarrantTech(sc.isWarrantCode(disp), warrantTechData, cbbcTechData, disp, quoteProvider, quoteProvider.getString(301), curQuoteNominal);
                    break;

                default:
                    break;
            }
            return 1;
        }
    }

    /**
     * Request code 111 is encoded exactly like codes 81 and 91, so it also registers related
     * codes.
     */
    private byte writeCodeRequest(short code, ByteBuffer buffer, Criteria request) {
        return writeCodePairs(code, buffer, request);
    }

    /**
     * Handles field 112: a format byte, an int count, then per record an int code, a float and two
     * longs (24 bytes), and one trailing int refresh rate. Unlike the other batch handlers it
     * writes without locking and computes no derived fields.
     */
    private byte handleTradeBatch(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        super.readByte(body);
        int length = body.getInt();

        StockDataProvider quoteProvider = null;
        for (int i = 0; i < length; i++) {
            int scode = body.getInt();
            quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
            float nominal = body.getFloat();
            long vol = body.getLong();
            long turnover = body.getLong();
            if (quoteProvider != null) {
                quoteProvider.setFloat(100009, nominal);
                quoteProvider.setLong(60005, vol);
                quoteProvider.setLong(60006, turnover);
            }

        }
        int refreshRate = body.getInt();
        if (quoteProvider != null) {
            quoteProvider.setRefreshRate(refreshRate);
            quoteProvider.setDefaultShort(code);
        }
        return 1;
    }

    /**
     * Encodes request code 21. It looks up the existing entry before calling requestSingle, so the
     * reference count reflects earlier requests only. When one already exists the tick appenders
     * are marked and 5 is returned with nothing written. Otherwise the method writes seq, level,
     * int code and short size, the 8 bytes sizeFixedEight reserves.
     */
    private byte writeWorkingRequest(IMDFCacheEngine cacheEngine, short code, ByteBuffer buffer, LevelRequest request) {
        int scode = super.getIdByName(request.codeArray[0]);

        byte seq = MdfUtils.nextSequence();

        RefCountedValue existedRequest = (RefCountedValue) super.getFirstValue(code, (byte) 0, scode);

        // This registers the (21, 0, code) entry that handleOrderUpdate later tests with checkFlag
        // before accepting incremental records.
        super.requestSingle(code, scode, (byte) 0, null);

        if (existedRequest != null && existedRequest.getRefCount() >= 1) {
            // already working set
            TickAppender tickAppender = (TickAppender) cacheEngine.get(61, scode, null);
            if (tickAppender != null) {
                tickAppender.setPropagated(true);
            }

            tickAppender = (TickAppender) cacheEngine.get(62, scode, null);
            if (tickAppender != null) {
                tickAppender.setPropagated(false);
                tickAppender.setPropagated(true);
            }

            super.logWithIds("IGNORE", "Already working", code, (byte) 0, scode);

            return 5;
        } else {
            // new request. cache for further usage
            super.requestSingle((short) 22, scode, seq, null);

            TickAppender tickAppender = (TickAppender) cacheEngine.get(61, scode, null);
            if (tickAppender != null) {
                tickAppender.setPropagated(true);
            }

            tickAppender = (TickAppender) cacheEngine.get(62, scode, null);
            if (tickAppender != null) {
                tickAppender.setPropagated(false);
            }
        }

        super.writeByte(buffer, seq);
        buffer.put(request.level);
        buffer.putInt(scode);
        buffer.putShort(request.size);

        return 1;
    }

    /**
     * Field 12 uses exactly the same layout as field 2.
     */
    private byte handleWarrantRequest(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        return handleWarrantBatch(cacheEngine, code, body);
    }

    /**
     * Reads a short count followed by that many shorts. The count is signed, so zero or a negative
     * value reads nothing more and leaves 210008 unchanged. The whole array is read before the
     * null check to keep the buffer aligned.
     */
    private byte applyListingFlags(short code, ByteBuffer body, StockDataProvider quoteProvider) {
        int size = body.getShort();
        if (size > 0) {
            short[] listingFlags = new short[size];
            for (int i = 0; i < listingFlags.length; i++) {
                listingFlags[i] = body.getShort();
            }

            if (quoteProvider != null) {
                synchronized (quoteProvider) {
                    quoteProvider.setObject(210008, listingFlags);
                }
            }
        }
        return 1;
    }

    /**
     * Handles field 25: an int code followed by the listing-flag array.
     */
    private byte handleListingFlags(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
        return applyListingFlags(code, body, quoteProvider);
    }

    /**
     * Reads a float spread, then one float and one long per level. When isCBBC or isIndex is set
     * the float is a price; otherwise it is cast to an int id and the prices come from
     * FloatProvider.getValuesUp(spread) on legacy data master 16. In that case the price array
     * length is whatever the provider returns. level is a signed byte, so a negative value makes
     * new int[level] throw NegativeArraySizeException.
     */
    private byte applyRateArray(short code, ByteBuffer body, StockDataProvider quoteProvider, byte level, boolean isCBBC, boolean isIndex) {
        float spread = body.getFloat();
        int[] marketId = new int[level];

        float[] price = null;

        if (isCBBC || isIndex) {
            price = new float[level];
        } else {
            FloatProvider rateJumpProvider = (FloatProvider) AppHolder.currentApp().getLegacyDataMaster(16, Market.UNDEFINED);
            price = rateJumpProvider.getValuesUp(spread);
        }

        long[] volume = new long[level];
        for (int k = 0; k < level; k++) {
            if (isCBBC || isIndex) {
                price[k] = body.getFloat();
            } else {
                marketId[k] = (int) body.getFloat();
            }
            volume[k] = body.getLong();
        }

        if (quoteProvider != null) {
            synchronized (quoteProvider) {
                quoteProvider.setObject(210002, price);
                quoteProvider.setObject(210004, volume);
                quoteProvider.setObject(210006, marketId);
                // After replacing its own side, the ratio 100022 is recomputed against the other
                // side's 210003 array, which applyBidLevels may or may not have set yet.
                quoteProvider.setFloat(100022,
                        (float) DataCalculator.calculateRateRatio((long[]) quoteProvider.getObject(210003), (long[]) quoteProvider.getObject(210004)));
            }
        }
        return 1;
    }

    /**
     * Handles fields 5 and 28: int code, byte level, the rate block, int refresh rate. It then
     * recomputes only the aggregates that depend on 210002 and 210004, plus 60012.
     */
    private byte handleRateUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        byte level = body.get();
        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);

        boolean isSZSH = false;
        boolean isIndex = false;
        if (quoteProvider != null) {
            isSZSH = isSzOrShMarket(quoteProvider.getDisplayName());
            isIndex = SymbolClassifierFactory.getInstance().isIndexCode(quoteProvider.getDisplayName());
        }
        byte result = applyRateArray(code, body, quoteProvider, level, isSZSH, isIndex);
        int refreshRate = body.getInt();
        if (quoteProvider != null) {
            synchronized (quoteProvider) {
                quoteProvider.setLong(60012, DataCalculator.calculateRateVolumeDiff((long[]) quoteProvider.getObject(210003), (long[]) quoteProvider.getObject(210004)));
                quoteProvider.setLong(60016, DataCalculator.calculateRateAskVolume((long[]) quoteProvider.getObject(210004)));
                quoteProvider.setLong(60014, DataCalculator.calculateRateAskTurnover((float[]) quoteProvider.getObject(210002), (long[]) quoteProvider.getObject(210004)));
                quoteProvider.setRefreshRate(refreshRate);

            }
        }
        return result;
    }

    /**
     * Same pattern as applyListingFlags, storing the array under 210007: a short count, then that
     * many shorts, with zero or negative counts ignored.
     */
    private byte applyFlagsArray(short code, ByteBuffer body, StockDataProvider quoteProvider) {
        int size = body.getShort();
        if (size > 0) {
            short[] timeIndices = new short[size];
            for (int i = 0; i < timeIndices.length; i++) {
                timeIndices[i] = body.getShort();
            }
            if (quoteProvider != null) {
                synchronized (quoteProvider) {
                    quoteProvider.setObject(210007, timeIndices);
                }
            }
        }
        return 1;
    }

    private byte handleFlagsUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
        return applyFlagsArray(code, body, quoteProvider);
    }

    /**
     * Mirror of applyRateArray for the other side. It uses getValuesDown for the derived prices
     * and stores 210001, 210003 and 210005. A zero level is logged as an error but still stored,
     * as empty volume and id arrays.
     */
    private byte applyBidLevels(short code, ByteBuffer body, StockDataProvider quoteProvider, byte level, boolean isCBBC, boolean isIndex) {
        float spread = body.getFloat();

        int[] marketId = new int[level];
        long[] volume = new long[level];
        float[] price = null;

        if (isCBBC || isIndex) {
            price = new float[level];
        } else {
            FloatProvider rateJumpProvider = (FloatProvider) AppHolder.currentApp().getLegacyDataMaster(16, Market.UNDEFINED);
            price = rateJumpProvider.getValuesDown(spread);
        }

        if (level == 0) {
            logEvent("ERROR", "Level should not be zero for :" + (quoteProvider != null ? quoteProvider.getDisplayName() : "unknown"));
        }
        for (int j = 0; j < level; j++) {
            if (isCBBC || isIndex) {
                price[j] = body.getFloat();
            } else {
                marketId[j] = (int) body.getFloat();
            }
            volume[j] = body.getLong();
        }

        if (quoteProvider != null) {
            synchronized (quoteProvider) {
                quoteProvider.setObject(210001, price);
                quoteProvider.setObject(210003, volume);
                quoteProvider.setObject(210005, marketId);
                quoteProvider.setFloat(100022,
                        (float) DataCalculator.calculateRateRatio((long[]) quoteProvider.getObject(210003), (long[]) quoteProvider.getObject(210004)));
            }
        }
        return 1;
    }

    /**
     * Handles fields 4 and 27: int code, byte level, the bid block, int refresh rate. It then
     * recomputes only the aggregates that depend on 210001 and 210003, plus 60012.
     */
    private byte handleBidUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        byte level = body.get();
        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);

        boolean isSZSH = false;
        boolean isIndex = false;
        if (quoteProvider != null) {
            isSZSH = isSzOrShMarket(quoteProvider.getDisplayName());
            isIndex = SymbolClassifierFactory.getInstance().isIndexCode(quoteProvider.getDisplayName());
        }
        byte result = applyBidLevels(code, body, quoteProvider, level, isSZSH, isIndex);
        int refreshRate = body.getInt();
        if (quoteProvider != null) {
            synchronized (quoteProvider) {
                quoteProvider.setLong(60012, DataCalculator.calculateRateVolumeDiff((long[]) quoteProvider.getObject(210003), (long[]) quoteProvider.getObject(210004)));
                quoteProvider.setLong(60015, DataCalculator.calculateRateBidVolume((long[]) quoteProvider.getObject(210003)));
                quoteProvider.setLong(60013, DataCalculator.calculateRateBidTurnover((float[]) quoteProvider.getObject(210001), (long[]) quoteProvider.getObject(210003)));
                quoteProvider.setRefreshRate(refreshRate);

            }
        }
        return result;
    }

    /**
     * Consumes a short length and that many bytes, logging the length. Nothing is written to the
     * provider; the read only moves the buffer past the text so later sections line up. Zero or
     * negative lengths read no bytes.
     */
    private final byte readFreeText(short code, ByteBuffer body, StockDataProvider quoteProvider) {

        short len = body.getShort();

        logEvent("FREETEXT", "Len:" + (int) len);

        if (len > 0) {
            byte[] text = new byte[len];
            body.get(text);
            new String(text);
        }
        return 1;
    }

    /**
     * Encodes request code 31: a sequence byte, the int code of the first entry and a count byte,
     * the 6 bytes sizeFixedSix reserves.
     */
    private final byte writeTxRequest(IMDFCacheEngine cacheEngine, short code, ByteBuffer buffer, ModeRequest request) {

        super.writeByte(buffer, MdfUtils.nextSequence());
        buffer.putInt(super.getIdByName(request.codeArray[0]));
        buffer.put(request.count);

        return 1;
    }

    /**
     * Handles field 33, the reply to a code-32 gap request. It reads a format byte and an int
     * code, then merges the order-book block into tick appender 61 without setting 60007.
     */
    private byte handleRequestLevel(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        super.readByte(body);

        int scode = body.getInt();
        TickAppender tickAppender = (TickAppender) cacheEngine.get(61, scode, null);
        return applyOrderBook(code, body, scode, tickAppender, false, null);
    }

    /**
     * Encodes request code 32, asking for the sequence gap between appender 61 and appender 62.
     * fromSeq follows the end of 61, or is 1 when 61 is empty; toSeq is just before the start of
     * 62, or -1 when 62 is missing or empty. Example: 61 ending at 40 and 62 starting at 101
     * requests 41 to 100. The seq byte and three ints make the 13 bytes of sizeFixedThirteen. It
     * returns 5 when appender 61 is missing.
     */
    private final byte writeLevelRequest(IMDFCacheEngine applicationCache, short code, ByteBuffer buffer, ModeRequest request) {

        super.writeByte(buffer, MdfUtils.nextSequence());

        String[] codes = request.codeArray;

        int scode = super.getIdByName(codes[0]);
        TickAppender tickAppender1 = (TickAppender) applicationCache.get(61, scode, null);
        TickAppender tickAppender2 = (TickAppender) applicationCache.get(62, scode, null);

        int fromSeq;
        int toSeq;
        if (tickAppender1 != null) {
            tickAppender1.setPropagated(false);

            TxInfo info1 = tickAppender1.getInfo();
            TxInfo info2 = tickAppender2 != null ? tickAppender2.getInfo() : null;

            synchronized (tickAppender1) {
                boolean noWorkingSet1 = info1.hasNoFlags() || info1.getRecordCount() == 0;
                boolean noWorkingSet2 = info2 == null || info2.hasNoFlags() || info2.getRecordCount() == 0;

                // request from 1
                if (noWorkingSet1) {
                    fromSeq = 1;
                } else {
                    fromSeq = Math.max(1, info1.getEndSeq() + 1);
                }

                // request to x
                if (noWorkingSet2) {
                    toSeq = -1;
                } else {
                    int firstSeq2 = info2.getFirstSeq();
                    // When appender 62 already starts at sequence 0 or 1 there is nothing before
                    // it to fetch, so no request is sent.
                    if (firstSeq2 == 1 || firstSeq2 == 0) {
                        return 5;
                    }
                    toSeq = Math.max(1, firstSeq2 - 1);
                }

                // An inverted range is dropped unless either end is open. Example: 61 ending at
                // 120 and 62 starting at 101 gives fromSeq 121 and toSeq 100, which is ignored.
                // fromSeq 1 with any toSeq is still sent.
                if (fromSeq > toSeq && fromSeq != 1 && toSeq != -1) {
                    super.logEvent("IGNORE", "TX Request: First>Last" + fromSeq + "," + toSeq);
                    return 5;
                }
            }
            buffer.putInt(scode);
            buffer.putInt(fromSeq);
            buffer.putInt(toSeq);

            return 1;
        }
        return 5;
    }

    /**
     * Size for request codes 81, 91, 101 and 111: a sequence byte, an int count and 4 bytes per
     * code, as writeCodePairs writes. Null columns yield just the 5 fixed bytes.
     */
    private int sizeForCodes(Criteria request) {
        if (request.getColumns() == null) {
            return 5;
        }
        return (request.getColumns().length * 4) + 5;
    }

    /**
     * Reads a 45-byte block: one skipped byte, then high, low, nominal, open, volume, turnover, a
     * float and a long. It stores them and derives 100015, 100018, 100020, 100021, 100014, 60010
     * and 60011. The method takes no lock itself. The printForDebug flag only decides whether
     * 60007 gets the volume increment, as in applyQuoteFields.
     */
    private byte applyQuoteData(short code, ByteBuffer body, StockDataProvider provider, boolean printForDebug) {
        body.get();
        float high = body.getFloat();
        float low = body.getFloat();
        float nominal = body.getFloat();
        float open = body.getFloat();
        long vol = body.getLong();
        long turnover = body.getLong();
        float active = body.getFloat();
        long lotsize = body.getLong();

        if (provider != null) {
            provider.setFloat(100009, nominal);
            provider.setFloat(100007, high);
            provider.setFloat(100008, low);
            provider.setFloat(100006, open);
            if (printForDebug) {
                if (provider.getLong(60005) != 0L) {
                    if (provider.getLong(60005) < vol) {
                        provider.setLong(60007, (vol - provider.getLong(60005)));
                    }
                }
            }
            provider.setLong(60005, vol);
            provider.setLong(60006, turnover);
            provider.setFloat(100002, active);
            provider.setLong(60003, lotsize);

            // Derived fields
            SymbolClassifier sc = SymbolClassifierFactory.getInstance();
            Calendar date = Calendar.getInstance();

            Market market = sc.resolveMarket(provider.getDisplayName(), Market.HK);

            int ratio;

            switch (market) {
                case HK:
                    // The HK period is chosen by today's date; handleWarrantBatch instead picks it
                    // by code.
                    ratio = MdfUtils.periodByDate(date).getElapsedMinutes(date);
                    break;

                case SZ:
                case SH:
                    ratio = TradingProfile.SHANGHAI.getElapsedMinutes(date);
                    break;

                default:
                    ratio = 1;
                    break;
            }

            provider.setFloat(100015,
                    (float) DataCalculator.calculateVolRatio(provider.getDisplayName().toString(), provider.getLong(60005),
                            ratio, provider.getInt(150000)));

            provider.setFloat(100018,
                    (float) DataCalculator.calculateHandChangePct(provider.getLong(60005), provider.getLong(60002)));

            // PE, PB and amplitude combine the new nominal, high and low with reference values
            // already in the provider (100019, 100000, 100005). Those must be loaded beforehand
            // for the results to be meaningful.
            provider.setFloat(100020,
                    DataCalculator.calculatePE(nominal, provider.getFloat(100019)));

            provider.setFloat(100021,
                    DataCalculator.calculatePB(nominal, provider.getFloat(100000)));

            provider.setFloat(100014,
                    DataCalculator.calculateAmplitudePct(high, low, provider.getFloat(100005)));

            // Both 60010 and 60011 receive the same calculateMarketCap(60002, nominal) result.
            provider.setLong(60010, DataCalculator.calculateMarketCap(provider.getLong(60002), nominal));
            provider.setLong(60011, DataCalculator.calculateMarketCap(provider.getLong(60002), nominal));

            provider.applyStatisticalChange(nominal);

        }
        return 1;
    }

    /**
     * Maps each update code to the request code under which writeCodePairs stored the
     * RelatedCodes: 82 and 83 to 81, 92 and 93 to 91, 102 and 103 to 101. Every other code gives
     * -1, meaning no related codes.
     */
    private short mapSubscriptionCode(short code) {
        switch (code) {
            case 82:
            case 83:
                return 81;
            case 92:
            case 93:
                return 91;
            case 102:
            case 103:
                return 101;
        }
        return -1;
    }

    /**
     * Handles field 23, which carries a single record despite the name: an int code, the 45-byte
     * applyQuoteData block and an int refresh rate. applyQuoteData always returns 1, so both
     * branches return 1.
     */
    private byte handleDetailBatch(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int id = body.getInt();

        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, id, null);

        byte result = applyQuoteData(code, body, quoteProvider, false);
        int refreshRate = body.getInt();
        if (quoteProvider != null) {
            quoteProvider.setRefreshRate(refreshRate);
            return result;
        }
        return 1;
    }

    /**
     * Size for request code 41, matching writeCodeList: 5 fixed bytes plus 4 per column.
     */
    private int sizeForDetail(Criteria request) {
        return 5 + (request.getColumns().length * 4);
    }

    /**
     * Handles field 22, the snapshot reply to a code-21 working request. The sections must be read
     * in this order: quote block, flag array, listing flags, level byte, bid block, rate block,
     * free text, order book, refresh int. When checkFlag rejects the format byte and code, it
     * returns 3 and leaves the rest of the body unread.
     */
    private byte handleWorkingSetUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {

        byte format = super.readByte(body);
        int scode = body.getInt();

        if (!super.checkFlag(code, format, scode)) {
            super.logWithIds("IGNORE", "Working set object does not exist", code, format, scode);
            return 3;
        }

        super.hasEntry(code, format, scode, null);

        boolean isSZSH = false;
        boolean isIndex = false;

        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
        TickAppender tickAppender2 = (TickAppender) cacheEngine.get(62, scode, null);

        TickAppender tickAppender1 = (TickAppender) cacheEngine.get(61, scode, null);

        // Appender 61 is marked propagated before the snapshot is applied; the order-book block
        // itself goes into appender 62.
        if (tickAppender1 != null) {
            tickAppender1.setPropagated(true);
        }

        applyQuoteData(code, body, quoteProvider, false);
        applyFlagsArray(code, body, quoteProvider);
        applyListingFlags(code, body, quoteProvider);
        byte level = body.get();

        if (quoteProvider != null) {
            SymbolClassifier sc = SymbolClassifierFactory.getInstance();

            Market market = sc.resolveMarket(quoteProvider.getDisplayName(), Market.HK);

            isSZSH = market == Market.SH || market == Market.SZ;

            isIndex = sc.isIndexCode(quoteProvider.getDisplayName());
        }

        applyBidLevels(code, body, quoteProvider, level, isSZSH, isIndex);
        applyRateArray(code, body, quoteProvider, level, isSZSH, isIndex);
        readFreeText(code, body, quoteProvider);
        // With code 22 the order book is read with a short count, and the posted task clears
        // appender 62's info before extending it. hasEndSeq true also stores the last record's
        // time in 60007.
        applyOrderBook(code, body, scode, tickAppender2, true, quoteProvider);
        int refreshRate = body.getInt();
        if (quoteProvider != null) {
            quoteProvider.setRefreshRate(refreshRate);
            quoteProvider.setDefaultShort(code);
        }

        return 1;
    }

    /**
     * Size for request codes 1 and 11: three header bytes and an int count (7 bytes) plus two ints
     * per column, matching writeSubscriptionRequest. Two columns give 23 bytes.
     */
    private int sizeForCodeVolume(Criteria request) {
        return 7 + (request.getColumns().length * 8);
    }

    /**
     * Handles field 26, one incremental order record of 40 bytes. The time is stored in 60007 even
     * when the record is later rejected. The record is accepted only when writeWorkingRequest
     * registered (21, 0, code) and appender 62 exists; both failures return 3.
     */
    private byte handleOrderUpdate(IMDFClient client, IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        int id = body.getInt();
        short seq = body.getShort();
        long time = body.getLong();
        char tx1 = (char) body.get();
        float price = body.getFloat();
        char tx2 = (char) body.get();
        float size = body.getFloat();
        float size2 = body.getFloat();
        int origQty = body.getInt();
        int flags = body.getInt();

        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
        if (quoteProvider != null) {
            synchronized (quoteProvider) {
                quoteProvider.setLong(60007, time);
            }
        }

        if (!super.checkFlag((short) 21, (byte) 0, scode)) {
            super.logWithIds("IGNORE", "Working set object does not exist", code, (byte) 0, scode);
            return 3;
        }

        TickAppender tickAppender = (TickAppender) cacheEngine.get(62, scode, null);
        if (tickAppender == null) {
            logMsg("TXNOMODEL", code, (byte) 0, scode);
            return 3;
        }

        TxInfo txInfo = tickAppender.getInfo();

        // The append runs later on the application thread. Every value it uses is an effectively
        // final local, and the task does nothing if the appender is no longer active by then.
        AppHolder.currentApp().post(new Runnable() {
            @Override
            public void run() {
                synchronized (tickAppender) {
                    if (!tickAppender.isActive2()) {
                        return;
                    }

                    // apply incremental data
                    tickAppender.appendRecord(id, seq, time, tx1, price, tx2, size, size2, origQty);

                    // without an end time, take the start date of the code's trading period
                    if (txInfo.getEndTime() < 0) {
                        int t = DateUtils.toDateIntFromDate(MdfUtils.getStartDate(MdfUtils.periodOf(scode)));
                        txInfo.setEndTime(t);
                    }

                    // After the record is appended, the info reserves room according to the
                    // incoming flags and then has its flags set to 1.
                    txInfo.reserve(flags);

                    txInfo.setFlags((short) 0x01);
                }
            }
        });

        return 1;
    }

    /**
     * Returns the index symbol for a code's market: literal strings for HK, SH and SZ. Unresolved
     * codes count as HK through resolveMarket's default. Any other market, or a null classifier,
     * gives an empty string.
     */
    public static String getIndexCode(String code) {
        SymbolClassifier sc = SymbolClassifierFactory.getInstance();
        if (sc != null) {
            Market market = sc.resolveMarket(code, Market.HK);
            if (market == Market.HK) {
                return "110000.HK";
            } else if (market == Market.SH) {
                return "000001.SH";
            } else if (market == Market.SZ) {
                return "399001.SZ";
            }
        }

        return "";

    }

    /**
     * Reads a count (int for code 33, short otherwise) and, when positive, two ints for the first
     * and last sequence, then 28 bytes per record. These are packed as 9 values each into a
     * DataSet of capacity size * 9. Records are numbered firstSeq + i, so lastSeq does not affect
     * numbering. A count of zero or less returns 3 after reading only the count.
     */
    private byte applyOrderBook(short code, ByteBuffer body, int scode, TickAppender tickAppender, boolean hasEndSeq, StockDataProvider provider) {

        int size = code == (short) 33 ? body.getInt() : (int) body.getShort();

        if (size <= 0) {
            return 3;
        }

        int firstSeq = body.getInt();
        int lastSeq = body.getInt();

        DataSet array = DataSets.ByteBufferSeriesFactory.createFloatBufferSeries(0, 9, 9, size * 9, null);
        array.reset();

        long time = 0L;
        for (int i = 0; i < size; i++) {

            int seq = firstSeq + i;

            short van = body.getShort();

            time = body.getLong();

            char side1 = (char) body.get();
            float price = body.getFloat();
            char side2 = (char) body.get();
            float qty = body.getFloat();
            float turnover = body.getFloat();
            int qty2 = body.getInt();

            array.addDatum2I(seq);
            array.addDatum2I(van);
            array.addDatum2F((int) time);
            array.addDatum2I(side1);
            array.addDatum2F(price);
            array.addDatum2I(side2);
            array.addDatum2F(qty);
            array.addDatum2F(turnover);
            array.addDatum2I(qty2);
        }

        // The records are read before this check so the buffer is consumed; without an appender
        // the parsed block is discarded and 3 is returned.
        if (tickAppender == null) {
            return 3;
        }

        // When hasEndSeq is true and provider is not null, it receives the time of the last
        // record in the block.
        if (hasEndSeq && provider != null) {
            provider.setLong(60007, time);
        }

        // time is reassigned in the loop, so it is not effectively final; this copy is what the
        // anonymous Runnable captures.
        long liveTime = time;

        AppHolder.currentApp().post(new Runnable() {
            @Override
            public void run() {
                synchronized (tickAppender) {

                    TxInfo txInfo = tickAppender.getInfo();

                    if (!tickAppender.isActive2()) {
                        return;
                    }

                    array.setKey(txInfo.getView().getKey() + "-BB-" + array.getCapacity());

                    // Code 33 merges into existing records; any other code, which here means the
                    // code-22 snapshot, clears the info first so the block replaces it.
                    if (code != (short) 33) {
                        txInfo.clear();
                    }

                    // An empty info is simply extended. Otherwise a block ending before the
                    // current first sequence is appended as earlier records, one ending past the
                    // current end extends it, and anything else is discarded with no sequence
                    // update. With a current range of 50 to 100: block 41 to 49 is appended, block
                    // 90 to 120 extends, block 60 to 80 is ignored.
                    if (txInfo.hasNoFlags() && txInfo.getRecordCount() == 0) {
                        txInfo.extend(array);
                    } else {

                        int firstSeq2 = txInfo.getFirstSeq();
                        int lastSeq2 = txInfo.getEndSeq();

                        if (lastSeq < firstSeq2) {
                            // records precede the current range
                            txInfo.append(array);
                        } else if (lastSeq > lastSeq2) {
                            txInfo.extend(array);
                        } else {
                            return;
                        }
                    }

                    // without an end time, take the start date of the code's trading period
                    if (txInfo.getEndTime() < 0) {
                        int t = DateUtils.toDateIntFromDate(MdfUtils.getStartDate(MdfUtils.periodOf(scode)));
                        txInfo.setEndTime(t);
                    }

                    // The block's bounds are handed to updateFirstSeq and updateEndSeq, and the
                    // live time is set to the last record's time.
                    txInfo.updateFirstSeq(firstSeq);
                    txInfo.updateEndSeq(lastSeq);
                    txInfo.setLiveTime(liveTime);

                    tickAppender.setPropagated(true);
                }
            }
        });

        return 1;
    }

    private int sizeFixedEight(Criteria request) {
        return 8;
    }

    /**
     * Handles field 6: int code, float nominal and one skipped int (12 bytes). After the nominal
     * is stored, every code that writeSubscriptionRequest linked under request code 1 to this
     * underlying gets the nominal in 100309 and its derived level or tech data recomputed.
     */
    private byte handleNominalUpdate(IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();
        float nominal = body.getFloat();
        body.getInt();

        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);

        if (quoteProvider != null) {
            synchronized (quoteProvider) {
                quoteProvider.setFloat(100009, nominal);
            }
        }

        // codes related to this underlying
        RelatedCodes codes = (RelatedCodes) getFirstValue((short) 1, (byte) 0, scode);
        SymbolClassifier sc = SymbolClassifierFactory.getInstance();

        if (codes != null) {
            List<Integer> list = codes.getIds();
            int len = list.size();
            boolean isWarrant = false;
            for (int i = 0; i < len; i++) {
                // isWarrant is reset for each related code, because the assignment below happens
                // only when isFundCode is false.
                isWarrant = false;
                int relatedCode = list.get(i).intValue();
                StockDataProvider relatedProvider = (StockDataProvider) cacheEngine.get(0, relatedCode, null);

                if (relatedProvider != null) {
                    synchronized (relatedProvider) {
                        relatedProvider.setFloat(100309, nominal);
                        String disp = MdfUtils.toCode(relatedCode).toString();
                        if (!sc.isIndexCode(disp)) {
                            if (sc.isFundCode(disp) || (isWarrant = sc.isWarrantCode(disp))) {
                                if (relatedProvider.getString(301) != null) {
                                    WarrantTechData warrantTechData = new WarrantTechData();
                                    CBBCTechData cbbcTechData = new CBBCTechData();
                                    warrantTechData.clear();
                                    cbbcTechData.clear();
                                    String unds = relatedProvider.getString(301);
                                    updateWarrantTech(isWarrant, warrantTechData, cbbcTechData, disp, relatedProvider, unds, nominal);
                                }
                            }
                        } else {
                            // For index codes the level uses the related code's own 100009 and the
                            // 100309 value just set from this underlying.
                            relatedProvider.setFloat(100412, DataCalculator.calculateFuturesHiLoLevel(relatedProvider.getFloat(100009), relatedProvider.getFloat(100309)));
                        }
                    }
                }
            }
        }
        return 1;
    }

    private int sizeFixedSix(Criteria request) {
        return 6;
    }

    /**
     * Sets 100016 from the 100011 values of the quote and its index. When the index provider is
     * not cached nothing changes. Only the quote provider is locked while the index value is read.
     */
    public static void updateRelativeStrength(String code, StockDataProvider quoteProvider, StockDataProvider indexProvider) {
        if (indexProvider == null) {
            return;
        }
        synchronized (quoteProvider) {
            quoteProvider.setFloat(100016,
                    DataCalculator.calculateRelativeStrength(quoteProvider.getFloat(100011), indexProvider.getFloat(100011)));
        }
    }

    private int sizeFixedThirteen(Criteria request) {
        return 13;
    }

    /**
     * Resolves the market's index symbol, parses it to a code and looks up that provider, which
     * may be absent; updateRelativeStrength then ignores the call.
     */
    public void updateRelativeToIndex(IMDFCacheEngine cacheEngine, String code, StockDataProvider quoteProvider) {
        String index = getIndexCode(code);

        updateRelativeStrength(code, quoteProvider, (StockDataProvider) cacheEngine.get(0, MdfUtils.parseCode(index), null));
    }

    /**
     * Uses the same HK fallback as the other market checks, so unresolved names count as not
     * SZ/SH.
     */
    private boolean isSzOrShMarket(CharSequence display) {
        SymbolClassifier sc = SymbolClassifierFactory.getInstance();
        Market market = sc.resolveMarket(display, Market.HK);
        return market == Market.SZ || market == Market.SH;
    }

    /**
     * Runs the warrant or CBBC calculator for one code, writing into the given tech-data holder.
     * It returns at once when the underlying string is null or empty. The first call for a
     * provider also performs the series lookup and sets the enabled flag, so later calls skip it;
     * the chart lookup runs on every call. Warrants use legacy data master 12 and the provider's
     * extra data; everything else uses data master 11 and its extra settings.
     */
    public static void updateWarrantTech(boolean isWarrant, WarrantTechData warrantTechData, CBBCTechData cbbcTechData,
            String disp, StockDataProvider quoteProvider, String und, float nominal) {
        if (und == null || und.length() == 0) {
            return;
        }
        if (isWarrant) {
            ProviderInterface dp = (ProviderInterface) AppHolder.currentApp().getLegacyDataMaster(12, Market.HK);
            if (!quoteProvider.isEnabled()) {
                dp.findSeriesProvider(disp);
                quoteProvider.setEnabled(true);
            }
            dp.findChartModel(disp);

            new WarrantCal((WarrantStaticData) quoteProvider.getExtraData()).getWarrantTechData(warrantTechData,
                    (MarketData) DerivativeProvider.getProvider(), null, nominal, null, quoteProvider.getFloat(100009));
        } else {
            ProviderFactory factory = (ProviderFactory) AppHolder.currentApp().getLegacyDataMaster(11, Market.HK);
            if (!quoteProvider.isEnabled()) {
                factory.getSeriesProvider(disp);
                quoteProvider.setEnabled(true);
            }
            factory.getChartProvider(disp);

            new CBBCCal((CBBCStaticData) quoteProvider.getExtraSettings()).getCBBCTechData(cbbcTechData,
                    (MarketData) DerivativeProvider.getProvider(), disp, quoteProvider.getFloat(100009), und, nominal);
        }
    }

    /**
     * Handles field 105: one price and volume written into slot 0 of the 210002 and 210004 arrays.
     */
    private byte handleBidAskTwo(IMDFClient client, IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        return applyBidAskUpdate(client, cacheEngine, code, body, 210002, 210004);
    }

    /**
     * Reads 40 bytes of price data, plus a bid price and volume and an ask price and volume (24
     * bytes) only for code 102. It returns 0 for an uncached code once those bytes are read.
     * Afterwards, the codes that writeCodePairs linked to this one through mapSubscriptionCode are
     * refreshed, and the parsed values go to the feed sink when it is enabled.
     */
    private byte applyQuoteUpdate(IMDFClient client, IMDFCacheEngine cacheEngine, short code, ByteBuffer body, int scode, StockDataProvider quoteProvider) {
        float high = body.getFloat();
        float low = body.getFloat();
        float nominal = body.getFloat();
        float open = body.getFloat();
        long volume = body.getLong();
        long turnover = body.getLong();

        boolean hasBid = code == 102;

        // The -1 values mark fields absent from the message; the checks below skip slot updates
        // for them.
        float bidPx = hasBid ? body.getFloat() : -1.0F;
        long bidVol = hasBid ? body.getLong() : -1L;
        float askPx = hasBid ? body.getFloat() : -1.0F;
        long askVol = hasBid ? body.getLong() : -1L;

        if (quoteProvider == null) {
            return 0;
        }

        synchronized (quoteProvider) {
            // update regular values
            setPriceFields(cacheEngine, code, quoteProvider, high, low, nominal, open, volume, turnover);

            if (hasBid) {
                if (bidPx != -1.0F && bidVol != -1L) {
                    appendRateValues(cacheEngine, code, quoteProvider, 210001, 210003, bidPx, bidVol);
                }
                if (askPx != -1.0F && askVol != -1L) {
                    appendRateValues(cacheEngine, code, quoteProvider, 210002, 210004, askPx, askVol);
                }
            }
            updateVolumeRatios(cacheEngine, code, quoteProvider);
        }

        // update the codes related to this one
        short specialCode = mapSubscriptionCode(code);
        if (specialCode == -1) {
            return 0;
        }

        RelatedCodes relatedCodes = (RelatedCodes) getFirstValue(specialCode, (byte) 0, scode);
        if (relatedCodes != null) {
            List<Integer> list = relatedCodes.getIds();
            if (list != null) {
                for (Integer next : list) {
                    updateRelatedLevels(cacheEngine, code, quoteProvider, next);
                }
            }
        }

        FeedSink feedSink = client.getFeedSink();
        if (feedSink.isEnabled(FeedSink.PARSED_FEED)) {
            if (hasBid) {
                feedSink.onUpdate(code, new String[]{"SCode", "DayHigh", "DayLow", "Nominal", "DayOpen", "Volume", "Turnover", "BBPrice", "BBVol", "ABPrice", "ABVol"}, scode, high, low, nominal, open, volume, turnover, bidPx, bidVol, askPx, askVol);
            } else {
                feedSink.onUpdate(code, new String[]{"SCode", "DayHigh", "DayLow", "Nominal", "DayOpen", "Volume", "Turnover"}, scode, high, low, nominal, open, volume, turnover);
            }
        }

        return 1;
    }

    /**
     * Handles fields 83, 93 and 103: an int code and the applyQuoteUpdate block, followed by an
     * int refresh rate that is read only when the provider is cached.
     */
    private byte handleTradeUpdate(IMDFClient client, IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        int scode = body.getInt();

        StockDataProvider provider = (StockDataProvider) cacheEngine.get(0, scode, null);
        byte result = applyQuoteUpdate(client, cacheEngine, code, body, scode, provider);

        if (provider != null) {
            int refreshRate = body.getInt();
            provider.setRefreshRate(refreshRate);

        }

        return result;
    }

    /**
     * Reads an int code, a float price and a long volume, then writes them into slot 0 of the
     * given price and volume arrays. The trailing refresh int is read only for a cached provider.
     * When there is no provider, the feed sink receives -1 as the refresh value.
     */
    private byte applyBidAskUpdate(IMDFClient client, IMDFCacheEngine cacheEngine, short code, ByteBuffer body, int priceCode, int volumeCode) {
        int scode = body.getInt();
        StockDataProvider quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
        float px = body.getFloat();
        long vol = body.getLong();

        if (quoteProvider != null) {
            appendRateValues(cacheEngine, code, quoteProvider, priceCode, volumeCode, px, vol);
        }

        int refreshRate = -1;
        if (quoteProvider != null) {
            refreshRate = body.getInt();
            quoteProvider.setRefreshRate(refreshRate);
        }
        FeedSink feedSink = client.getFeedSink();
        if (feedSink.isEnabled(FeedSink.PARSED_FEED)) {
            feedSink.onUpdate(code, new String[]{"SCode", "BBPrice", "BBVolume", "LUpdate"}, scode, px, vol, refreshRate);
        }

        return 1;
    }

    /**
     * Handles field 104: the same layout as field 105, but writing the 210001 and 210003 arrays.
     */
    private byte handleBidUpdateOne(IMDFClient client, IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        return applyBidAskUpdate(client, cacheEngine, code, body, 210001, 210003);
    }

    /**
     * Encodes request codes 81, 91, 101 and 111: a sequence byte, an int count and one int per
     * column, the 5 + 4n bytes of sizeForCodes. Each column id is appended to the RelatedCodes of
     * its key, which is created and registered through requestSingle when absent. Example: columns
     * A and B with keys U and U give one list for U holding A and B. An 82 or 83 update for U then
     * refreshes both through updateRelatedLevels. Repeating a column adds it twice.
     */
    private byte writeCodePairs(short code, ByteBuffer buffer, Criteria request) {
        String[] columns = request.getColumns();
        String[] keys = request.getKeys();

        super.writeByte(buffer, MdfUtils.nextSequence());

        int length = columns.length;
        buffer.putInt(length);
        for (int i = 0; i < length; i++) {

            int scode = super.getIdByName(columns[i]);
            buffer.putInt(scode);

            // Without a key for this position the key id stays -1, which is not 0, so the column
            // is still recorded under -1.
            int codes = -1;
            if (keys != null && keys.length > i) {
                codes = super.getIdByName(keys[i]);
            }

            if (codes != 0) {
                RelatedCodes relatedCode = (RelatedCodes) getFirstValue(code, (byte) 0, codes);

                if (relatedCode == null) {
                    relatedCode = new RelatedCodes();

                    // manually request single
                    requestSingle(code, codes, (byte) 0, relatedCode);
                }
                relatedCode.addId(scode);
            }
        }

        return 1;
    }

    /**
     * Handles fields 82, 92 and 102: a format byte, an int count, then per record an int code and
     * the applyQuoteUpdate block, with one trailing int refresh rate. The returned result is that
     * of the last record only, and the refresh rate and default short go to the last cached
     * provider.
     */
    private byte handleBatchQuotes(IMDFClient client, IMDFCacheEngine cacheEngine, short code, ByteBuffer body) {
        super.readByte(body);
        int size = body.getInt();

        StockDataProvider quoteProvider = null;
        byte result = 1;
        for (int i = 0; i < size; i++) {
            int scode = body.getInt();
            quoteProvider = (StockDataProvider) cacheEngine.get(0, scode, null);
            result = applyQuoteUpdate(client, cacheEngine, code, body, scode, quoteProvider);
        }

        int refreshRate = body.getInt();
        if (quoteProvider != null) {
            quoteProvider.setRefreshRate(refreshRate);
            quoteProvider.setDefaultShort(code);
        }
        return result;
    }

    private byte writeCodePairsAlt(short code, ByteBuffer buffer, Criteria request) {
        return writeCodePairs(code, buffer, request);
    }

    /**
     * Replaces slot 0 of the price and volume arrays with the new values. It copies the existing
     * arrays first, so the stored objects are new arrays and any earlier reference to the old ones
     * is left untouched. A missing, empty or wrongly typed value becomes a new one-element array.
     * Example: [10.0, 9.9, 9.8] with px 10.1 becomes [10.1, 9.9, 9.8].
     */
    private byte appendRateValues(IMDFCacheEngine cacheEngine, short code, StockDataProvider quoteProvider, int priceCode, int volumeCode, float px, long vol) {

        float[] prices = null;
        Object value;

        // Price
        value = quoteProvider.getObject(priceCode);
        if (value != null && value instanceof float[]) {
            prices = (float[]) value;
            if (prices.length >= 1) {
                int size = prices.length;
                float[] copy = new float[size];
                System.arraycopy(prices, 0, copy, 0, size);
                prices = copy;
            } else {
                prices = new float[1];
            }
        } else {
            prices = new float[1];
        }

        // Quantity
        long[] volumes = null;
        value = quoteProvider.getObject(volumeCode);
        if (value != null && value instanceof long[]) {
            volumes = (long[]) value;
            if (volumes.length >= 1) {
                int size = volumes.length;
                long[] copy = new long[size];
                System.arraycopy(volumes, 0, copy, 0, size);
                volumes = copy;
            } else {
                volumes = new long[1];
            }
        } else {
            volumes = new long[1];
        }

        prices[0] = px;
        volumes[0] = vol;

        quoteProvider.setObject(priceCode, prices);
        quoteProvider.setObject(volumeCode, volumes);

        return 1;
    }

    @Override
    public boolean isSupported(short code) {
        // Every code is accepted here; handleFull returns 5 for codes it has no case for.
        return true;
    }

    @Override
    public short mapCode(short code) {
        // Every code maps to 997.
        return 997;
    }

    /**
     * Sizes match handleDelete. Code 21 is 6 bytes (short and int). Codes 81, 91, 41 and 101 use
     * a short, an int count and 4 bytes per code. Every other code adds a format byte and 8 bytes
     * per code, so 3 codes need 31 bytes.
     */
    @Override
    public int getLength(short code, Criteria request) {
        String[] codes = request.getColumns();

        if (code == 21) {
            return 6;
        }

        // Code 111 is given length 0, and handleDelete writes nothing for it.
        if (code == 111) {
            return 0;
        }

        // The count comes from parsing the column strings, not from the raw array length used by
        // getSizeFor. For example, code 81 with three parsed codes needs 6 + 12 = 18 bytes.
        int length = MdfUtils.parseCodes(codes).length;

        if (code == 81 || code == 91 || code == 41 || code == 101) {
            return 6 + (length * 4);
        }

        return 7 + (length * 8);
    }

    @Override
    public int getSizeFor(short code, Criteria request) {
        // Each request code is sized to match the encoder that handleIncremental picks for it.
        // Codes without a case get 0.
        switch (code) {
            case 1:
            case 11:
                return sizeForCodeVolume(request);
            case 21:
                return sizeFixedEight(request);
            case 31:
                return sizeFixedSix(request);
            case 32:
                return sizeFixedThirteen(request);
            case 41:
                return sizeForDetail(request);
            case 81:
            case 91:
            case 101:
            case 111:
                return sizeForCodes(request);
        }
        return 0;
    }

    @Override
    public boolean isOptional(short code) {
        // Every code is treated as optional.
        return true;
    }

    @Override
    public final byte handleFull(IMDFClient client, IMDFCacheEngine cacheEngine, short field, ByteBuffer header, ByteBuffer body, Criteria request) {
        // The field is passed on as the handler's code, and several handlers branch on it.
        // applyOrderBook reads an int count only for 33, applyQuoteUpdate reads bid and ask data
        // only for 102, and mapSubscriptionCode selects the related-code list. Unlisted fields
        // return 5 without reading the body.
        switch (field) {
            case 2:
                return handleWarrantBatch(cacheEngine, field, body);
            case 3:
                return handleFuturesUpdate(cacheEngine, field, body);
            case 4:
                return handleBidUpdate(cacheEngine, field, body);
            case 5:
                return handleRateUpdate(cacheEngine, field, body);
            case 6:
                return handleNominalUpdate(cacheEngine, field, body);
            case 7:
                return applyBidLevelUpdate(cacheEngine, field, body);
            case 8:
                return applyDetailUpdate(cacheEngine, field, body);
            case 9:
                return applyAskLevelUpdate(cacheEngine, field, body);
            case 10:
                return applyTradeUpdate(cacheEngine, field, body);
            case 12:
                return handleWarrantRequest(cacheEngine, field, body);
            case 22:
                return handleWorkingSetUpdate(cacheEngine, field, body);
            case 23:
                return handleDetailBatch(cacheEngine, field, body);
            case 24:
                return handleFlagsUpdate(cacheEngine, field, body);
            case 25:
                return handleListingFlags(cacheEngine, field, body);
            case 26:
                return handleOrderUpdate(client, cacheEngine, field, body);
            case 27:
                return handleBidUpdate(cacheEngine, field, body);
            case 28:
                return handleRateUpdate(cacheEngine, field, body);
            case 29:
                return handleFreeText(cacheEngine, field, body);
            case 33:
                return handleRequestLevel(cacheEngine, field, body);
            case 42:
                return handleQuoteBatch(cacheEngine, field, body);
            case 43:
                return handleQuoteFields(cacheEngine, field, body);
            case 82:
            case 92:
            case 102:
                return handleBatchQuotes(client, cacheEngine, field, body);
            case 83:
            case 93:
            case 103:
                return handleTradeUpdate(client, cacheEngine, field, body);
            case 104:
                return handleBidUpdateOne(client, cacheEngine, field, body);
            case 105:
                return handleBidAskTwo(client, cacheEngine, field, body);
            case 112:
                return handleTradeBatch(cacheEngine, field, body);
            default:
                return 5;
        }
    }

    @Override
    public final int getResultSize(short code) {
        // No result size is reported for any code.
        return 0;
    }

    /**
     * Encodes the delete for code 21: the superclass handleDelete runs first, then requestList is
     * asked about this code. An empty result returns 5; otherwise the field short and the int code
     * are written, the 6 bytes getLength gives code 21. An empty code string returns 5 at once.
     */
    public byte encodeSingleCode(IMDFClient client, IMDFCacheEngine cacheEngine, short field, ByteBuffer packet, LevelRequest request) {
        String id = request.getCode();
        if (!ParseUtils.isEmptyString(id)) {

            int code = MdfUtils.parseCode(id);

            super.handleDelete(client, cacheEngine, field, packet, request);

            int objectCode = code;
            int[] list = requestList(field, (byte) 0, new int[]{objectCode});
            if (list.length == 0) {
                return 5;
            }

            packet.putShort(field);
            packet.putInt(code);
            return 1;
        }
        return 5;
    }

    @Override
    public byte handleDelete(IMDFClient client, IMDFCacheEngine cacheEngine, short field, ByteBuffer packet, Criteria request) {
        // Writes the delete packet whose size getLength predicts. Code 21 goes to
        // encodeSingleCode, and codes 11 and 111 write nothing and return 5. Codes 81, 91, 41 and
        // 101 write the field, a count and the codes; all others add a zero format byte and pair
        // each code with its key code, or 0 when no key exists.
        String[] columns = request.getColumns();

        if (field == 21) {
            return encodeSingleCode(client, cacheEngine, field, packet, (LevelRequest) request);
        }

        if (field == 11 || field == 111) {
            return 5;
        }

        if (field != 81 && field != 91 && field != 41 && field != 101) {
            int[] target = MdfUtils.parseCodes(columns);
            int[] objectCodes2 = MdfUtils.parseCodes(request.getKeys());
            int cCount = target.length;

            packet.putShort(field);
            packet.put((byte) 0);
            packet.putInt(cCount);
            for (int i = 0; i < cCount; i++) {
                packet.putInt(target[i]);
                if (objectCodes2 != null && i < objectCodes2.length) {
                    packet.putInt(objectCodes2[i]);
                } else {
                    packet.putInt(0);
                }
            }
        } else {
            int[] target = MdfUtils.parseCodes(columns);
            int cCount = target.length;

            packet.putShort(field);
            packet.putInt(cCount);
            for (int i = 0; i < cCount; i++) {
                packet.putInt(target[i]);
            }
        }

        return 1;
    }

    @Override
    public short[] getCodes() {
        return SUPPORTED_CODES;
    }

    @Override
    public byte handleIncremental(IMDFClient client, IMDFCacheEngine cacheEngine, short code, ByteBuffer buffer, Criteria request) {
        String[] columns = request.getColumns();
        if (columns == null || columns.length == 0) {
            return 5;
        }

        switch (code) {
            case 1:
            case 11:
                return this.writeSubscriptionRequest(code, buffer, (LevelRequest) request);
            case 21:
                return this.writeWorkingRequest(cacheEngine, code, buffer, (LevelRequest) request);
            case 31:
                return this.writeTxRequest(cacheEngine, code, buffer, (ModeRequest) request);
            case 32:
                return this.writeLevelRequest(cacheEngine, code, buffer, (ModeRequest) request);
            case 41:
                return this.writeCodeList(code, buffer, request);
            case 81:
                return this.writeCodePairs(code, buffer, request);
            case 91:
                return this.writeCodePairs(code, buffer, request);
            case 101:
                return this.writeCodePairsAlt(code, buffer, request);
            case 111:
                return this.writeCodeRequest(code, buffer, request);
        }

        return 5;
    }

    /**
     * A reference-counted entry that stores itself as its user object; callers cast the value
     * returned by getFirstValue back to RelatedCodes. It keeps the ids of the codes linked to one
     * key, in insertion order.
     */
    static class RelatedCodes extends RefCountedValue {

        List<Integer> ids;

        public RelatedCodes() {
            super(null);
            super.setUserObject(this);
            ids = new ArrayList<>();
        }

        public void addId(Integer aID) {
            // Duplicates are kept; the list is an unsynchronized ArrayList.
            ids.add(aID);
        }

        public List<Integer> getIds() {
            // Returns the live list, not a copy, so later addId calls show up in it.
            return ids;
        }
    }

}
