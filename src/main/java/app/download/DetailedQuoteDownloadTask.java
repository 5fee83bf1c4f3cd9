/*
 * Downloads the detailed quote of one symbol and turns the server's delimited text reply into a
 * MarketStatusIntent. The three HttpRequestTask overrides work as a chain. validateRequest checks
 * that the request carries language and code. buildUrls builds one signed getQuote URL whose query
 * groups depend on the language and on whether the request's high part is 328. parseResponse reads
 * aBody[0] back through the four control-character separators. Value fields are consumed strictly
 * in order, and the high part again decides which optional fields are present, so buildUrls and
 * parseResponse must agree on it. Derived values such as change, yield, volume ratio and remaining
 * days are computed after all raw fields are read, and a Response with status 0, 5 or 6 is
 * returned.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.DividendRecord;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.TradingSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * DetailedQuoteDownloadTask executes a background task for downloading
 * detailed quotation data from background service.
 */
public class DetailedQuoteDownloadTask extends HttpRequestTask {
    /** The first level of separator. */
    char fileSeparator = '\u001c';
    /** The second level of separator. */
    char groupSeparator = '\u001d';
    /** The third level of separator. */
    char recordSeparator = '\u001e';
    /** The lowest level of separator. */
    char unitSeparator = '\u001f';

    /**
     * The constructor.
     * @param aContext  a context
     * @param aRequest  a request
     */
    public DetailedQuoteDownloadTask(final Context aContext, final PairedFlagIntent aRequest, 
            final TaskCallback aSuccessCB, final TaskCallback aFailCB) {
        // The task keeps no state of its own beyond the four separator characters; context,
        // request and both callbacks are handed to HttpRequestTask as given.
        super(aContext, aRequest, aSuccessCB, aFailCB);

        // do nothing
    }

