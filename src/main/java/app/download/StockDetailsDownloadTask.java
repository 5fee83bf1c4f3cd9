/*
 * Downloads quote details for one or more instruments and turns the server's delimited text reply
 * into a Response. validateRequest checks that the request carries language, quality and code.
 * buildUrls uses those extras to pick an endpoint and compose one query URL. parseResponse either
 * maps a short reply code to a status, or splits the body into records, fields and dividend rows
 * to build one MarketStatusIntent per record. A ResponseHeader keeps the newest update time seen
 * across all records.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.DividendRecord;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import java.text.ParseException;
import java.util.ArrayList;

public class StockDetailsDownloadTask extends HttpRequestTask {

    /**
     * Endpoint table indexed by the "quality" extra: indices 0 to 3 all hold the same
     * delayed-quote path and index 4 holds the snapshot path, so any quality outside 0..4 makes
     * the lookup in buildUrls throw.
     */
    private static final String[] urls;

    static {
        // Built once at class load, so the host in AppUrls.mainHost must be set before this class
        // is first used; later changes to it do not reach the table.
        String host = AppUrls.mainHost;
        urls = new String[]{
                "http://" + host + "/apps/data/iphone/getdelayquotecdf.ashx",
                "http://" + host + "/apps/data/iphone/getdelayquotecdf.ashx",
                "http://" + host + "/apps/data/iphone/getdelayquotecdf.ashx",
                "http://" + host + "/apps/data/iphone/getdelayquotecdf.ashx",
                "http://" + host + "/apps/data/iphone/getsnapshotquote.ashx"
        };
    }

    /**
     * Passes everything to HttpRequestTask unchanged and adds no state of its own.
     */
    public StockDetailsDownloadTask(Context context,
                                    PairedFlagIntent params,
                                    TaskCallback onRequesting,
                                    TaskCallback onRequested) {
        super(context, params, onRequesting, onRequested);
    }

    /**
     * Returns false if any of the three required extras is missing.
     */
    @Override
    protected boolean validateRequest(PairedFlagIntent params) {
        // Every check runs even after one fails, so a single call logs all missing parameters
        // instead of stopping at the first.
        boolean isValid = true;
        if (!params.hasExtra("language")) {
            NetUtil.logInfo("StockDetailsDownloadTask", "MISSING PARAMETER: language");
            isValid = false;
        }
        if (!params.hasExtra("quality")) {
            NetUtil.logInfo("StockDetailsDownloadTask", "MISSING PARAMETER: quality");
            isValid = false;
        }
        if (!params.hasExtra("code")) {
            NetUtil.logInfo("StockDetailsDownloadTask", "MISSING PARAMETER: code");
            isValid = false;
        }

        return isValid;
    }

    /**
     * Builds a single URL, returned as a one-element array; it reads only the quality, code and
     * language extras that validateRequest requires.
     */
    @Override
    protected String[] buildUrls(PairedFlagIntent params) {
        // A missing quality would default to index 0, the delayed-quote endpoint, but
        // validateRequest already rejects that case.
        final String url
                = urls[params.getIntExtra("quality", 0)];
        // The code is read as an int, so a leading-zero symbol is sent without its zeros.
        final String code
                = "?Symbol=" + params.getIntExtra("code", 0);
        final String type
                = "&DataType=1";
        // The language extra is an index into DateFormats.languages, and an index past its end
        // throws here.
        final String lang
                = "&language=" + DateFormats.languages[params.getIntExtra("language", 0)];
        final String format = "&format=1";


        // Example: quality 4 and code 5 give the snapshot URL followed by
        // "?Symbol=5&DataType=1&language=", the value of languages[index], then "&ls=3&format=1";
        // the parameter order is fixed by this concatenation.
        return new String[]{
                url + code + type + lang +
                        "&ls=3" +
                        format};
    }

    /**
     * Only body[0] is read. Short literal replies become status-only responses; anything else is
     * parsed as records and returned with status 0, a "body" list and a "header".
     */
    @Override
    protected Response parseResponse(PairedFlagIntent params, String... body) {
        Response response = new Response();
        // The reply is compared case-insensitively with the exact string "101", and the raw text
        // is kept under "body" with status 6.
        if (body[0].equalsIgnoreCase("101")) {
            response.putExtra("status", 6);
            response.putExtra("body", body[0]);
        } else if (body[0].equalsIgnoreCase("1") || body[0].equalsIgnoreCase("2")) {

            // A reply of exactly "1" or "2" gives status 3. A longer reply that merely starts with
            // these characters falls through to record parsing.
            response.putExtra("status", 3);
            response.putExtra("body", body[0]);
        } else {
            // Records are separated by "#" and the fields within a record by ";".
            response.putExtra("status", 0);
            TokenReader tokenReader
                    = TokenizerFactory.createFor(body[0], "#");
            // Collects the largest last_update among all records, so callers get one freshness
            // time for the whole reply.
            ResponseHeader header = new ResponseHeader();
            ArrayList<Intent> list = new ArrayList<Intent>();
            // Each pass builds one MarketStatusIntent. An empty body yields an empty list, and the
            // header keeps no last_update.
            while (tokenReader.hasMoreTokens()) {
                TokenReader subTokenReader
                        = TokenizerFactory.createFor(tokenReader.nextToken(), ";");
                MarketStatusIntent data
                        = new MarketStatusIntent();
                // Every record starts with an integer code followed by a one-letter type. The
                // branch chosen by the type fixes how many fields are read and in what order, so
                // the nextToken calls must follow the server's field order exactly.
                data.putExtra("code", subTokenReader.nextInt());
                // A type other than S, W, C or E sets no quote_type and reads no fields. The token
                // after the type is then taken as the dividend header below.
                String type = subTokenReader.nextToken();
                // Type S gives quote_type 1. Its order is desp, last, bid, ask, open, prev_close,
                // change, pct_change, high, low, volume and turnover, followed by valuation, lot,
                // range, time, dividend and status fields.
                if (type.equals("S")) {
                    data.putExtra("quote_type", 1);
                    data.putExtra("desp", subTokenReader.nextToken());
                    data.putExtra("last", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("bid", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("ask", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("open", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("prev_close", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("change", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("pct_change", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("high", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("low", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("volume", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("turnover", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    // The average price is only stored when both values are positive. For example,
                    // turnover 1000 and volume 200 give avg_price 5. A zero, negative or NaN value
                    // leaves avg_price unset, because comparisons with NaN are false.
                    if (data.getFloatExtra("turnover", 0.0f) > 0.0f && data.getFloatExtra("volume", 0.0f) > 0.0f)
                        data.putExtra("avg_price", data.getFloatExtra("turnover", 0.0f) / data.getFloatExtra("volume", 0.0f));
                    data.putExtra("eps", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("yield", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("pe", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    // A lot size that cannot be read as a long becomes 0, so parsing goes on with
                    // the next field.
                    try {
                        data.putExtra("lot_size", subTokenReader.nextLong());
                    } catch (Exception e) {
                        data.putExtra("lot_size", 0L);
                    }
                    data.putExtra("market_cap", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("52_week_high", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("52_week_low", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    // The timestamp is parsed with dateTimeFormat into epoch milliseconds. On
                    // failure the record gets 0 and the header is left unchanged.
                    try {
                        data.putExtra("last_update",
                                DateFormats.dateTimeFormat.parse(subTokenReader.nextToken())
                                        .getTime());
                        // Keeps the header's last_update at the maximum seen. For example, records
                        // at times 100 and 250 leave 250 in the header whatever their order.
                        if (data.getLongExtra("last_update", 0) >
                                header.getLongExtra("last_update", 0))
                            header.putExtra("last_update", data.getLongExtra("last_update", 0));
                    } catch (Exception e) {
                        data.putExtra("last_update", 0L);
                    }
                    data.putExtra("dividend", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("suspense", subTokenReader.nextToken());
                    data.putExtra("currency", subTokenReader.nextToken());
                    data.putExtra("pb", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    // skip unused fields
                    subTokenReader.nextToken();
                    // These discarded reads keep the reader aligned, so the next token after the S
                    // fields is the dividend header.
                    subTokenReader.nextToken();
                    subTokenReader.nextToken();
                    subTokenReader.nextToken();
                }else if (type.equals("W")){
                    data.putExtra("quote_type", 3);
                    data.putExtra("desp", subTokenReader.nextToken());
                    data.putExtra("last", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("prev_close", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("change", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("pct_change", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("bid", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("ask", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("open", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("high", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("low", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("volume", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("turnover", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("moneyness", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("strike", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    try {
                        data.putExtra("last_update",
                                DateFormats.dateTimeFormat.parse(subTokenReader.nextToken())
                                        .getTime());
                        if (data.getLongExtra("last_update", 0) >
                                header.getLongExtra("last_update", 0))
                            header.putExtra("last_update", data.getLongExtra("last_update", 0));
                    } catch (Exception e) {
                        data.putExtra("last_update", 0L);
                    }
                    data.putExtra("premium_pct",NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("eff_gearing",NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("delta",NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("imp_volatility",NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    // A numeric underlying is stored as an int under underlying_symbol. Any token
                    // that Integer.parseInt rejects is kept as text under underlying_index
                    // instead, so exactly one of the two keys is set.
                    String underlyingSymbol = subTokenReader.nextToken();
                    try {
                        data.putExtra("underlying_symbol",Integer.parseInt(underlyingSymbol));
                    }catch (Exception e){
                        data.putExtra("underlying_index",underlyingSymbol);
                    }
                    data.putExtra("moneyness_desp",subTokenReader.nextToken());
                    // Remaining days and lot size fall back to 0 when they cannot be read as
                    // longs.
                    try{
                        data.putExtra("remaining_day",subTokenReader.nextLong());
                    }catch (Exception e){
                        data.putExtra("remaining_day",0L);
                    }
                    try {
                        data.putExtra("lot_size", subTokenReader.nextLong());
                    } catch (Exception e) {
                        data.putExtra("lot_size", 0L);
                    }
                    data.putExtra("suspense", subTokenReader.nextToken());
                    data.putExtra("currency", subTokenReader.nextToken());
                }else if(type.equals("C")){
                    data.putExtra("quote_type", 10);
                    data.putExtra("desp", subTokenReader.nextToken());
                    data.putExtra("last", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("prev_close", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("change", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("pct_change", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("bid", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("ask", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("open", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("high", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("low", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("volume", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("turnover", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("moneyness", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("strike", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    // This catch covers ParseException only, unlike the S and W branches, which
                    // catch any Exception.
                    try {
                        data.putExtra("last_update",
                                DateFormats.dateTimeFormat.parse(subTokenReader.nextToken())
                                        .getTime());
                        if (data.getLongExtra("last_update", 0) >
                                header.getLongExtra("last_update", 0))
                            header.putExtra("last_update", data.getLongExtra("last_update", 0));
                    } catch (ParseException e) {
                        data.putExtra("last_update", 0L);
                    }
                    data.putExtra("call_price", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("pct_spot_price_call_level", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("premium_pct", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("eff_gearing", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    String underlyingSymbol = subTokenReader.nextToken();
                    try {
                        data.putExtra("underlying_symbol", Integer.parseInt(underlyingSymbol));
                    } catch (Exception e) {
                        data.putExtra("underlying_index", underlyingSymbol);
                    }
                    data.putExtra("moneyness_desp", subTokenReader.nextToken());
                    try {
                        data.putExtra("remaining_day", subTokenReader.nextLong());
                    } catch (Exception e) {
                        data.putExtra("remaining_day", 0L);
                    }
                    try {
                        data.putExtra("lot_size", subTokenReader.nextLong());
                    } catch (Exception e) {
                        data.putExtra("lot_size", 0L);
                    }
                    data.putExtra("suspense", subTokenReader.nextToken());
                    data.putExtra("currency", subTokenReader.nextToken());
                }else if(type.equals("E")){
                    data.putExtra("quote_type", 12);
                    data.putExtra("desp", subTokenReader.nextToken());
                    data.putExtra("last", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("bid", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("ask", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("open", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("prev_close", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("change", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("pct_change", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("high", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("low", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("volume", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("turnover", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    if (data.getFloatExtra("turnover", 0.0f) > 0.0f && data.getFloatExtra("volume", 0.0f) > 0.0f)
                        data.putExtra("avg_price", data.getFloatExtra("turnover", 0.0f) / data.getFloatExtra("volume", 0.0f));
                    data.putExtra("eps", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("yield", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("pe", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    try {
                        data.putExtra("lot_size", subTokenReader.nextLong());
                    } catch (Exception e) {
                        data.putExtra("lot_size", 0L);
                    }
                    data.putExtra("market_cap", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("52_week_high", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("52_week_low", NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    try {
                        data.putExtra("last_update",
                                DateFormats.dateTimeFormat.parse(subTokenReader.nextToken())
                                        .getTime());
                        if (data.getLongExtra("last_update", 0) >
                                header.getLongExtra("last_update", 0))
                            header.putExtra("last_update", data.getLongExtra("last_update", 0));
                    } catch (ParseException e) {
                        data.putExtra("last_update", 0L);
                    }
                    data.putExtra("div_payout",NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("suspense", subTokenReader.nextToken());
                    // The currency is trimmed and stored under both currency and nav_currency, so
                    // both keys always hold the same value.
                    String currency = subTokenReader.nextToken().trim();
                    data.putExtra("currency", currency);
                    data.putExtra("nav_currency",currency);
                    data.putExtra("premium_pct",NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    data.putExtra("etf_nav",NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    // nav_update is kept as raw text and is not parsed as a date.
                    data.putExtra("nav_update",subTokenReader.nextToken());
                    data.putExtra("exp_r_pct",NetUtil.parseFloatOrNaN(subTokenReader.nextToken()));
                    // skip unused fields
                    subTokenReader.nextToken();
                    subTokenReader.nextToken();
                    subTokenReader.nextToken();
                    subTokenReader.nextToken();
                }
                // After the type-specific fields, the next token, if any, is stored as the
                // dividend header whatever its content.
                if (subTokenReader.hasMoreTokens())
                    data.putExtra("dividend_hisory_header", subTokenReader.nextToken());
                // A history list is created and attached for every record, so dividend_hisory is
                // present even when it is empty.
                ArrayList<Intent> history = new ArrayList<Intent>();
                while (subTokenReader.hasMoreTokens()) {
                    String dividendData = subTokenReader.nextToken();
                    // Only tokens containing "^" are treated as dividend data; all other leftover
                    // tokens are dropped without a trace.
                    if (dividendData.contains("^")) {
                        TokenReader lastRowReader
                                = TokenizerFactory.createFor(dividendData, "|");
                        while (lastRowReader.hasMoreTokens()) {
                            String token = lastRowReader.nextToken();
                            DividendRecord dividend
                                    = new DividendRecord();
                            TokenReader contentReader
                                    = TokenizerFactory.createFor(token, "^");
                            String codeStr = contentReader.nextToken();
                            // A code containing "." keeps only the part before the first dot. For
                            // example, "5.0" becomes 5, while a plain "5" goes through
                            // Integer.parseInt.
                            if (codeStr.contains(".")) {
                                TokenReader codeReader = TokenizerFactory.createFor(codeStr, ".");
                                dividend.putExtra("code", codeReader.nextInt());
                            } else {
                                dividend.putExtra("code", Integer.parseInt(codeStr));
                            }
                            dividend.putExtra("name", contentReader.nextToken());
                            // Dividend dates are parsed with dateFormat, not dateTimeFormat, and
                            // any failure stores 0 so the row is still added.
                            try {
                                dividend.putExtra("announced_date",
                                        DateFormats.dateFormat.parse(contentReader.nextToken())
                                                .getTime());
                            } catch (Exception e) {
                                dividend.putExtra("announced_date", 0L);
                            }
                            dividend.putExtra("event", contentReader.nextToken());
                            dividend.putExtra("year_end", contentReader.nextToken());
                            dividend.putExtra("type", contentReader.nextToken());
                            dividend.putExtra("particular", contentReader.nextToken());
                            try {
                                dividend.putExtra("ex_date",
                                        DateFormats.dateFormat.parse(contentReader.nextToken())
                                                .getTime());
                            } catch (Exception e) {
                                dividend.putExtra("ex_date", 0L);
                            }
                            dividend.putExtra("close_period", contentReader.nextToken());
                            try {
                                dividend.putExtra("pay_date",
                                        DateFormats.dateFormat.parse(contentReader.nextToken())
                                                .getTime());
                            } catch (Exception e) {
                                dividend.putExtra("pay_date", 0L);
                            }
                            history.add(dividend);
                        }
                    }
                }
                // The history list is attached after the record's fields are read, so it belongs
                // to the current record and is never shared across records.
                data.putParcelableArrayListExtra("dividend_hisory", history);

                list.add(data);
            }
            // Records keep their order from the reply, and the header holding the newest
            // last_update goes alongside them.
            response.putParcelableArrayListExtra("body", list);
            response.putExtra("header", header);
        }
        return response;
    }

}
