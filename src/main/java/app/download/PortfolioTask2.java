/*
 * Fetches a member's portfolio data in one of four modes chosen by the type_id extra: 1 lists the
 * portfolios, 2 gives a summary, 3 gives a page of holdings and 4 gives a page of per-stock news.
 * validateRequest checks the extras each mode needs and buildUrls picks the matching datatype and
 * query. parseResponse must see the same type_id to choose the matching parser. Replies are text
 * with sections split by '#', records by '|' and fields by ';', and each parser reads the fields
 * strictly in order. The parsed object goes into the Response under body, with a status number
 * beside it.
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
import app.model.HeadlineIntent;
import app.model.Holding;
import app.model.PairedFlagIntent;
import app.model.Portfolio2;
import app.model.Response;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class PortfolioTask2 extends HttpRequestTask {

    private static final String portfolioUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getportfoliocdf.ashx";
    /**
     * Maps the quality extra to the real query value: quality 0 sends real=1, and quality 1 or 2
     * sends real=0. Only indices 0 to 2 exist, so any other quality throws
     * ArrayIndexOutOfBoundsException in buildUrls.
     */
    private static final int[] qualityToReal = {1, 0, 0};

    public PortfolioTask2(Context context, PairedFlagIntent request, TaskCallback onSuccess, TaskCallback onFailure) {
        super(context, request, onSuccess, onFailure);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean result = true;
        // A missing type_id reads as 0, which falls to the default branch, so only the member_id
        // and language checks apply to it.
        int typeId = request.getIntExtra("type_id", 0);

        // Because of the else-if, language is neither checked nor logged when member_id is
        // missing. These two failures only clear result and fall through, so the switch below may
        // still log a missing mode extra.
        if (!request.hasExtra("member_id")) {
            result = false;
            NetUtil.logInfo(tag, "MISSING PARAMETER: member_id");
        } else if (!request.hasExtra("language")) {
            result = false;
            NetUtil.logInfo(tag, "MISSING PARAMETER: language");
        }

        // The mode checks return false at the first missing extra, so later missing extras of the
        // same mode go unlogged.
        switch (typeId) {
            case 1: // All
                break;
            case 2: // Summary
                if (!request.hasExtra("portfolio_id")) {//check the specified parameters
                    NetUtil.logInfo(tag, "MISSING PARAMETER: portfolio_id");
                    return false;
                }
                break;
            case 3: // Details
                if (!request.hasExtra("portfolio_id")) {//check the specified parameters
                    NetUtil.logInfo(tag, "MISSING PARAMETER: portfolio_id");
                    return false;
                }
                if (!request.hasExtra("page_no")) {//check the specified parameters
                    NetUtil.logInfo(tag, "MISSING PARAMETER: page_no");
                    return false;
                }
                if (!request.hasExtra("page_size")) {//check the specified parameters
                    NetUtil.logInfo(tag, "MISSING PARAMETER: page_size");
                    return false;
                }
                if (!request.hasExtra("quality")) {//check the specified parameters
                    NetUtil.logInfo(tag, "MISSING PARAMETER: quality");
                    return false;
                }
                break;
            case 4: // News
                if (!request.hasExtra("portfolio_id")) {//check the specified parameters
                    NetUtil.logInfo(tag, "MISSING PARAMETER: portfolio_id");
                    return false;
                }
                if (!request.hasExtra("page_no")) {//check the specified parameters
                    NetUtil.logInfo(tag, "MISSING PARAMETER: page_no");
                    return false;
                }
                if (!request.hasExtra("page_size")) {//check the specified parameters
                    NetUtil.logInfo(tag, "MISSING PARAMETER: page_size");
                    return false;
                }
                break;
            default:
                break;
        }

        return result;
    }
    

    /**
    * Parameters:
    * memberid (String), language (String), quality (0;1;2)
    **/
    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        // Each case builds its own query in its own parameter order, and member_id is appended
        // without encoding. For a type_id other than 1 to 4 the URL is the bare endpoint with no
        // query.
        StringBuilder param = new StringBuilder();
        param.append(portfolioUrl);
        switch (request.getIntExtra("type_id", 0)) {
            case 1: // All
                param.append("?memberid="+request.getStringExtra("member_id"));
                param.append("&datatype=1");
                param.append("&language="+DateFormats.languageCodes[request.getIntExtra("language", 0)]);
                break;
            case 2: // Summary
            	param.append("?memberid="+request.getStringExtra("member_id"));
                param.append("&datatype=3");
                param.append("&language="+DateFormats.languageCodes[request.getIntExtra("language", 0)]);
                param.append("&pid="+request.getIntExtra("portfolio_id", 0));
                break;
            case 3: // Details
                param.append("?memberid=" + request.getStringExtra("member_id"));
                param.append("&pid="+request.getIntExtra("portfolio_id", 0));
                param.append("&datatype=2");
                param.append("&language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
                // The defaults here (page size 20, page 1, quality 2) apply only when an extra is
                // absent, which validateRequest already refuses for this mode. For example,
                // quality 0 appends &real=1.
                param.append("&pagesize="+request.getIntExtra("page_size", 20));
                param.append("&pageno="+request.getIntExtra("page_no", 1));
                param.append("&real="+qualityToReal[request.getIntExtra("quality", 2)]);
                break;
            case 4: // News
                param.append("?memberid=" + request.getStringExtra("member_id"));
                param.append("&language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
                param.append("&datatype=5");
                param.append("&pid="+request.getIntExtra("portfolio_id", 0));
                param.append("&pagesize="+request.getIntExtra("page_size", 20));
                param.append("&pageno="+request.getIntExtra("page_no", 1));
                break;
            default:
                break;
        }

        return new String[] { param.toString() };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... result) {
        Response receipt = new Response();

        // The single-token replies "1" and "2" are returned at once with status 6 and 3 and the
        // raw reply as body. Every other reply is parsed as data under status 0.
        if (result[0].equals("1")) {
            receipt.putExtra("status", 6);
            receipt.putExtra("body", result[0]);
            return receipt;
        } else if (result[0].equals("2")) {
            receipt.putExtra("status", 3);
            receipt.putExtra("body", result[0]);
            return receipt;
        }

        receipt.putExtra("status", 0);
        // Switches on the request's type_id, so the request must be the one the URL was built
        // from. A type_id outside 1 to 4 returns status 0 with no body.
        switch (request.getIntExtra("type_id", 0)) {
            case 1: // All
                // Only the text before the first '#' is read. For example, "3;Tech|7#..." gives
                // portfolio id 3 named Tech and id 7 with an empty name.
                ArrayList<Intent> portfolios = new ArrayList<Intent>();
                TokenReader lines = TokenizerFactory.createFor(result[0], "#");
                result[0] = lines.nextToken();
                TokenReader portfolioNames = TokenizerFactory.createFor(result[0], "|");
                while (portfolioNames.hasMoreTokens()) {
                    // Only a missing name is caught; a failure while reading the id is not caught
                    // and leaves parseResponse.
                    TokenReader t = TokenizerFactory.createFor(portfolioNames.nextToken(), ";");
                    Portfolio2 item = new Portfolio2();
                    //save the portfolio id
                    item.putExtra("id", t.nextInt());
                    // the portfolio name may be missing
                    try {
                        item.putExtra("name", t.nextToken());
                    } catch (NoSuchElementException nsee) {
                        item.putExtra("name", "");
                    }
                    portfolios.add(item);
                }
                receipt.putParcelableArrayListExtra("body", portfolios);
                break;
            case 2: // Summary
                Portfolio2 portfolio2Summary = new Portfolio2();
                // lines is declared in case 1, and label and summary in this case. A switch body
                // is one scope, so later cases assign these variables without a type, and each
                // case assigns before it reads.
                lines = TokenizerFactory.createFor(result[0], "#");
                // The first section is id;time and the second is
                // total_cap;profit;pct_profit;cost;time.
                TokenReader label = TokenizerFactory.createFor(lines.nextToken(), ";");
                //save the portfolio id,portfolio last update time,total capital value,profit/loss,profit/loss %,holding cost,last update time
                portfolio2Summary.putExtra("id", label.nextInt());//portfolioId
                try {
                    // A date that is absent or fails to parse stores 0 instead of failing the
                    // whole reply.
                    portfolio2Summary.putExtra("last_update", DateFormats.dateFormat.parse(label.nextToken()).getTime());//last update time
                } catch (Exception e) {
                    portfolio2Summary.putExtra("last_update", 0L);
                }
                TokenReader summary = TokenizerFactory.createFor(lines.nextToken(), ";");
                portfolio2Summary.putExtra("total_cap", NetUtil.parseFloatOrNaN(summary.nextToken()));//TotalCap: total market value
                portfolio2Summary.putExtra("profit", NetUtil.parseFloatOrNaN(summary.nextToken()));//profit/loss
                portfolio2Summary.putExtra("pct_profit", NetUtil.parseFloatOrNaN(summary.nextToken()));// profit/loss %
                portfolio2Summary.putExtra("cost", NetUtil.parseFloatOrNaN(summary.nextToken()));//cost: current holding cost
                try {
                    // This writes last_update again under the same key, so the second section's
                    // time replaces the header's; when this one fails, 0 replaces even a header
                    // value that parsed.
                    portfolio2Summary.putExtra("last_update", DateFormats.dateFormat.parse(summary.nextToken()).getTime());//last update time
                } catch (Exception e) {
                    portfolio2Summary.putExtra("last_update", 0L);
                }
                receipt.putExtra("body", portfolio2Summary);
                break;
            case 3: // Details
            	//save the total capital value,profit/loss,profit/loss %,holding cost,last update time,page no,total page no
                Portfolio2 portfolio3Details = new Portfolio2();
                lines = TokenizerFactory.createFor(result[0], "#");//split the #
                // Layout:
                // "id;name#total_cap;profit;pct_profit;cost;time#page;pages|holding|holding...".
                // Apart from a missing name and bad dates, nothing in this mode catches a
                // malformed reply, so other failures leave parseResponse.
                label = TokenizerFactory.createFor(lines.nextToken(), ";");
                //save the portfolio id and name
                portfolio3Details.putExtra("id", label.nextInt());//portfolioId
                try {
                    portfolio3Details.putExtra("name", label.nextToken());//the name of this portfolio
                } catch (NoSuchElementException nsee) {
                    // the portfolio name may be missing
                    portfolio3Details.putExtra("name", "");
                }
                summary = TokenizerFactory.createFor(lines.nextToken(), ";");
                portfolio3Details.putExtra("total_cap", NetUtil.parseFloatOrNaN(summary.nextToken()));//TotalCap: Total market value
                portfolio3Details.putExtra("profit", NetUtil.parseFloatOrNaN(summary.nextToken()));//profit/loss
                portfolio3Details.putExtra("pct_profit", NetUtil.parseFloatOrNaN(summary.nextToken()));//profit/loss %
                portfolio3Details.putExtra("cost", NetUtil.parseFloatOrNaN(summary.nextToken()));//cost: Current holding cost
                try {
                    portfolio3Details.putExtra("last_update", DateFormats.dateFormat.parse(summary.nextToken()).getTime());//last update time
                } catch (Exception e) {
                    portfolio3Details.putExtra("last_update", 0L);
                }
                // lines now walks the third section's '|' records. The '#' reader is dropped, so
                // any text after a third '#' is ignored.
                lines = TokenizerFactory.createFor(lines.nextToken(), "|");//split the | 
                //save the page no,total page no
                TokenReader pageInfo = TokenizerFactory.createFor(lines.nextToken(), ";");//split the ;
                portfolio3Details.putExtra("page_no", pageInfo.nextInt());//pageno:the number of this page
                portfolio3Details.putExtra("total_page_no", pageInfo.nextInt());//totalpageno: the total page
                //deal with the details and save each item detail in the list
                ArrayList<Intent> items = new ArrayList<Intent>();
                while (lines.hasMoreTokens()) {
                    // Each holding has 14 ';' fields read in this fixed order. symbol, share and
                    // seq_id are read as ints, desp, pos and industry_desp as text, and the rest
                    // through parseFloatOrNaN.
                    TokenReader item = TokenizerFactory.createFor(lines.nextToken(), ";");//split the ;
                    Holding holding = new Holding();
                    holding.putExtra("symbol", item.nextInt());//symbol:stock symbol
                    holding.putExtra("desp", item.nextToken());//desp:stock name
                    holding.putExtra("last", NetUtil.parseFloatOrNaN(item.nextToken()));//last:latest stock price
                    holding.putExtra("change", NetUtil.parseFloatOrNaN(item.nextToken()));//change:price change
                    holding.putExtra("pct_change", NetUtil.parseFloatOrNaN(item.nextToken()));//pct_change:pct of the change
                    holding.putExtra("entry", NetUtil.parseFloatOrNaN(item.nextToken()));//entry:entry price
                    holding.putExtra("share", item.nextInt());//share:currently own share
                    holding.putExtra("pos", item.nextToken());
                    holding.putExtra("cost", NetUtil.parseFloatOrNaN(item.nextToken()));//cost:stock cost
                    holding.putExtra("pl", NetUtil.parseFloatOrNaN(item.nextToken()));//pl: profit and loss
                    holding.putExtra("pct_pl", NetUtil.parseFloatOrNaN(item.nextToken()));//pct_pl: profit and loss pct
                    holding.putExtra("cap", NetUtil.parseFloatOrNaN(item.nextToken()));// value of market
                    holding.putExtra("industry_desp", item.nextToken());//industry_desp: the desp of industry
                    holding.putExtra("seq_id", item.nextInt());//seq_id: the sequence no
                    items.add(holding);
                }
                // stock detail info list
                portfolio3Details.putExtra("DETAILS", items);
                // The holdings list sits inside the portfolio under DETAILS, and the portfolio is
                // the body.
                receipt.putExtra("body", portfolio3Details);
                break;
            case 4: // News
                try {
                    Portfolio2 portfolio4News = new Portfolio2();
                    // Strips the two non-breaking-space entities before any split. Both contain
                    // ';', and "&#160;" also contains '#', so if left in they would cut fields and
                    // sections in the wrong place. result[0] itself stays unchanged.
                    String cleaned = result[0].replaceAll("&#160;", "");
                    cleaned = cleaned.replaceAll("&nbsp;", "");
                    lines = TokenizerFactory.createFor(cleaned, "#");
                    // The header is id;time, followed by the same five-field summary as mode 2,
                    // whose time again replaces the header's last_update.
                    label = TokenizerFactory.createFor(lines.nextToken(), ";");
                    //save the porfolioId,LastUpdateTime
                    portfolio4News.putExtra("id", label.nextInt());// portfolioid
                    try {
                        portfolio4News.putExtra("last_update", DateFormats.dateFormat.parse(label.nextToken()).getTime());//last update time
                    } catch (Exception e) {
                        portfolio4News.putExtra("last_update", 0L);
                    }
                    //total capital
                    summary = TokenizerFactory.createFor(lines.nextToken(), ";");
                    portfolio4News.putExtra("total_cap", NetUtil.parseFloatOrNaN(summary.nextToken()));//TotalCap: total market value
                    portfolio4News.putExtra("profit", NetUtil.parseFloatOrNaN(summary.nextToken()));//profit/loss
                    portfolio4News.putExtra("pct_profit", NetUtil.parseFloatOrNaN(summary.nextToken()));//profit/loss %
                    portfolio4News.putExtra("cost", NetUtil.parseFloatOrNaN(summary.nextToken()));//cost: current holding cost
                    try {
                        portfolio4News.putExtra("last_update", DateFormats.dateFormat.parse(summary.nextToken()).getTime());//last update time
                    } catch (Exception e) {
                        portfolio4News.putExtra("last_update", 0L);
                    }
                    //save page no,total page no
                    TokenReader newsInfo = TokenizerFactory.createFor(lines.nextToken(), "|");//split the |
                    // The first '|' record holds page_no;total_page_no, and the rest are per-stock
                    // news records.
                    TokenReader newsPageInfo = TokenizerFactory.createFor(newsInfo.nextToken(), ";");//split the ;
                    portfolio4News.putExtra("page_no", newsPageInfo.nextInt());//pageno:the number of this page
                    portfolio4News.putExtra("total_page_no", newsPageInfo.nextInt());//totalpageno: the total page
                    //save each list news info
                    ArrayList<Intent> news = new ArrayList<Intent>();//news list
                    while (newsInfo.hasMoreTokens()) {
                        TokenReader newsDetails = TokenizerFactory.createFor(newsInfo.nextToken(), ";");//split the ;
                        // A record is code;name;count followed by count headlines, then count news
                        // ids, then count dates, grouped by field. For example,
                        // "5;X;2;H1;H2;N1;N2;D1;D2" yields two headlines, (H1, N1, D1) and (H2,
                        // N2, D2).
                        int stockCode = newsDetails.nextInt();//symbol：stock code
                        String stockName = newsDetails.nextToken();//desp:stock name
                        int newsCount = newsDetails.nextInt();//the count of news
                        // A count of zero or less skips the record, so that stock adds nothing to
                        // the news list.
                        if (newsCount <= 0) {
                            continue;
                        }
                        //save each count of news
                        final String[] slnos = new String[newsCount];//news id
                        final String[] slnocs = new String[newsCount];//headline
                        final String[] dts = new String[newsCount];//dt:the publish date
                        // The three loops must run in this order to match the field grouping, and
                        // each reads exactly count tokens.
                        for (int i = 0; i < newsCount; ++i) {
                            slnocs[i] = newsDetails.nextToken();
                        }
                        for (int i = 0; i < newsCount; ++i) {
                            slnos[i] = newsDetails.nextToken();
                        }
                        for (int i = 0; i < newsCount; ++i) {
                            dts[i] = newsDetails.nextToken();
                        }
                        for (int i = 0; i < newsCount; ++i) {
                            HeadlineIntent n = new HeadlineIntent();
                            // the news source depends on the language
                            if (request.getIntExtra("language", 0) == 0) {
                                n.putExtra("source_id", "AAMM");
                            } else {
                                n.putExtra("source_id", "AAFN");
                            }
                            n.putExtra("news_id", slnos[i]);//the unique id of each news
                            n.putExtra("headline", slnocs[i]);//is the title of each news
                            n.putExtra("stock_code", stockCode);//stock code
                            n.putExtra("stock_name", stockName);//stock name
                            try {
                                // An unparsable date stores 0. Only ParseException is caught here;
                                // any other failure goes to the outer catch.
                                n.putExtra("date_time", DateFormats.dateFormat.parse(dts[i]).getTime());//dt:the publish date
                            } catch (ParseException e) {
                                n.putExtra("date_time", 0L);
                            }
                            news.add(n);
                        }
                    }
                    //get news list
                    portfolio4News.putExtra("news", news);
                    // get the portfolio news info
                    receipt.putExtra("body", portfolio4News);
                } catch (Exception e) {
                    // malformed response
                    receipt.putExtra("status", 5);
                    // Any failure in this mode turns status 0 into 5 and sets the body to the
                    // uncleaned reply, so the partly built portfolio is never returned.
                    receipt.putExtra("body", result[0]);
                }
                break;
            default:
                break;
        }
        return receipt;
    }
}