    /**
     * Puts the fields carried by the given token into the given data model.
     * @param aVo  a data model
     * @param aToken  a message token
     * @return a data model
     */
    private MarketStatusIntent putQuoteField(final MarketStatusIntent aVo, final String aToken) {
        // Delegates to DefaultStreamingTask.updateVcmDataBlock; the only caller in this class
        // ignores the returned model.
        return DefaultStreamingTask.updateVcmDataBlock(aVo, aToken);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean validateRequest(final PairedFlagIntent aRequest) {
        // Both checks run even after the first one fails, so a request lacking both extras logs
        // two lines before false is returned.
        boolean isValid = true;

        if (!aRequest.hasExtra("language")) {
            NetUtil.logInfo("DetailedQuoteDownloadTask", "MISSING PARAMETER: language");
            isValid = false;
        }
        if (!aRequest.hasExtra("code")) {
            NetUtil.logInfo("DetailedQuoteDownloadTask", "MISSING PARAMETER: code");
            isValid = false;
        }

        return isValid;
    }

    /** {@inheritDoc} */
    @Override
    protected String[] buildUrls(final PairedFlagIntent aRequest) {
        StringBuilder url = new StringBuilder();

        // Language 0 and 1 each pick their own host letter and group numbers; any other value,
        // including a negative one, falls to the default branch.
        int lang = aRequest.getIntExtra("language", 0);
        // The [language] token is replaced below before the scheme is changed, so for language 1
        // the host carries "s" where the token was.
        String cmd = "http://quote[language]data.broker.example:20080/g2ce/Quote/getQuote";
        // These three numbers are used only inside the grp0 and grp1 strings; for example language
        // 1 gives vcmGroup 38, group0 94 and group1 14.
        int vcmGroup = 0, group0 = 0, group1 = 0;
        String language = "a";
        switch (lang) {
        case 0:
            vcmGroup = 39;
            group0 = 95;
            group1 = 15;
            language = "a";
            break;

        case 1:
            vcmGroup = 38;
            group0 = 94;
            group1 = 14;
            language = "s";
            break;

        default:
            vcmGroup = 37;
            group0 = 93;
            group1 = 13;
            language = "t";
            break;
        }
        cmd = cmd.replace("[language]", language);
        // HTTPS is used only when the request asks for it and its high part is not 328; a 328
        // request always stays on plain http.
        if (aRequest.getBooleanExtra("https", false) && aRequest.getHighPart() != 328) {
            cmd = cmd.replace("http://", "https://");
        }
        url.append(cmd);

        // Both groups start empty, so a 328 request whose quality is neither 0 nor 2 still sends
        // grp0 and grp1, just with no content.
        String grp0 = "";
        String grp1 = "";

        if (aRequest.getHighPart() == 328) {
            StringBuilder symbol = new StringBuilder();
            // The sign of code picks the exchange suffix while its absolute value is formatted
            // with width 6: code 0 or below gets ".SZ", above 0 gets ".SH".
            symbol.append(Util.formatNumberNoGrouping(
                    Math.abs(aRequest.getIntExtra("code", 0)), 6, false));
            symbol.append(aRequest.getIntExtra("code", 0) <= 0 ? ".SZ" : ".SH");
            if (aRequest.getIntExtra("quality", 0) == 2) {
                // Quality 2 uses a fixed 13 in grp1 and -1 in grp0, where quality 0 uses the
                // language's group1 and 27.
                grp0 = symbol.toString() + "|" + vcmGroup + ",-1,3,0";
                grp1 = symbol.toString() + "|3,13,-1";
            } else if (aRequest.getIntExtra("quality", 0) == 0) {
                grp0 = symbol.toString() + "|" + vcmGroup + ",27,-1,0";
                grp1 = symbol.toString() + "|3," + group1 + ",-1";
            }
        } else {
            StringBuilder symbol = new StringBuilder();
            // Other requests use width 5 and the ".HK" suffix; with language 0 this yields grp0
            // ending "|95,38,0,5|U3,1,-1|" and grp1 ending "|3,15,-1".
            symbol.append(Util.formatNumberNoGrouping(aRequest.getIntExtra("code", 0), 5, false));
            symbol.append(".HK");
            grp0 = symbol.toString() + "|" + group0 + ",38,0,5|U3,1,-1|";
            grp1 = symbol.toString() + "|3," + group1 + ",-1";
        }

        try {
            // URLEncoder turns the "|" and "," inside each group into %7C and %2C before they join
            // the query.
            url.append("?grp0=" + URLEncoder.encode(grp0, "UTF-8") + "&format=text");
            url.append("&grp1=" + URLEncoder.encode(grp1, "UTF-8"));
            // The signed member query is added last, so u, t and d2 always follow grp1.
            url.append(signQuery(aRequest.getStringExtra("member_id")));
        } catch (UnsupportedEncodingException ex) {
        }
        
        // Only one URL is built, which is why parseResponse reads only aBody[0].
        return new String[]{url.toString()};
    }

    /** {@inheritDoc} */
    @Override
    protected Response parseResponse(final PairedFlagIntent aRequest, final String... aBody) {
        // Status starts at 0 and is changed to 6 for an empty first record or to 5 when any step
        // throws.
        Response response = new Response();
        try {
            response.putExtra("status", 0);
            // The body nests four levels: the file separator splits the reply into the quote part
            // and the dividend part, the group and record separators then isolate the first
            // record, and the unit separator splits that record into the value fields read below.
            TokenReader level1Reader = TokenizerFactory.createFor(aBody[0], String.valueOf(fileSeparator));
            TokenReader level3Reader = TokenizerFactory.createFor(
                    TokenizerFactory.createFor(level1Reader.nextToken(), String.valueOf(groupSeparator)).nextToken(),
                    String.valueOf(recordSeparator));
            // valueReader is consumed in a fixed order from here to the end of the quote; reading
            // one token too many or too few in any branch shifts every later field onto the wrong
            // key.
            TokenReader valueReader = TokenizerFactory.createFor(level3Reader.nextToken(), String.valueOf(unitSeparator));
            // A first record with no unit fields is reported as status 6 with the raw reply as
            // body, and no quote list is returned.
            if (!valueReader.hasMoreTokens()) {
                response.putExtra("status", 6);
                response.putExtra("body", aBody[0]);
                return response;
            }
            ArrayList<MarketStatusIntent> quoteList = new ArrayList<MarketStatusIntent>();
            // The list holds exactly this one quote; it is put into the response only at the end,
            // after every field and derived value is set.
            MarketStatusIntent quote = new MarketStatusIntent();
            quoteList.add(quote);

            // the optional second record carries the underlying symbol and its price
            String undelying = "";
            float underlyingPrice = 0;
            if (level3Reader.hasMoreTokens()) {
                String sDerivativeData = level3Reader.nextToken();
                if (sDerivativeData != null && !sDerivativeData.equals("")) {
                    TokenReader level4Reader = TokenizerFactory.createFor(sDerivativeData, String.valueOf(unitSeparator));
                    // The underlying is kept only up to its first "."; underlyingPrice stays 0
                    // when the record is absent or empty, which later makes spot_vs_call 0.
                    undelying = level4Reader.nextToken();
                    underlyingPrice = NetUtil.parseFloatOrNaN(level4Reader.nextToken());
                    TokenReader symbolReader = TokenizerFactory.createFor(undelying, ".");
                    if (symbolReader.hasMoreTokens()) {
                        undelying = symbolReader.nextToken();
                    }
                }
            }
            quote.putExtra("underlying_symbol", undelying);
            
            quote.putExtra("id", valueReader.nextToken());
            String code = valueReader.nextToken();
            // The code token is split at "." into a number stored as code and the following part
            // stored as exchange.
            TokenReader scanner = TokenizerFactory.createFor(code, ".");
            quote.putExtra("code", scanner.nextInt());
            quote.putExtra("exchange", scanner.nextToken());
            quote.putExtra("desp", 
                    NetUtil.unescapeHtml(valueReader.nextToken()));
            quote.putExtra("currency", valueReader.nextToken());
            // An unreadable lot size is stored as 0 so the key always holds a long.
            try {
                quote.putExtra("lot_size", valueReader.nextLong());
            } catch (Exception ex) {
                quote.putExtra("lot_size", 0L);
            }
            quote.putExtra("market_id", valueReader.nextToken());
            // aaMarketId stays 0 when unreadable, which later falls to quote type 1.
            int aaMarketId = 0;
            try {
                aaMarketId = valueReader.nextInt();
            } catch (Exception ex) {
            }
            quote.putExtra("aa_market_id", aaMarketId);
            quote.putExtra("down_suspension_price", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("up_suspension_price", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            // dividend, eps, sharesIssued, dividendTTM, nav and floatingShares are kept as locals
            // because the derived ratios at the end reuse them.
            float dividend = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("dividend", dividend);
            float eps = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("eps", eps);
            float sharesIssued = NetUtil.parseVolume(valueReader.nextToken());
            quote.putExtra("shares_issued", sharesIssued);
            float dividendTTM = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("dividend_ttm", dividendTTM);
            float nav = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("nav", nav);
            float floatingShares = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("floating_shares_issued", floatingShares);
            // Symbols on other exchanges come as one ";"-separated token; an empty token still
            // stores an empty list under the key.
            String symbols = valueReader.nextToken();
            ArrayList<String> symbolInOtherExchangeList = new ArrayList<String>();
            if (symbols != null && !symbols.equals("")) {
                scanner = TokenizerFactory.createFor(symbols, ";");
                while (scanner.hasMoreTokens()) {
                    symbolInOtherExchangeList.add(scanner.nextToken());
                }
            }
            quote.putExtra("symbols_in_other_exchanges", symbolInOtherExchangeList);
            quote.putExtra("event_countdown", valueReader.nextToken());
            float callPrice = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("call_price", callPrice);
            quote.putExtra("strike", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            float entitlementRatio = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("entitlement_ratio", entitlementRatio);
            // -1 marks an unreadable last trade date; remaining_day checks for exactly this value
            // later.
            long lastTradeDate = -1L;
            try {
                lastTradeDate = DateFormats.QUOTE_TIME_FORMAT.parse(valueReader.nextToken()).getTime();
            } catch (Exception ex) {
                lastTradeDate = -1L;
            }
            quote.putExtra("last_trade_data", lastTradeDate);
            quote.putExtra("exp_r_pct", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            float _5_day_avg_min_volume = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("5_day_avg_min_volume", _5_day_avg_min_volume);
            quote.putExtra("data_feed_1_month_high", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("data_feed_1_month_low", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("data_feed_3_month_high", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("data_feed_3_month_low", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("52_week_high", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("52_week_low", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("outbound_eligible", valueReader.nextToken());
            // Each ";"-separated session is "start|end"; a session whose two numbers cannot both
            // be read is stored as 0 to 0, so the list keeps one entry per session.
            String tradingHours = valueReader.nextToken();
            ArrayList<Intent> tradingHoursList = new ArrayList<Intent>();
            if (tradingHours != null && !tradingHours.equals("")) {
                scanner = TokenizerFactory.createFor(tradingHours, ";");
                while (scanner.hasMoreTokens()) {
                    TokenReader fieldReader = TokenizerFactory.createFor(scanner.nextToken(), "|");
                    TradingSession vo = new TradingSession();
                    try {
                        vo.putExtra("start", fieldReader.nextLong());
                        vo.putExtra("end", fieldReader.nextLong());
                    } catch (Exception ex0) {
                        vo.putExtra("start", 0L);
                        vo.putExtra("end", 0L);
                    }
                    tradingHoursList.add(vo);
                }
            }
            quote.putExtra("trading_hours", tradingHoursList);
            quote.putExtra("etf_nav_currency", valueReader.nextToken());
            // Six extra fields are present only when the high part is 332 and must be read here to
            // keep the following fields aligned.
            if (aRequest.getHighPart() == 332) {
                quote.putExtra("is_cas_eligible", valueReader.nextToken());
                quote.putExtra("is_vcm_eligible", valueReader.nextToken());
                quote.putExtra("outbound_eligible_szhk", valueReader.nextToken());
                quote.putExtra("lower_strike", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("upper_strike", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("is_pos_eligible", valueReader.nextToken());
            }
            try {
                quote.putExtra("last_update", DateFormats.QUOTE_TIME_FORMAT.parse(valueReader.nextToken()).getTime());
            } catch (Exception ex0) {
                quote.putExtra("last_update", 0L);
            }
            // prev_close, open, high and low go through parseFloatNonZero, while last and most
            // other prices use parseFloatOrNaN; prevClose and last feed change, pct_change and the
            // price ratios.
            float prevClose = NetUtil.parseFloatNonZero(valueReader.nextToken());
            quote.putExtra("prev_close", prevClose);
            float last = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("last", last);
            quote.putExtra("open", NetUtil.parseFloatNonZero(valueReader.nextToken()).floatValue());
            quote.putExtra("high", NetUtil.parseFloatNonZero(valueReader.nextToken()));
            quote.putExtra("low", NetUtil.parseFloatNonZero(valueReader.nextToken()));
            float turnover = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("turnover", turnover);
            float volume = NetUtil.parseFloatOrNaN(valueReader.nextToken());
            quote.putExtra("volume", volume);
            quote.putExtra("bid_spread", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("ask_spread", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            // Buy and sell turnover are read as whole numbers and kept only for rate_ratio; text
            // that Long.parseLong rejects leaves the value at 0.
            long buyTurnover = 0;
            long sellTurnover = 0; 
            String buyTurnoverField = valueReader.nextToken();
            try {
                buyTurnover = Long.parseLong(buyTurnoverField);
            } catch (Exception ex0) {
                // keeps zero
            }
            String sellTurnoverField = valueReader.nextToken();
            try {
                sellTurnover = Long.parseLong(sellTurnoverField);
            } catch (Exception ex0) {
                // keeps zero
            }
            // These six fields are sent only for requests whose high part is not 328; any of
            // premium_pct, imp_volatility, eff_gearing, delta and moneyness equal to 9.99999E07 is
            // stored as NaN instead, while gearing is stored as read.
            if (aRequest.getHighPart() != 328) {
                float field = NetUtil.parseFloatOrNaN(valueReader.nextToken());
                if (field == 9.99999E07F) {
                    quote.putExtra("premium_pct", Float.NaN);
                } else {
                    quote.putExtra("premium_pct", field);
                }
                quote.putExtra("gearing", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                field = NetUtil.parseFloatOrNaN(valueReader.nextToken());
                if (field == 9.99999E07F) {
                    quote.putExtra("imp_volatility", Float.NaN);
                } else {
                    quote.putExtra("imp_volatility", field);
                }
                field = NetUtil.parseFloatOrNaN(valueReader.nextToken());
                if (field == 9.99999E07F) {
                    quote.putExtra("eff_gearing", Float.NaN);
                } else {
                    quote.putExtra("eff_gearing", field);
                }
                field = NetUtil.parseFloatOrNaN(valueReader.nextToken());
                if (field == 9.99999E07F) {
                    quote.putExtra("delta", Float.NaN);
                } else {
                    quote.putExtra("delta", field);
                }
                field = NetUtil.parseFloatOrNaN(valueReader.nextToken());
                if (field == 9.99999E07F) {
                    quote.putExtra("moneyness", Float.NaN);
                } else {
                    quote.putExtra("moneyness", field);
                }
            }
            quote.putExtra("short_sell_pct", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("short_sell", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
            quote.putExtra("short_sell_date_time", valueReader.nextToken());
            // navValue stays 0 for 328 requests, which later makes the ETF premium NaN.
            float navValue = 0;
            if (aRequest.getHighPart() != 328) {
                navValue = NetUtil.parseFloatOrNaN(valueReader.nextToken());
                quote.putExtra("etf_nav", navValue);
                String date = valueReader.nextToken();
                try {
                    // An ETF NAV timestamp that does not parse is stored as 0.
                    quote.putExtra("etf_nav_last_update", DateFormats.QUOTE_TIME_FORMAT.parse(date).getTime());
                } catch (Exception ex0) {
                    quote.putExtra("etf_nav_last_update", 0L);
                }
            }
            // Each of these four integer fields falls back to 0 when unreadable;
            // high_low_indicator is written again further down in both branches, so the later
            // value is the one kept.
            try {
                quote.putExtra("high_low_indicator", valueReader.nextInt());
            } catch (Exception ex0) {
                quote.putExtra("high_low_indicator", 0);
            }
            try {
                quote.putExtra("news_counter_tc", valueReader.nextInt());
            } catch (Exception ex0) {
                quote.putExtra("news_counter_tc", 0);
            }
            try {
                quote.putExtra("news_counter_sc", valueReader.nextInt());
            } catch (Exception ex0) {
                quote.putExtra("news_counter_sc", 0);
            }
            try {
                quote.putExtra("news_counter_en", valueReader.nextInt());
            } catch (Exception ex0) {
                quote.putExtra("news_counter_en", 0);
            }
            quote.putExtra("suspense", valueReader.nextToken());
            // A 328 reply carries five bid and five ask levels, each a price followed by its
            // volume; bid and ask are also copied to the best-level keys.
            if (aRequest.getHighPart() == 328) {
                try {
                    quote.putExtra("high_low_indicator", valueReader.nextInt());
                } catch (Exception ex0) {
                    quote.putExtra("high_low_indicator", 0);
                }
                float bid = NetUtil.parseFloatOrNaN(valueReader.nextToken());
                quote.putExtra("bid", bid);
                quote.putExtra("bid_price_best", bid);
                quote.putExtra("bid_vol_best", NetUtil.parseLongOrMin(valueReader.nextToken()));
                quote.putExtra("bid_price_2nd", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("bid_vol_2nd", NetUtil.parseLongOrMin(valueReader.nextToken()));
                quote.putExtra("bid_price_3rd", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("bid_vol_3rd", NetUtil.parseLongOrMin(valueReader.nextToken()));
                quote.putExtra("bid_price_4th", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("bid_vol_4th", NetUtil.parseLongOrMin(valueReader.nextToken()));
                quote.putExtra("bid_price_5th", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("bid_vol_5th", NetUtil.parseLongOrMin(valueReader.nextToken()));
                float ask = NetUtil.parseFloatOrNaN(valueReader.nextToken());
                quote.putExtra("ask", ask);
                quote.putExtra("ask_price_best", ask);
                quote.putExtra("ask_vol_best", NetUtil.parseLongOrMin(valueReader.nextToken()));
                quote.putExtra("ask_price_2nd", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("ask_vol_2nd", NetUtil.parseLongOrMin(valueReader.nextToken()));
                quote.putExtra("ask_price_3rd", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("ask_vol_3rd", NetUtil.parseLongOrMin(valueReader.nextToken()));
                quote.putExtra("ask_price_4th", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("ask_vol_4th", NetUtil.parseLongOrMin(valueReader.nextToken()));
                quote.putExtra("ask_price_5th", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("ask_vol_5th", NetUtil.parseLongOrMin(valueReader.nextToken()));
            } else {
                // Other replies carry outstanding, cas, pos, nominal, iep and iev fields instead
                // of the depth levels.
                quote.putExtra("outstanding_pct", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("outstanding_qty", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                String casReferencePrice = valueReader.nextToken();
                String casLowerPrice = valueReader.nextToken();
                String casUpperPrice = valueReader.nextToken();
                quote.putExtra("cas_reference_price", casReferencePrice);
                quote.putExtra("cas_lower_price", casLowerPrice);
                quote.putExtra("cas_upper_price", casUpperPrice);
                quote.putExtra("cas_order_imbalance_direction", valueReader.nextToken());
                quote.putExtra("cas_order_imbalance_quantity", valueReader.nextToken());
                // in the closing auction when its reference price and limits are given, as the
                // basic quote has it
                quote.putExtra("is_in_cas", !casReferencePrice.isEmpty() && !casLowerPrice.isEmpty()
                        && !casUpperPrice.isEmpty());
                // This one token is decoded by updateVcmDataBlock into the same quote.
                putQuoteField(quote, valueReader.nextToken());
                quote.putExtra("nominal_type", valueReader.nextToken());
                quote.putExtra("iep", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("iev", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                try {
                    quote.putExtra("high_low_indicator", valueReader.nextInt());
                } catch (Exception ex0) {
                    quote.putExtra("high_low_indicator", 0);
                }
                String posReferencePrice = valueReader.nextToken();
                String posBuyLowerPrice = valueReader.nextToken();
                String posBuyUpperPrice = valueReader.nextToken();
                String posSellUpperPrice = valueReader.nextToken();
                String posSellLowerPrice = valueReader.nextToken();
                quote.putExtra("pos_reference_price", posReferencePrice);
                quote.putExtra("pos_buy_lower_price", posBuyLowerPrice);
                quote.putExtra("pos_buy_upper_price", posBuyUpperPrice);
                quote.putExtra("pos_sell_upper_price", posSellUpperPrice);
                quote.putExtra("pos_sell_lower_price", posSellLowerPrice);
                quote.putExtra("pos_order_imbalance_direction", valueReader.nextToken());
                quote.putExtra("pos_order_imbalance_quantity", valueReader.nextToken());
                quote.putExtra("bid", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                quote.putExtra("ask", NetUtil.parseFloatOrNaN(valueReader.nextToken()));
                // Two fields are read and dropped so that market_status comes from its own
                // position.
                valueReader.nextToken();
                valueReader.nextToken();
                quote.putExtra("market_status", valueReader.nextToken());
            }

            // The second file-level part holds the dividend history; it is parsed only when it
            // contains "#".
            String sDividendHistory = level1Reader.nextToken();
            if (sDividendHistory.contains("#")) {
                NetUtil.logMessage("DetailedQuoteDownloadTask", "sDividendHistory: " + sDividendHistory);
                TokenReader dividendReader = TokenizerFactory.createFor(sDividendHistory, "#");
                // The text before the first "#" is skipped; the second part gives up to two
                // ";"-separated values, the description and a countdown that overwrites the
                // event_countdown read earlier.
                dividendReader.nextToken();
                TokenReader valReader = TokenizerFactory.createFor(dividendReader.nextToken(), ";");
                if (valReader.hasMoreTokens()) {
                    quote.putExtra("event_countdown_desp", valReader.nextToken());
                }
                if (valReader.hasMoreTokens()) {
                    quote.putExtra("event_countdown", valReader.nextToken());
                }
                if (dividendReader.hasMoreTokens()) {
                    String eventDetails = dividendReader.nextToken();
                    NetUtil.logMessage("DetailedQuoteDownloadTask", "eventDetails: " + eventDetails);
                    // The third "#" part lists events separated by "|", each with fields separated
                    // by ";" in the order read below.
                    valReader = TokenizerFactory.createFor(eventDetails, "|");
                    ArrayList<Intent> list = new ArrayList<Intent>();
                    while (valReader.hasMoreTokens()) {
                        String eventStr = valReader.nextToken();
                        DividendRecord vo = new DividendRecord();
                        TokenReader eventReader = TokenizerFactory.createFor(eventStr, ";");
                        String codeField = eventReader.nextToken();
                        // A code with "." carries its exchange after the dot; a bare code gets its
                        // exchange from Util.getMarketType.
                        if (codeField.contains(".")) {
                            TokenReader codeReader = TokenizerFactory.createFor(codeField, ".");
                            vo.putExtra("code", codeReader.nextInt());
                            vo.putExtra("exchange", codeReader.nextToken());
                        } else {
                            vo.putExtra("code", Integer.parseInt(codeField));
                            vo.putExtra("exchange", Util.getMarketType(codeField).toString());
                        }
                        vo.putExtra("name", eventReader.nextToken());
                        // Each date that does not parse with EVENT_DATE_FORMAT is stored as 0
                        // instead of failing the whole quote.
                        try {
                            vo.putExtra("announced_date",
                                    DateFormats.EVENT_DATE_FORMAT.parse(eventReader.nextToken()).getTime());
                        } catch (Exception e) {
                            vo.putExtra("announced_date", 0L);
                        }
                        vo.putExtra("event", eventReader.nextToken());
                        vo.putExtra("year_end", eventReader.nextToken());
                        vo.putExtra("type", eventReader.nextToken());
                        vo.putExtra("particular", eventReader.nextToken());
                        try {
                            vo.putExtra("ex_date", DateFormats.EVENT_DATE_FORMAT.parse(eventReader.nextToken()).getTime());
                        } catch (Exception ex0) {
                            vo.putExtra("ex_date", 0L);
                        }
                        vo.putExtra("close_period", eventReader.nextToken());
                        try {
                            vo.putExtra("pay_date", DateFormats.EVENT_DATE_FORMAT.parse(eventReader.nextToken()).getTime());
                        } catch (Exception ex0) {
                            vo.putExtra("pay_date", 0L);
                        }
                        list.add(vo);
                    }
                    // The list is stored only when a third "#" part exists; otherwise the quote
                    // has no dividend list.
                    quote.putParcelableArrayListExtra("dividend_hisory", list);
                }
            }
            
            // Average price is turnover divided by volume, e.g. 1,000,000 over 20,000 is 50; a
            // quotient equal to 0.0 is stored as NaN.
            quote.putExtra("avg_price", Float.compare(turnover / volume, 0.0F) == 0 ? Float.NaN :  turnover / volume);
            // Change is last minus previous close, e.g. 10.5 and 10 give 0.5 and a pct_change of
            // 5; with prevClose 0 the change is forced to 0 and the percentage becomes 0 divided
            // by 0, NaN.
            float percentChange = last - prevClose;
            if (prevClose == 0.0F) {
                percentChange = 0;
            }
            quote.putExtra("change", percentChange);
            quote.putExtra("pct_change", (percentChange / prevClose) * 100);
            // Each ratio is NaN when its divisor is 0: pe is last over eps, pb is last over nav,
            // yield and TTM yield are dividend over last in percent, and payout is dividend over
            // eps in percent.
            quote.putExtra("pe", eps == 0.0F ? Float.NaN : (last / eps));
            quote.putExtra("pb", nav == 0.0F ? Float.NaN : (last / nav));
            quote.putExtra("yield", dividend == 0.0F
                    || last == 0.0F ? Float.NaN : (dividend / last) * 100);
            quote.putExtra("dividend_payout",
                    dividend == 0.0F || eps == 0.0F 
                    ? Float.NaN : ((dividend / eps) * 100));
            quote.putExtra("tield_ttm", dividendTTM == 0.0F
                    || last == 0.0F ? Float.NaN : ((dividendTTM / last) * 100));
            // The rate ratio is the buy-minus-sell share of total turnover in percent, e.g. buy
            // 600 and sell 400 give 200*100/1000 = 20; no turnover, or equal buy and sell, gives
            // NaN.
            float rateRatio = 0;
            if (buyTurnover + sellTurnover == 0) {
                rateRatio = 0;
            } else {
                rateRatio = (buyTurnover - sellTurnover) * 100.0F / (buyTurnover + sellTurnover);
            }
            quote.putExtra("rate_ratio", Float.compare(rateRatio, 0.0F) == 0 ? Float.NaN : rateRatio);
            // Turnover rate is volume as a percentage of shares issued, NaN when either is 0.
            quote.putExtra("turnover_rate", 
                    Float.compare(volume, 0.0F) != 0 && Float.compare(sharesIssued, 0.0F) != 0
                    ? (volume / sharesIssued) * 100 : Float.NaN);
            // Elapsed trading time is summed over the sessions up to now: sessions not yet started
            // add nothing, the current one adds the time since its start, and finished ones add
            // their full length, so session bounds must be on the same millisecond scale as
            // Util.currentTimeWithOffset.
            long closeTimeEpoch = Util.currentTimeWithOffset();
            long tradingTime = 0;
            for (int i = 0;i < tradingHoursList.size();i++) {
                TradingSession vo = (TradingSession) tradingHoursList.get(i);
                long sessionStartTime = vo.getLongExtra("start", 0);
                long sessionEndTime = vo.getLongExtra("end", 0);
                if (closeTimeEpoch < sessionStartTime) {
                    continue;
                }
                if (sessionStartTime <= closeTimeEpoch && closeTimeEpoch < sessionEndTime) {
                    tradingTime += (closeTimeEpoch - sessionStartTime);
                } else if (sessionEndTime <= closeTimeEpoch) {
                    tradingTime += (sessionEndTime - sessionStartTime) ;
                }
            }
            // The long division to minutes truncates before the float conversion, so 150 minutes
            // and 59 seconds count as 150; for sessions 9:30-12:00 and 13:00-16:00 at 14:00 the
            // total is 210 minutes.
            float avgTradedMins = tradingTime / 1000L / 60L;
            float _5_day_volume_expectation = 0;
            // Volume ratio compares today's volume with the volume expected from the five-day
            // average per minute, e.g. 420,000 over 210 minutes times 1,000 is 2.0; it is NaN when
            // either input is not above 0.
            if (avgTradedMins > 0 && _5_day_avg_min_volume > 0) {
                _5_day_volume_expectation = volume / (avgTradedMins * _5_day_avg_min_volume);
            }
            quote.putExtra("volume_ratio", Float.compare(_5_day_volume_expectation, 0.0F) == 0
                    ? Float.NaN : _5_day_volume_expectation);
            
            // Spot versus call is the absolute gap between underlying price and call price as a
            // percentage of the underlying, e.g. 100 and 90 give 10; it stays 0 when no underlying
            // price was read.
            float spotVsCall = 0;
            if (underlyingPrice != 0) {
                spotVsCall = ((underlyingPrice - callPrice) / underlyingPrice) * 100;
                if (spotVsCall < 0) {
                    spotVsCall = Math.abs(spotVsCall);
                }
            }
            quote.putExtra("spot_vs_call", spotVsCall);
            // Conversion ratio is the reciprocal of the entitlement ratio, e.g. 10 gives 0.1, and
            // is 0 when the entitlement ratio is 0.
            if (entitlementRatio == 0.0F) {
                quote.putExtra("conv_ratio", (float) 0);
            } else {
                quote.putExtra("conv_ratio", (1 / entitlementRatio));
            }
            long currentTime = Util.currentTimeWithOffset();
            // Remaining days are rounded up, so 1.2 days gives 2; the value is computed even for
            // -1 but used only when a last trade date was read, otherwise remaining_day is -1.
            float remainingDays = ((float) (lastTradeDate - currentTime) / 1000.0F) / 60.0F / 60.0F / 24.0F;
            if (lastTradeDate != -1) {
                // take round figure of day
                quote.putExtra("remaining_day", (int) Math.ceil(remainingDays));
            } else {
                quote.putExtra("remaining_day", -1);
            }
            // Market cap and circulating value are price times shares and NaN unless both are
            // above 0.
            quote.putExtra("market_cap", last > 0 && sharesIssued > 0
                    ? (sharesIssued * last) : Float.NaN);
            quote.putExtra("circulate", last > 0 && floatingShares > 0
                    ? (floatingShares * last) : Float.NaN);
            
            // aaMarketId 4 gives quote type 12 and replaces any premium_pct read earlier with last
            // over navValue minus one in percent, e.g. 10.2 over 10 gives 2.
            if (aaMarketId == 4) {
                quote.putExtra("quote_type", 12);
                // premium against the ETF's net asset value
                if (!Float.isNaN(last) && !Float.isNaN(navValue) && last > 0 && navValue > 0) {
                    quote.putExtra("premium_pct", ((last / navValue) - 1) * 100);
                } else {
                    quote.putExtra("premium_pct", Float.NaN);
                }
            } else {
                // Ids 21 to 23 are stored as 23 with quote type 3, 24 maps to 10, 25 to 3, and
                // every other id, including an unreadable 0, to 1.
                switch (aaMarketId) {
                case 21:
                case 22:
                case 23:
                    quote.putExtra("aa_market_id", 23);
                    quote.putExtra("quote_type", 3);
                    break;
                case 24:
                    quote.putExtra("quote_type", 10);
                    break;
                case 25:
                    quote.putExtra("quote_type", 3);
                    break;

                default:
                    quote.putExtra("quote_type", 1);
                    break;
                }
            }
            // Only a fully parsed quote reaches the body; a failure anywhere earlier leaves body
            // as the raw text.
            response.putParcelableArrayListExtra("body", quoteList);
        } catch (Exception ex) {
            // Any exception while parsing, such as a field that cannot be read, turns the result
            // into status 5 with the raw reply as body instead of propagating out of the task.
            ex.printStackTrace();
            response.putExtra("status", 5);
            response.putExtra("body", aBody[0]);
        }

        return response;
    }

    /**
     * Builds the signed member query appended to the request URL.
     * @param aMessage  a member id
     * @return the query part
     */
    @SuppressLint("SimpleDateFormat")
    protected String signQuery(final String aMessage) {
        final String SIGNING_SALT = "SIGNING_SALT_PLACEHOLDER";
        // The timestamp is formatted as yyyyMMddHHmmss in the fixed GMT+8 zone from
        // Util.currentTimeWithOffset, and the same text is sent as t and hashed into d2.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        String dt = f.format(new Date(Util.currentTimeWithOffset()));
        // The signature is SHA-256 over member id, salt and timestamp. It is cut to
        // NetUtil.signatureLength characters and uppercased.
        String signedMessage = NetUtil.sha256(aMessage + SIGNING_SALT + dt);
        // NetUtil.sha256 must return at least NetUtil.signatureLength characters, otherwise
        // substring throws.
        signedMessage = signedMessage.substring(0, NetUtil.signatureLength);
        signedMessage = signedMessage.toUpperCase();

        StringBuilder element = new StringBuilder();
        // The member id is appended as given; a null id becomes the text null both here and in the
        // hashed input.
        element.append("&u=" + aMessage);
        element.append("&t=" + dt);
        element.append("&d2=" + signedMessage);
        return element.toString();
    }
}
