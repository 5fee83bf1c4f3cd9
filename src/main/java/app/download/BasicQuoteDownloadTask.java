/*
 * Fetches a basic quote for one security. buildUrls turns the request's language and code into a
 * single quote URL with two encoded query groups and a time-stamped signature from
 * buildAuthSuffix, and parseResponse turns the text reply into one MarketStatusIntent. The reply
 * is nested with ASCII control characters 28 to 31 as separators. The first record's fields are
 * read strictly by position, so each nextToken call consumes one column and the number of earlier
 * reads decides which key every later column gets. Request high part 308 picks the exchange suffix
 * in the URL, high part 312 adds CAS, VCM and auction columns to the parse, and putVcmInfo expands
 * the VCM column into parallel arrays.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.NetUtil;
import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.DividendRecord;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class BasicQuoteDownloadTask extends HttpRequestTask {

    /**
     * Reply separators from outermost to innermost: 28 splits the quote part from the
     * corporate-action part, 29 and then 30 narrow down to the quote record, and 31 splits that
     * record into fields. parseResponse turns each one into a one-character delimiter string.
     */
    char recordSeparator = 30;
    char fieldSeparator = 28;
    char groupSeparator = 29;
    char unitSeparator = 31;

    public BasicQuoteDownloadTask(Context context,
                                  PairedFlagIntent request,
                                  TaskCallback callback,
                                  TaskCallback errorCallback) {
        super(context, request, callback, errorCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // Both extras are checked without short-circuiting, so a request lacking both logs two
        // lines before returning false.
        boolean ok = true;
        if (!request.hasExtra("language")) {
            NetUtil.logInfo("BasicQuoteDownloadTask", "MISSING PARAMETER: language");
            ok = false;
        }
        if (!request.hasExtra("code")) {
            NetUtil.logInfo("BasicQuoteDownloadTask", "MISSING PARAMETER: code");
            ok = false;
        }
        return ok;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        StringBuilder sb = new StringBuilder();
        String environment;
        String g0setting = "";
        String g1setting = "";
        String symbol;
        int shDerivativePath;
        int szDerivativePath;

        // Language picks a host letter and two path numbers: 0 gives a, 6 and 57; 1 gives s, 5 and
        // 56; any other value gives t, 4 and 55. A missing language extra reads as 0.
        switch (request.getIntExtra("language", 0)) {
            case 0:
                environment = "a";
                shDerivativePath = 6;
                szDerivativePath = 57;
                break;
            case 1:
                environment = "s";
                shDerivativePath = 5;
                szDerivativePath = 56;
                break;
            default:
                environment = "t";
                shDerivativePath = 4;
                szDerivativePath = 55;
                break;
        }
        // The host letter replaces the [language] placeholder, so language 1 puts s into the host
        // name.
        sb.append("http://cmsfc[language]data.cmschina.com.hk:20080/g2ce/Quote/getQuote".replace("[language]", environment));
        // High part 308 builds a width-6 code whose suffix comes from the code's sign, with zero
        // falling to .SZ, and uses the first path number with 3. Anything else builds a width-5
        // .HK code with the second path number and 18. For example, language 1 and code 5 on the
        // second branch give grp0 as the .HK symbol followed by |56,18,-1|U3,-1,-1|.
        if (request.getHighPart() == 308) {
            // negative codes are Shenzhen symbols
            symbol = Util.formatNumberNoGrouping(Math.abs(request.getIntExtra("code", 0)), 6, false)
                    + (request.getIntExtra("code", 0) > 0 ? ".SH" : ".SZ");
            g0setting += symbol;
            g0setting += "|" + shDerivativePath + ",3,-1";
            g0setting += "|U3,-1,-1";
            g0setting += "|";
        } else {
            symbol = Util.formatNumberNoGrouping(request.getIntExtra("code", 0), 5, false)
                    + ".HK";
            g0setting += symbol;
            g0setting += "|" + szDerivativePath + ",18,-1";
            g0setting += "|U3,-1,-1";
            g0setting += "|";
        }
        // The grp1 market number is always the first path number plus 9, even on the .HK branch.
        // For language 0 that is 6 + 9 = 15, giving symbol|3,15,-1.
        int marketID = shDerivativePath;
        marketID += 9;
        g1setting = symbol + "|3," + marketID + ",-1";

        // URLEncoder turns the | and , separators into percent escapes. UTF-8 is a charset every
        // Java platform must support, so the catch exists only to satisfy the checked exception.
        try {
            sb.append("?grp0=" + URLEncoder.encode(g0setting, "UTF-8") + "&format=text");
            sb.append("&grp1=" + URLEncoder.encode(g1setting, "UTF-8"));
            // The signature suffix goes last, after both groups and format=text.
            sb.append (buildAuthSuffix(request.getStringExtra("member_id")));
        } catch (UnsupportedEncodingException ex) {
        }

        // Only one URL is built, so parseResponse reads only r[0].
        return new String[] {sb.toString()};
    }

    /**
     * Writes the VCM column onto the given intent as per-incident extras and returns that same
     * intent. The column holds up to two incidents separated by |, each with five ;-separated
     * parts: reference price, lower price, upper price, cooling-off start and cooling-off end. A
     * null column returns the intent untouched, so no vcm keys are written. Any non-null value
     * writes vcm_total, is_in_vcm and all five arrays.
     */
    private MarketStatusIntent putVcmInfo(MarketStatusIntent intent, String vcmInfo) {
        if (vcmInfo == null) {
            return intent;
        }

        TokenReader tr = TokenizerFactory.createFor(vcmInfo, "|");
        int vcmTotal = 0;
        // Without a | token, the whole string stands as the first incident. Only the first two
        // tokens are read, so any third incident is ignored.
        String incidentOne = tr.hasMoreTokens() ? tr.nextToken() : vcmInfo;
        String incidentTwo = tr.hasMoreTokens() ? tr.nextToken() : "";

        String[] incident = new String[] {incidentOne, incidentTwo};
        // is_in_vcm always has two entries, one flag per incident slot, while the value arrays in
        // the else branch are sized by the incident count.
        boolean[] isInVcm = new boolean[] {false, false};
        if (!incident[0].trim().equals("")) {
            // found an incident
            isInVcm[0] = true;
            vcmTotal ++;
        }
        if (!incident[1].trim().equals("")) {
            // found the other incident
            isInVcm[1] = true;
            vcmTotal ++;
        }
        intent.putExtra("vcm_total", vcmTotal);

        // With no incidents, each of the five arrays holds two empty strings, matching the two
        // flag slots. With one incident, they have length 1 instead.
        if (vcmTotal == 0) {
            // put defaults
            intent.putExtra("is_in_vcm", isInVcm);
            intent.putExtra("vcmReferencePrice", new String[] {"", ""});
            intent.putExtra("vcmLowerPrice", new String[] {"", ""});
            intent.putExtra("vcmUpperPrice", new String[] {"", ""});
            intent.putExtra("vcmCoolingOffStartTime", new String[] {"", ""});
            intent.putExtra("vcmCoolingOffEndTime", new String[] {"", ""});
        }
        else {
            String[] referencePrice = new String[vcmTotal];
            String[] vcmLowerPrice = new String[vcmTotal];
            String[] vcmUpperPrice = new String[vcmTotal];
            String[] vcmCoolingOffStartTime = new String[vcmTotal];
            String[] vcmCoolingOffEndTime = new String[vcmTotal];
            // Each incident must carry all five parts in order. The loop walks the incident slots
            // from 0 up to the count.
            for (int i = 0; i < vcmTotal; i++) {
                TokenReader trIncident = TokenizerFactory.createFor(incident[i], ";");
                referencePrice[i] = trIncident.nextToken();
                vcmLowerPrice[i] = trIncident.nextToken();
                vcmUpperPrice[i] = trIncident.nextToken();
                vcmCoolingOffStartTime[i] = trIncident.nextToken();
                vcmCoolingOffEndTime[i] = trIncident.nextToken();
            }
            intent.putExtra("is_in_vcm", isInVcm);
            intent.putExtra("vcmReferencePrice", referencePrice);
            intent.putExtra("vcmLowerPrice", vcmLowerPrice);
            intent.putExtra("vcmUpperPrice", vcmUpperPrice);
            intent.putExtra("vcmCoolingOffStartTime", vcmCoolingOffStartTime);
            intent.putExtra("vcmCoolingOffEndTime", vcmCoolingOffEndTime);
        }

        return intent;
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... r) {
        Response response = new Response();
        try {
            TokenReader trRecordOuterLayer;
            TokenReader trFieldsInner;
            ArrayList<Intent> list;
            MarketStatusIntent item;
            TokenReader trFields;
            String desp;
            String currency;
            String announceDate;
            String eventName;
            String yearEnd;
            String dividendType;
            String particular;
            String exDate;
            String closePeriod;
            String payDate;
            float lastClose;
            float last;
            Float high;

            response.putExtra("status", 0);

            // The reply is peeled layer by layer: the first 28-separated part, then its first
            // 29-separated part, then its first 30-separated record. The second 28-separated part
            // stays in trRecordOuterLayer for the corporate-action block read near the end.
            trRecordOuterLayer = TokenizerFactory.createFor(r[0], String.valueOf(fieldSeparator));
            TokenReader outerMostLayer = TokenizerFactory.createFor(trRecordOuterLayer.nextToken(), String.valueOf(groupSeparator));
            TokenReader trRecordInnerLayer = TokenizerFactory.createFor(outerMostLayer.nextToken(), String.valueOf(recordSeparator));


            // The first record's 31-separated fields are the quote columns read below.
            trFieldsInner = TokenizerFactory.createFor(trRecordInnerLayer.nextToken(), String.valueOf(unitSeparator));

            if (!trFieldsInner.hasMoreTokens()) {
                response.putExtra("status", 3);
                response.putExtra("body", r[0]);
            } else {
                String underlyingSymbol = "";
                // An optional second record holds the underlying symbol, and only the text before
                // its first dot is kept. When that record is absent, the underlying_symbol extra
                // is an empty string.
                if (trRecordInnerLayer.hasMoreTokens()) {
                    underlyingSymbol = trRecordInnerLayer.nextToken();
                    TokenReader underlyingSymbolTr = TokenizerFactory.createFor(underlyingSymbol, ".");
                    if (underlyingSymbolTr.hasMoreTokens())
                        underlyingSymbol = underlyingSymbolTr.nextToken();
                }

                list = new ArrayList<Intent>();
                item = new MarketStatusIntent();
                trFields = trFieldsInner;

                // From here on, every nextToken call advances one column, so adding or removing a
                // read shifts every later key.
                item.putExtra("id", trFields.nextToken());
                // The second column is code.exchange: the part before the dot is read as an int
                // code and the part after it as the exchange.
                TokenReader trCodeXchg = TokenizerFactory.createFor(trFields.nextToken(), ".");
                item.putExtra("code", trCodeXchg.nextInt());
                item.putExtra("exchange", trCodeXchg.nextToken());
                desp = trFields.nextToken();
                desp = NetUtil.unescapeHtml(desp);  //escaping HTML tags
                item.putExtra("desp", desp);
                currency = trFields.nextToken();
                item.putExtra("currency", currency);
                // An unparsable lot size or market id falls back to 0 instead of failing the whole
                // parse.
                long lotSize = 0l;
                try {
                    lotSize = trFields.nextLong();
                } catch (Exception e) {
                }
                item.putExtra("lot_size", lotSize); //lot_size - long
                item.putExtra("market_id", trFields.nextToken());
                int aaMarketId = 0;
                try {
                    aaMarketId = trFields.nextInt();
                } catch (Exception e) {
                }
                item.putExtra("aa_market_id", aaMarketId); //aa_market_id - int

                // dividend, eps and nav are kept in locals because yield, pe and pb are derived
                // from them at the end.
                float dividend = NetUtil.parseFloatOrNaN(trFields.nextToken());
                item.putExtra("dividend", dividend);
                float eps = NetUtil.parseFloatOrNaN(trFields.nextToken());
                item.putExtra("eps", eps);
                float nav = NetUtil.parseFloatOrNaN(trFields.nextToken());
                item.putExtra("nav", nav);

                String symbolsInOtherExchanges = trFields.nextToken();
                ArrayList<String> list_otherExchanges = new ArrayList<String>();
                // The list extra is written only when the column is non-empty, so readers must
                // handle a missing symbols_in_other_exchanges key.
                if (symbolsInOtherExchanges != null && !symbolsInOtherExchanges.equals("")) {
                    TokenReader trOtherExchanges = TokenizerFactory.createFor(symbolsInOtherExchanges, ";");
                    while (trOtherExchanges.hasMoreTokens())
                        list_otherExchanges.add(trOtherExchanges.nextToken());
                    item.putExtra("symbols_in_other_exchanges", list_otherExchanges);
                }

                // This event_countdown is overwritten by the corporate-action block further down
                // whenever that block contains a #.
                item.putExtra("event_countdown", trFields.nextToken());
                item.putExtra("call_price", NetUtil.parseFloatOrNaN(trFields.nextToken()));
                item.putExtra("strike", NetUtil.parseFloatOrNaN(trFields.nextToken()));
                // -1 marks an unparsed last trade date and later produces remaining_day -1.
                long expiryTime = -1;
                try {
                    expiryTime = DateFormats.sdfLastTradeDateIso.parse(trFields.nextToken()).getTime();
                } catch (Exception e) {
                }
                item.putExtra("last_trade_data", expiryTime);
                item.putExtra("exp_r_pct", NetUtil.parseFloatOrNaN(trFields.nextToken()));
                item.putExtra("52_week_high", NetUtil.parseFloatOrNaN(trFields.nextToken()));
                item.putExtra("52_week_low", NetUtil.parseFloatOrNaN(trFields.nextToken()));

                item.putExtra("outbound_eligible", trFields.nextToken());

                // High part 312 replies carry three extra columns at this position. They must be
                // read here to keep every later column aligned.
                if (request.getHighPart() == 312) {
                    item.putExtra("is_cas_eligible", trFields.nextToken());
                    item.putExtra("is_vcm_eligible", trFields.nextToken());
                    item.putExtra("outbound_eligible_szhk", trFields.nextToken());
                }
                // last_update falls back to 0 when the timestamp is missing or unparsable.
                try {
                    long lastUpdate = DateFormats.sdfLastTradeDateIso.parse(trFields.nextToken()).getTime();
                    item.putExtra("last_update", lastUpdate);
                } catch (Exception e) {
                    item.putExtra("last_update", 0l);
                }
                // prev_close and last feed change and pct_change; last also feeds pe, pb, yield
                // and the ETF premium.
                lastClose = NetUtil.parseFloatNonZero(trFields.nextToken());
                item.putExtra("prev_close", lastClose); //lastClose - float
                last = NetUtil.parseFloatOrNaN(trFields.nextToken());
                item.putExtra("last", last);  //last - float
                float open = NetUtil.parseFloatNonZero(trFields.nextToken());
                item.putExtra("open", open); //open - float
                high = NetUtil.parseFloatNonZero(trFields.nextToken());
                item.putExtra("high", high);
                Float low = NetUtil.parseFloatNonZero(trFields.nextToken());
                item.putExtra("low", low);
                float turnover = NetUtil.parseFloatOrNaN(trFields.nextToken());
                item.putExtra("turnover", turnover);
                float volume = NetUtil.parseFloatOrNaN(trFields.nextToken());
                item.putExtra("volume", volume);
                float premiumPct = NetUtil.parseFloatOrNaN(trFields.nextToken());
                // sentinel value means not available
                if (premiumPct == 9.99999E07F)
                    premiumPct = Float.NaN;
                item.putExtra("premium_pct", premiumPct);
                // Implied volatility goes through the same sentinel check as the premium.
                float impVolatility = NetUtil.parseFloatOrNaN(trFields.nextToken());
                if (impVolatility == 9.99999E07F)
                    impVolatility = Float.NaN;
                item.putExtra("imp_volatility", impVolatility);
                float etfNav = NetUtil.parseFloatOrNaN(trFields.nextToken());
                item.putExtra("etf_nav", etfNav);
                // The high-low indicator and each of the three news counters default to 0 on a
                // read or parse failure.
                try {
                    item.putExtra("high_low_indicator", trFields.nextInt());
                } catch (Exception e) {
                    item.putExtra("high_low_indicator", 0);
                }
                try {
                    item.putExtra("news_counter_tc", trFields.nextInt());
                } catch (Exception e) {
                    item.putExtra("news_counter_tc", 0);
                }
                try {
                    item.putExtra("news_counter_sc", trFields.nextInt());
                } catch (Exception e) {
                    item.putExtra("news_counter_sc", 0);
                }
                try {
                    item.putExtra("news_counter_en", trFields.nextInt());
                } catch (Exception e) {
                    item.putExtra("news_counter_en", 0);
                }

                item.putExtra("suspense", trFields.nextToken());

                // The CAS, VCM and auction columns are read only for high part 312, and only if a
                // column remains; otherwise fixed empty defaults are written.
                if (request.getHighPart() == 312) {
                    if (trFields.hasMoreTokens()) {
                        String casReferencePrice = trFields.nextToken();
                        String casLowerPrice = trFields.nextToken();
                        String casUpperPrice = trFields.nextToken();
                        item.putExtra("cas_reference_price", casReferencePrice);
                        item.putExtra("cas_lower_price", casLowerPrice);
                        item.putExtra("cas_upper_price", casUpperPrice);
                        item.putExtra("cas_order_imbalance_direction", trFields.nextToken());
                        item.putExtra("cas_order_imbalance_quantity", trFields.nextToken());
                        
                        // is_in_cas is true only when the reference, lower and upper prices are
                        // all non-null and non-empty. The imbalance direction and quantity do not
                        // count toward it.
                        item.putExtra("is_in_cas", (casReferencePrice!=null && !casReferencePrice.equals("") && casLowerPrice!=null && !casLowerPrice.equals("") && casUpperPrice!=null && !casUpperPrice.equals("")));

                        item = putVcmInfo(item, trFields.nextToken());

                        item.putExtra("nominal_type", trFields.nextToken());

                        item.putExtra("iep", NetUtil.parseFloatOrNaN(trFields.nextToken()));
                        item.putExtra("iev", NetUtil.parseFloatOrNaN(trFields.nextToken()));
                    } else {
                        //default values
                        item.putExtra("is_in_cas", false);
                        item.putExtra("cas_reference_price", "");
                        item.putExtra("cas_lower_price", "");
                        item.putExtra("cas_upper_price", "");
                        item.putExtra("cas_order_imbalance_direction", "");
                        item.putExtra("cas_order_imbalance_quantity", "");

                        // A bare separator is passed instead of null, so putVcmInfo gets past its
                        // null return and writes the vcm keys.
                        item = putVcmInfo(item, "|");
                    }
                }

                item.putExtra("underlying_symbol", underlyingSymbol);

                // corporate action countdown and dividend history
                String corpActionRaw = trRecordOuterLayer.nextToken();
                // The corporate-action part is #-separated. The first token is skipped, the second
                // is desp;countdown, and an optional third is the dividend history. Without a #,
                // the countdown from the field list stays and no dividend_hisory key is written.
                if (corpActionRaw.contains("#")) {
                    TokenReader corpAction = TokenizerFactory.createFor(corpActionRaw, "#");
                    corpAction.nextToken();

                    TokenReader trCountdown = TokenizerFactory.createFor(corpAction.nextToken(), ";");
                    item.putExtra("event_countdown_desp", trCountdown.nextToken());
                    item.putExtra("event_countdown", trCountdown.nextToken());

                    if (corpAction.hasMoreTokens()) {
                        ArrayList<Intent> dividend_hisory_list = new ArrayList<Intent>();

                        TokenReader corpactHistory = TokenizerFactory.createFor(corpAction.nextToken(), "|");
                        // History records are |-separated. Each record is ;-separated as code,
                        // name, announced date, event, year end, type, particular, ex date, close
                        // period and pay date.
                        while (corpactHistory.hasMoreTokens()) {
                            String data = corpactHistory.nextToken();
                            Intent dividend_item = new DividendRecord();

                            TokenReader trItem = TokenizerFactory.createFor(data, ";");
                            String codeRaw = trItem.nextToken();
                            // A code without a dot takes its exchange from Util.getMarketType
                            // applied to the raw code.
                            if (codeRaw.contains(".")) {
                                TokenReader codeTr = TokenizerFactory.createFor(codeRaw, ".");
                                dividend_item.putExtra("code", codeTr.nextInt());
                                dividend_item.putExtra("exchange", codeTr.nextToken());
                            } else {
                                dividend_item.putExtra("code", Integer.parseInt(codeRaw));
                                dividend_item.putExtra("exchange", Util.getMarketType(codeRaw).toString());
                            }
                            String velocityCode = trItem.nextToken();
                            dividend_item.putExtra("name", velocityCode);
                            // Each of the three dates defaults to 0 when it is missing or
                            // unparsable, without dropping the record.
                            try {
                                announceDate = trItem.nextToken();
                                dividend_item.putExtra("announced_date", DateFormats.sdfDateIso.parse(announceDate).getTime());
                            } catch (Exception e) {
                                dividend_item.putExtra("announced_date", 0l);
                            }
                            eventName = trItem.nextToken();
                            dividend_item.putExtra("event", eventName);
                            yearEnd = trItem.nextToken();
                            dividend_item.putExtra("year_end", yearEnd);
                            dividendType = trItem.nextToken();
                            dividend_item.putExtra("type", dividendType);
                            particular = trItem.nextToken();
                            dividend_item.putExtra("particular", particular);
                            try {
                                exDate = trItem.nextToken();
                                dividend_item.putExtra("ex_date", DateFormats.sdfDateIso.parse(exDate).getTime());
                            } catch (Exception e) {
                                dividend_item.putExtra("ex_date", 0l);
                            }
                            closePeriod = trItem.nextToken();
                            dividend_item.putExtra("close_period", closePeriod);
                            try {
                                payDate = trItem.nextToken();
                                dividend_item.putExtra("pay_date", DateFormats.sdfDateIso.parse(payDate).getTime());
                            } catch (Exception e) {
                                dividend_item.putExtra("pay_date", 0l);
                            }
                            dividend_hisory_list.add(dividend_item);
                        }
                        item.putParcelableArrayListExtra("dividend_hisory", dividend_hisory_list);
                    } //if corpAction has more token
                } //if corpAction raw contains #

                // Average price is turnover over volume, for example 1000 / 200 = 5.0. An exact
                // zero becomes NaN. A zero volume gives infinity, or NaN when turnover is also
                // zero, through float division.
                float avgPrice = turnover / volume;
                if (Float.compare(avgPrice, 0f) == 0)
                    avgPrice = Float.NaN;
                item.putExtra("avg_price", avgPrice); //avgPrice
                // With prev close 50 and last 55, change is 5 and pct_change is 5 / 50 * 100 = 10.
                // A zero prev close forces change to 0 and pct_change to NaN.
                float change = last - lastClose;
                if (lastClose == 0f)
                    change = 0f;
                item.putExtra("change", change);
                float pctChange = (lastClose == 0f ? Float.NaN : change / lastClose * 100f);
                item.putExtra("pct_change", pctChange);
                // pe and pb are forced to NaN only for an exact zero divisor; a NaN eps or nav
                // already yields NaN through the division.
                float pe = eps == 0f ? Float.NaN : last / eps;
                item.putExtra("pe", pe);
                float pb = nav == 0f ? Float.NaN : last / nav;
                item.putExtra("pb", pb);
                // Yield is dividend over last as a percentage, for example 2 / 50 * 100 = 4.0. A
                // zero result or a zero last becomes NaN.
                float yieldVal = (dividend / last) * 100f;
                if (yieldVal == 0f || last == 0f)
                    yieldVal = Float.NaN;
                item.putExtra("yield", yieldVal);

                // The milliseconds until expiry are converted to days and rounded up, so 1.2 days
                // reports 2 and an expiry 0.5 days past reports 0.
                float diff = (expiryTime - Util.currentTimeWithOffset()) / 1000f / 60f / 60f / 24f;
                if (expiryTime == -1) {
                    item.putExtra("remaining_day", -1);
                } else {
                    item.putExtra("remaining_day", (int)Math.ceil(diff));
                }

                // Maps aa_market_id to quote_type. 4 gives 12 and recomputes premium_pct against
                // etf_nav, replacing the value read earlier. 21 to 23 are folded into 23 with type
                // 3, 24 gives 10, and every other id gives 1.
                switch (aaMarketId) {
                    case 4:
                        item.putExtra("quote_type", 12);
                        if (!Float.isNaN(last) && !Float.isNaN(etfNav) && last > 0 && etfNav > 0) {
                            // For last 10.5 and etf_nav 10, the premium is (10.5 / 10 - 1) * 100 =
                            // 5.0.
                            float etfPremiumPct = ((last / etfNav) - 1) * 100f;
                            item.putExtra("premium_pct", etfPremiumPct);
                        }
                        else
                            item.putExtra("premium_pct", Float.NaN);
                        break;
                    case 21:
                    case 22:
                    case 23:
                        item.putExtra("aa_market_id", 23);
                        item.putExtra("quote_type", 3);
                        break;
                    case 24:
                        item.putExtra("quote_type", 10);
                        break;
                    default:
                        item.putExtra("quote_type", 1);
                        break;
                }


                list.add(item);

                response.putParcelableArrayListExtra("body", list);
            }

        } catch (Exception ex) {
            // Any exception while parsing discards the partly built item and reports status 5 with
            // the raw reply.
            ex.printStackTrace();
            response.putExtra("status", 5);
            response.putExtra("body", r[0]);
        }

        return response;
    }

    /**
     * Builds the &u, &t and &d2 query suffix. The timestamp is yyyyMMddHHmmss in GMT+8, taken from
     * Util.currentTimeWithOffset. The signature comes from NetUtil.sha256 over the member id, a
     * fixed string and that timestamp, cut to NetUtil.signatureLength characters and upper-cased.
     * A null member id is concatenated as the text null.
     */
    @SuppressLint("SimpleDateFormat")
    protected String buildAuthSuffix(String memberID) {
        String ret="";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String timestamp = sdf.format(new Date(Util.currentTimeWithOffset()));
        // The timestamp inside the hash is the same one sent as t, so both must come from this
        // single format call.
        String rawAuth = memberID + "AUTH_SALT_PLACEHOLDER" + timestamp;
        String key = NetUtil.sha256(rawAuth).substring(0, NetUtil.signatureLength).toUpperCase();
        ret += "&u=" + memberID + "&t=" + timestamp + "&d2=" + key;

        return ret;
    }

}
