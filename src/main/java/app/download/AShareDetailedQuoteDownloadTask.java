/*
 * Requests a detailed quote for one A-share stock code and turns the text reply into a single
 * MarketStatusIntent inside a Response. validateRequest checks that the language and code extras
 * are present. buildUrls chooses a host letter and two field indexes from the language and builds
 * grp0 and grp1 query groups from the code and quality. It then appends a signed user/time suffix
 * from signQuery. parseResponse reads only params[0], splits it on control characters and reads
 * quote fields in a fixed order. It then derives ratios such as average price, P/E, yield, volume
 * ratio and market cap from those fields.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.DividendRecord;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.TradingSession;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class AShareDetailedQuoteDownloadTask extends HttpRequestTask
{
    /**
     * All four arguments go unchanged to HttpRequestTask; this class keeps no state of its own.
     */
    public AShareDetailedQuoteDownloadTask(final Context context, final PairedFlagIntent request, final TaskCallback callback, final TaskCallback onError)
    {
        super(context, request, callback, onError);
    }

    /**
     * Both checks always run, so a request missing both extras logs both names before false is
     * returned. Other extras read later, such as quality, https and member_id, are not checked
     * here.
     */
    @Override
    protected boolean validateRequest(final PairedFlagIntent request)
    {
        boolean valid = true;

        if (!request.hasExtra("language"))
        {
            valid = false;

            NetUtil.logInfo("AShareDetailedQuoteDownloadTask", "MISSING PARAMETER: language");
        }

        if (!request.hasExtra("code"))
        {
            valid = false;

            NetUtil.logInfo("AShareDetailedQuoteDownloadTask", "MISSING PARAMETER: code");
        }

        return valid;
    }

    /**
     * Builds exactly one URL. Example: language 0, quality 0, code 600000 gives grp0
     * "600000.SH|39,27,-1,0" and grp1 "600000.SH|3,15,-1" before URL encoding.
     */
    @Override
    protected String[] buildUrls(final PairedFlagIntent request)
    {
        final StringBuilder url = new StringBuilder();

        final String mode;
        final int index0, index1;

        // Language picks the host letter and the two indexes placed in the groups. A value of 2 or
        // any value other than 0 or 1 falls to the "t" branch.
        switch (request.getIntExtra("language", 0))
        {
            case 0:
                mode = "a";
                index0 = 39;
                index1 = 15;
                break;

            case 1:
                mode = "s";
                index0 = 38;
                index1 = 14;
                break;

            case 2: default:
                mode = "t";
                index0 = 37;
                index1 = 13;
                break;
        }


        String temp = "http://quote-[language].example:20080/g2ce/Quote/getQuote";

        // The "[language]" placeholder in the template is replaced by the letter chosen above.
        temp = temp.replace("[language]", mode);

        // The scheme is switched to https only when the https extra is true and the request's high
        // part is not 328; otherwise plain http is kept.
        if (request.getBooleanExtra("https", false) && request.getHighPart() != 328)
        {
            temp = temp.replace("http://", "https://");
        }

        url.append(temp);

        String group0 = "";
        String group1 = "";

        // The sign of code selects the exchange suffix: a positive code gets ".SH", zero or
        // negative gets ".SZ", and the absolute value is formatted with width 6. Quality 2 and
        // quality 0 differ only in grp0's tail ("3,0" versus "27,-1,0"), and grp1 is the same for
        // both. Any other quality leaves both groups empty, and empty grp0 and grp1 parameters are
        // still sent.
        if (request.getIntExtra("quality", 0) == 2)
        {
            group0 = group0 + Util.formatNumberNoGrouping(Math.abs(request.getIntExtra("code", 0)), 6, false);
            group0 = group0 + (request.getIntExtra("code", 0) > 0 ? ".SH" : ".SZ");

            group1 = group0;

            group0 = group0 + "|" + index0 + ",-1,3,0";
            group1 = group1 + "|3," + index1 + ",-1";
        }
        else if (request.getIntExtra("quality", 0) == 0)
        {
            group0 = group0 + Util.formatNumberNoGrouping(Math.abs(request.getIntExtra("code", 0)), 6, false);
            group0 = group0 + (request.getIntExtra("code", 0) > 0 ? ".SH" : ".SZ");

            group1 = group0;

            group0 = group0 + "|" + index0 + ",27,-1,0";
            group1 = group1 + "|3," + index1 + ",-1";
        }

        try
        {
            // URLEncoder turns "|" and "," into percent escapes, so the whole group text travels
            // as one parameter value. UTF-8 is a charset every Java platform must support, so the
            // catch below is not expected to run. If it did, the URL would keep only what had been
            // appended before the failure.
            url.append("?grp0=" + URLEncoder.encode(group0, "UTF-8") + "&format=text");
            url.append("&grp1=" + URLEncoder.encode(group1, "UTF-8"));
            url.append(signQuery(request.getStringExtra("member_id")));
        }
        catch (final UnsupportedEncodingException e)
        {
            // ignore
        }

        final String[] result = {url.toString()};

        return result;
    }

    /**
     * Status 0 means success and the body holds a one-element list. Status 6 means the quote
     * record was empty, and status 5 means any exception while parsing. In both failure cases the
     * raw reply text is returned as body.
     */
    @Override
    protected Response parseResponse(final PairedFlagIntent request, final String... params)
    {
        final Response response = new Response();

        try
        {
            response.putExtra("status", 0);

            // The four readers nest by control characters 28, 29, 30 and 31. Only the first token
            // at each level leads to reader4's quote fields. reader3's second token carries the
            // underlying data, and reader1's second token carries the event and dividend data read
            // much later.
            final TokenReader reader1 = TokenizerFactory.createFor(params[0], String.valueOf((char) 28));
            final TokenReader reader2 = TokenizerFactory.createFor(reader1.nextToken(), String.valueOf((char) 29));
            final TokenReader reader3 = TokenizerFactory.createFor(reader2.nextToken(), String.valueOf((char) 30));
            final TokenReader reader4 = TokenizerFactory.createFor(reader3.nextToken(), String.valueOf((char) 31));

            // An empty quote record ends parsing early with status 6 and does not count as an
            // exception.
            if (!reader4.hasMoreTokens())
            {
                response.putExtra("status", 6);
                response.putExtra("body", params[0]);

                return response;
            }

            // These defaults hold when there is no underlying segment: symbol "" and price 0. With
            // price 0, spot_vs_call further down stays 0.
            String sUnderlyingSymbol = "";
            float underlying_last_price = 0;

            final ArrayList<Intent> body = new ArrayList<Intent>();

            final MarketStatusIntent item = new MarketStatusIntent();

            if (reader3.hasMoreTokens())
            {
                final String underlyingToken = reader3.nextToken();
                if (underlyingToken != null && !underlyingToken.equals(""))
                {
                    // The underlying segment is symbol then price, split by character 31, and
                    // spot_price is written only when this segment is present.
                    final TokenReader readerUnderlying = TokenizerFactory.createFor(underlyingToken, String.valueOf((char) 31));

                    sUnderlyingSymbol = readerUnderlying.nextToken();
                    underlying_last_price = NetUtil.parseFloatOrNaN(readerUnderlying.nextToken());

                    item.putExtra("spot_price", underlying_last_price);

                    // Only the part before the first "." is kept, so "00700.HK" is stored as
                    // "00700".
                    final TokenReader readerBaseCode = TokenizerFactory.createFor(sUnderlyingSymbol, ".");

                    if (readerBaseCode.hasMoreTokens())
                    {
                        sUnderlyingSymbol = readerBaseCode.nextToken();
                    }
                }
            }

            item.putExtra("underlying_symbol", sUnderlyingSymbol);

            // From here on, every reader4 read consumes the next field by position. Inserting or
            // removing one read shifts every later field into the wrong key.
            item.putExtra("id", reader4.nextToken());

            // The second field is "code.exchange", such as "600000.SH", which gives code 600000
            // and exchange "SH".
            final TokenReader reader = TokenizerFactory.createFor(reader4.nextToken(), ".");

            item.putExtra("code", reader.nextInt());
            item.putExtra("exchange", reader.nextToken());
            item.putExtra("desp", NetUtil.unescapeHtml(reader4.nextToken()));
            item.putExtra("currency", reader4.nextToken());

            // A lot size that fails to parse is stored as 0 rather than aborting the whole quote.
            try
            {
                item.putExtra("lot_size", reader4.nextLong());
            }
            catch (final Exception e)
            {
                item.putExtra("lot_size", 0L);
            }

            item.putExtra("market_id", reader4.nextToken());

            // aa_market_id stays 0 when its field does not parse, and the field is still consumed.
            int aaMarketId = 0;

            try
            {
                aaMarketId = reader4.nextInt();
            }
            catch (final Exception e)
            {
                // ignore
            }

            item.putExtra("aa_market_id", aaMarketId);

            item.putExtra("down_suspension_price", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("up_suspension_price", NetUtil.parseFloatOrNaN(reader4.nextToken()));

            // dividend, eps, shares_issued, dividend_ttm, nav and floating_shares_issued are kept
            // in locals because the derived ratios at the end reuse them.
            final float dividend = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("dividend", dividend);

            final float eps = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("eps", eps);

            final float shares_issued = NetUtil.parseVolume(reader4.nextToken());
            item.putExtra("shares_issued", shares_issued);

            final float dividend_ttm = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("dividend_ttm", dividend_ttm);

            final float nav = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("nav", nav);

            final float floating_shares_issued = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("floating_shares_issued", floating_shares_issued);

            // Other-exchange symbols are ";"-separated. An empty or missing field gives an empty
            // list, never a null extra.
            final String tokenExchanges = reader4.nextToken();
            final ArrayList<String> listExchange = new ArrayList<String>();

            if (tokenExchanges != null && !tokenExchanges.equals(""))
            {
                final TokenReader readerTokenEx = TokenizerFactory.createFor(tokenExchanges, ";");

                while (readerTokenEx.hasMoreTokens())
                {
                    final String localExchange = readerTokenEx.nextToken();

                    listExchange.add(localExchange);
                }
            }

            item.putExtra("symbols_in_other_exchanges", listExchange);

            // This value may be replaced later by the countdown from the event section of reader1.
            item.putExtra("event_countdown", reader4.nextToken());

            final float call_price = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("call_price", call_price);

            item.putExtra("strike", NetUtil.parseFloatOrNaN(reader4.nextToken()));

            final float entitlement_ratio = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("entitlement_ratio", entitlement_ratio);

            // -1 marks "no valid last trade date"; it stays -1 when parsing fails, and
            // remaining_day later checks for it.
            long last_trade_date = -1;

            try
            {
                last_trade_date = DateFormats.dateTimeFormat.parse(reader4.nextToken()).getTime();
            }
            catch (final Exception e)
            {
                // ignore
            }

            item.putExtra("last_trade_data", last_trade_date);

            item.putExtra("exp_r_pct", NetUtil.parseFloatOrNaN(reader4.nextToken()));

            final float minute_avg_volume_5_days = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("5_day_avg_min_volume", minute_avg_volume_5_days);

            item.putExtra("data_feed_1_month_high", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("data_feed_1_month_low", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("data_feed_3_month_high", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("data_feed_3_month_low", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("52_week_high", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("52_week_low", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("outbound_eligible", reader4.nextToken());

            // Trading hours are ";"-separated sessions, each written "start|end".
            final String tokenTradeHours = reader4.nextToken();
            final ArrayList<Intent> listTradeHours = new ArrayList<Intent>();

            if (tokenTradeHours != null && !tokenTradeHours.equals(""))
            {
                final TokenReader readerSingleTradeHour_List = TokenizerFactory.createFor(tokenTradeHours, ";");

                while (readerSingleTradeHour_List.hasMoreTokens())
                {
                    final TokenReader readerSingleTradeHour = TokenizerFactory.createFor(readerSingleTradeHour_List.nextToken(), "|");

                    final TradingSession trade_session = new TradingSession();

                    try
                    {
                        trade_session.putExtra("start", readerSingleTradeHour.nextLong());
                        trade_session.putExtra("end", readerSingleTradeHour.nextLong());
                    }
                    catch (final Exception e)
                    {
                        // A session that fails to parse becomes 0 to 0. It is still added and
                        // contributes nothing to elapsed trade time, because its end is not after
                        // its start.
                        trade_session.putExtra("start", 0L);
                        trade_session.putExtra("end", 0L);
                    }

                    listTradeHours.add(trade_session);
                }
            }

            item.putExtra("trading_hours", listTradeHours);
            item.putExtra("etf_nav_currency", reader4.nextToken());

            try
            {
                // last_update falls back to 0 when the timestamp does not parse with
                // DateFormats.dateTimeFormat.
                item.putExtra("last_update", DateFormats.dateTimeFormat.parse(reader4.nextToken()).getTime());
            }
            catch (final Exception e)
            {
                item.putExtra("last_update", 0L);
            }

            // prev_close and last feed change, pct_change, P/E, P/B, the yields and market cap
            // below.
            final float close = NetUtil.parseFloatNonZero(reader4.nextToken());
            item.putExtra("prev_close", close);

            final float last = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("last", last);

            // open is unboxed with floatValue() before storing, while high and low are passed as
            // returned.
            item.putExtra("open", NetUtil.parseFloatNonZero(reader4.nextToken()).floatValue());
            item.putExtra("high", NetUtil.parseFloatNonZero(reader4.nextToken()));
            item.putExtra("low", NetUtil.parseFloatNonZero(reader4.nextToken()));

            final float turnover = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("turnover", turnover);

            final float volume = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("volume", volume);

            item.putExtra("bid_spread", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("ask_spread", NetUtil.parseFloatOrNaN(reader4.nextToken()));

            // Bid and ask volume totals are parsed directly with Long.parseLong. A blank or
            // non-numeric field leaves 0, which also feeds rate_ratio.
            final String bidVolumeToken = reader4.nextToken();
            long vol_bid = 0;

            try
            {
                vol_bid = Long.parseLong(bidVolumeToken);
            }
            catch (Exception e)
            {
                // do nothing
            }

            final String askVolumeToken = reader4.nextToken();
            long vol_ask = 0;

            try
            {
                vol_ask = Long.parseLong(askVolumeToken);
            }
            catch (Exception e)
            {
                //do nothing
            }

            item.putExtra("short_sell_pct", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("short_sell", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("short_sell_date_time", reader4.nextToken());

            try
            {
                // Each of these four integer fields falls back to 0 on its own, so one bad value
                // does not disturb the others.
                item.putExtra("high_low_indicator", reader4.nextInt());
            }
            catch (final Exception e)
            {
                item.putExtra("high_low_indicator", 0);
            }

            try
            {
                item.putExtra("news_counter_tc", reader4.nextInt());
            }
            catch (final Exception e)
            {
                item.putExtra("news_counter_tc", 0);
            }

            try
            {
                item.putExtra("news_counter_sc", reader4.nextInt());
            }
            catch (final Exception e)
            {
                item.putExtra("news_counter_sc", 0);
            }

            try
            {
                item.putExtra("news_counter_en", reader4.nextInt());
            }
            catch (final Exception e)
            {
                item.putExtra("news_counter_en", 0);
            }

            item.putExtra("suspense", reader4.nextToken()); // 暫停交易

            // Five bid levels follow as price and volume pairs. The best bid is stored under both
            // "bid" and "bid_price_best".
            final float ten_bid = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("bid", ten_bid);
            item.putExtra("bid_price_best", ten_bid);
            item.putExtra("bid_vol_best", NetUtil.parseLongOrMin(reader4.nextToken()));
            item.putExtra("bid_price_2nd", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("bid_vol_2nd", NetUtil.parseLongOrMin(reader4.nextToken()));
            item.putExtra("bid_price_3rd", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("bid_vol_3rd", NetUtil.parseLongOrMin(reader4.nextToken()));
            item.putExtra("bid_price_4th", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("bid_vol_4th", NetUtil.parseLongOrMin(reader4.nextToken()));
            item.putExtra("bid_price_5th", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("bid_vol_5th", NetUtil.parseLongOrMin(reader4.nextToken()));

            // The ask side repeats the same five-level layout, again storing the best price twice.
            final float ten_ask = NetUtil.parseFloatOrNaN(reader4.nextToken());
            item.putExtra("ask", ten_ask);
            item.putExtra("ask_price_best", ten_ask);
            item.putExtra("ask_vol_best", NetUtil.parseLongOrMin(reader4.nextToken()));
            item.putExtra("ask_price_2nd", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("ask_vol_2nd", NetUtil.parseLongOrMin(reader4.nextToken()));
            item.putExtra("ask_price_3rd", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("ask_vol_3rd", NetUtil.parseLongOrMin(reader4.nextToken()));
            item.putExtra("ask_price_4th", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("ask_vol_4th", NetUtil.parseLongOrMin(reader4.nextToken()));
            item.putExtra("ask_price_5th", NetUtil.parseFloatOrNaN(reader4.nextToken()));
            item.putExtra("ask_vol_5th", NetUtil.parseLongOrMin(reader4.nextToken()));

            // The event and dividend section is reader1's second top-level token and is parsed
            // only when it contains "#".
            final String sDividendHistory = reader1.nextToken();

            if (sDividendHistory.contains("#"))
            {
                NetUtil.logMessage("AShareDetailedQuoteDownloadTask", "sDividendHistory: " + sDividendHistory);

                final TokenReader readerMainEvents = TokenizerFactory.createFor(sDividendHistory, "#");

                // The first "#" part is skipped. The second holds the countdown description and
                // value separated by ";", and the third holds the dividend records.
                readerMainEvents.nextToken();

                final TokenReader readerNextEvents = TokenizerFactory.createFor(readerMainEvents.nextToken(), ";");

                if (readerNextEvents.hasMoreTokens())
                {
                    item.putExtra("event_countdown_desp", readerNextEvents.nextToken());
                }

                if (readerNextEvents.hasMoreTokens())
                {
                    // When present, this overwrites the event_countdown read earlier from the
                    // quote record.
                    item.putExtra("event_countdown", readerNextEvents.nextToken());
                }

                // The dividend list is attached only when a third "#" part exists; otherwise no
                // dividend_hisory extra is set.
                if (readerMainEvents.hasMoreTokens())
                {
                    final String eventDetails = readerMainEvents.nextToken();

                    NetUtil.logMessage("AShareDetailedQuoteDownloadTask", "eventDetails: " + eventDetails);

                    final ArrayList<Intent> dividendHistoryList = new ArrayList<Intent>();

                    // Records are "|"-separated and fields within a record are ";"-separated, read
                    // in a fixed order from code to pay date.
                    final TokenReader tokenReader = TokenizerFactory.createFor(eventDetails, "|");
                    while (tokenReader.hasMoreTokens())
                    {
                        final String data = tokenReader.nextToken();

                        final DividendRecord record = new DividendRecord();

                        final TokenReader dataReader = TokenizerFactory.createFor(data, ";");

                        String item1 = dataReader.nextToken();
                        // "600000.SH" gives code 600000 and exchange "SH". A bare "600000" gets
                        // its exchange text from Util.getMarketType instead.
                        if (item1.contains("."))
                        {
                            final TokenReader item1Reader = TokenizerFactory.createFor(item1, ".");
                            record.putExtra("code", item1Reader.nextInt());
                            record.putExtra("exchange", item1Reader.nextToken());
                        }
                        else
                        {
                            record.putExtra("code", Integer.parseInt(item1));
                            record.putExtra("exchange", Util.getMarketType(item1).toString());
                        }

                        record.putExtra("name", dataReader.nextToken());

                        try
                        {
                            // Each of the three dates falls back to 0 on its own if
                            // DateFormats.dateFormat cannot parse it.
                            record.putExtra("announced_date", DateFormats.dateFormat.parse(dataReader.nextToken()).getTime());
                        }
                        catch (final Exception e)
                        {
                            record.putExtra("announced_date", 0L);
                        }

                        record.putExtra("event", dataReader.nextToken());
                        record.putExtra("year_end", dataReader.nextToken());
                        record.putExtra("type", dataReader.nextToken());
                        record.putExtra("particular", dataReader.nextToken());

                        try
                        {
                            record.putExtra("ex_date", DateFormats.dateFormat.parse(dataReader.nextToken()).getTime());
                        }
                        catch (final Exception e)
                        {
                            record.putExtra("ex_date", 0L);
                        }

                        record.putExtra("close_period", dataReader.nextToken());

                        try
                        {
                            record.putExtra("pay_date", DateFormats.dateFormat.parse(dataReader.nextToken()).getTime());
                        }
                        catch (final Exception e)
                        {
                            record.putExtra("pay_date", 0L);
                        }

                        dividendHistoryList.add(record);
                    }

                    item.putParcelableArrayListExtra("dividend_hisory", dividendHistoryList);
                }
            }

            // 1 平均價
            float avg_price = turnover / volume;

            // Example: turnover 1,000,000 and volume 50,000 give 20. A result of exactly 0 is
            // stored as NaN so it is not shown as a real price.
            if (Float.compare(avg_price, 0) == 0)
            {
                avg_price = Float.NaN;
            }

            item.putExtra("avg_price", avg_price);

            // 2 升跌
            float change = last - close;

            // Example: last 10.5 and close 10 give 0.5. When close is 0, change is forced to 0.
            if (close == 0)
            {
                change = 0;
            }

            item.putExtra("change", change);

            // 3 升跌%
            float pct_change = change / close * 100;

            // Example: 0.5 / 10 * 100 gives 5. With close 0 this becomes 0/0, which is NaN.
            item.putExtra("pct_change", pct_change);

            // 4 市盈率
            float PE = last / eps;

            // The division is done first and replaced by NaN afterward when eps is 0; nav is
            // handled the same way below.
            if (eps == 0)
            {
                PE = Float.NaN;
            }

            item.putExtra("pe", PE);

            // 5 市淨率
            float PB = last / nav;

            if (nav == 0)
            {
                PB = Float.NaN;
            }

            item.putExtra("pb", PB);

            // 6 股息率
            float yield = dividend / last * 100;

            // Example: dividend 0.5 and last 10 give a yield of 5. A zero dividend or zero last
            // gives NaN rather than 0 or infinity.
            if (dividend == 0 || last == 0)
            {
                yield = Float.NaN;
            }

            item.putExtra("yield", yield);

            // 7 股息派付率
            float DPR = dividend / eps * 100;

            // Example: dividend 0.5 and eps 2 give a payout of 25. It is NaN if either value is 0.
            if (dividend == 0 || eps == 0)
            {
                DPR = Float.NaN;
            }

            item.putExtra("dividend_payout", DPR);

            // 8 股息周息
            float TTM_yield = dividend_ttm / last * 100;

            // Uses dividend_ttm in place of dividend and follows the same zero rules as yield.
            if (dividend_ttm == 0 || last == 0)
            {
                TTM_yield = Float.NaN;
            }

            item.putExtra("tield_ttm", TTM_yield);

            // 9 買賣盤比率
            float rRatio_temp = 0;

            // Example: vol_bid 300 and vol_ask 100 give 200 * 100 / 400 = 50. Zero total volume
            // avoids the division.
            if (vol_bid + vol_ask == 0)
            {
                rRatio_temp = 0;
            }
            else
            {
                rRatio_temp = (vol_bid - vol_ask) * 100.0F / (float) (vol_bid + vol_ask);
            }

            // An exact 0, from equal volumes or from no volume, is stored as NaN.
            if (Float.compare(rRatio_temp, 0) == 0)
            {
                rRatio_temp = Float.NaN;
            }

            item.putExtra("rate_ratio", rRatio_temp);

            // 10 十檔買賣張數 vol_bid
            item.putExtra("bid_vol_total", vol_bid);

            // 11 十檔買賣張數 vol_ask
            item.putExtra("ask_vol_total", vol_ask);

            // 12 換手率
            float depute_turnover = Float.NaN;

            // Example: volume 1,000,000 and shares_issued 100,000,000 give 1. It stays NaN when
            // either value is 0.
            if (Float.compare(volume, 0) != 0 && Float.compare(shares_issued, 0) != 0)
            {
                depute_turnover = volume / shares_issued * 100;
            }

            item.putExtra("turnover_rate", depute_turnover);

            long total_trade_time = 0;

            // Sums the time elapsed so far inside the trading sessions, taken as milliseconds,
            // which the /1000/60 below then turns into minutes.
            final long current_time = Util.currentTimeWithOffset();

            for (int i_trade_sect = 0; i_trade_sect < listTradeHours.size(); i_trade_sect++)
            {
                final Intent section_item = listTradeHours.get(i_trade_sect);
                final long sect_start_time = section_item.getLongExtra("start", 0);
                final long sect_end_time = section_item.getLongExtra("end", 0);

                // A session that has not started adds nothing and a running session adds time
                // since its start. A finished session adds its full length. Example: sessions
                // 09:30–11:30 and 13:00–15:00 at 14:00 add 120 + 60 = 180 minutes.
                if (current_time >= sect_start_time)
                {
                    if (sect_start_time <= current_time && current_time < sect_end_time)
                    {
                        total_trade_time = total_trade_time + (current_time - sect_start_time);
                    }
                    else if (sect_end_time <= current_time)
                    {
                        total_trade_time = total_trade_time + (sect_end_time - sect_start_time);
                    }
                }
            }

            // Integer division turns the total into whole minutes, so under one minute of trading
            // gives 0 and no volume ratio.
            total_trade_time = total_trade_time / 1000;
            total_trade_time = total_trade_time / 60;

            float volume_ratio = 0;

            // Example: volume 900,000 over 180 minutes with a 5-day average of 2,500 per minute
            // gives 2. An exact 0 is then stored as NaN.
            if (total_trade_time > 0 && minute_avg_volume_5_days > 0)
            {
                volume_ratio = volume / (total_trade_time * minute_avg_volume_5_days);
            }

            if (Float.compare(volume_ratio, 0) == 0)
            {
                volume_ratio = Float.NaN;
            }

            item.putExtra("volume_ratio", volume_ratio);

            float spot_vs_call = 0;

            // This is the absolute percent gap between underlying price and call price. Example:
            // underlying 20 and call 18 give 10. It stays 0 with no underlying price.
            if (underlying_last_price != 0)
            {
                spot_vs_call = (underlying_last_price - call_price) / underlying_last_price * 100;

                if (spot_vs_call < 0)
                {
                    spot_vs_call = spot_vs_call * -1;
                }
            }

            item.putExtra("spot_vs_call", spot_vs_call);

            // Example: entitlement_ratio 0.1 gives conv_ratio 10. A zero ratio is stored as 0 to
            // avoid dividing by zero.
            if (entitlement_ratio != 0)
            {
                item.putExtra("conv_ratio", 1.0F / entitlement_ratio);
            }
            else
            {
                item.putExtra("conv_ratio", 0.0F);
            }

            // The gap to the last trade date in days is rounded up, so 1.2 days becomes 2 and past
            // dates give 0 or less. The -1 sentinel stores -1 instead of this value.
            final float time_diff = last_trade_date - Util.currentTimeWithOffset();
            final float remaining_day = time_diff / 1000 / 60 / 60 / 24;

            if (last_trade_date == -1)
            {
                item.putExtra("remaining_day", -1);
            }
            else
            {
                item.putExtra("remaining_day", (int) Math.ceil(remaining_day));
            }

            float market_cap = Float.NaN;

            // Market cap is last price times shares issued, and only when both are positive;
            // otherwise it is NaN. circulate below does the same with floating shares.
            if (last > 0 && shares_issued > 0)
            {
                market_cap = last * shares_issued;
            }

            item.putExtra("market_cap", market_cap);

            float circulate = Float.NaN;

            if (last > 0 && floating_shares_issued > 0)
            {
                circulate = last * floating_shares_issued;
            }

            item.putExtra("circulate", circulate);

            body.add(item);

            // The body is only attached once every field has been read and derived, so any earlier
            // exception leaves it out and the catch sets status 5.
            response.putParcelableArrayListExtra("body", body);
        }
        catch (final Exception e)
        {
            e.printStackTrace();

            response.putExtra("status", 5);
            response.putExtra("body", params[0]);
        }

        return response;
    }

    /**
     * Builds the "&u=…&t=…&d2=…" suffix appended after the groups. The time is taken from
     * Util.currentTimeWithOffset and formatted as 14 digits in GMT+8. That single time string is
     * both hashed with member_id and the literal salt text and sent as t.
     */
    @SuppressLint("SimpleDateFormat")
    protected String signQuery(String member_id)
    {
        final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

        df.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        String current_time = df.format(new Date(Util.currentTimeWithOffset()));

        // The digest is cut to its first NetUtil.signatureLength characters and upper-cased before it
        // is sent as d2. A null member_id is concatenated as the text "null".
        String md5_code_sub = NetUtil.sha256(member_id + "SIGNING_SALT" + current_time).substring(0, NetUtil.signatureLength);
        md5_code_sub = md5_code_sub.toUpperCase();

        // member_id and the timestamp are appended as they are, with no URL encoding applied here.
        String output = "&u=" + member_id;
        output = output + "&t=" + current_time;
        output = output + "&d2=" + md5_code_sub;

        return output;
    }
}
