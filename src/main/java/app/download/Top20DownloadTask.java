/*
 * Fetches a top-20 quote list for a market and category. It picks the delayed or the real-time
 * endpoint, then parses each XML Quote element by child position into a MarketStatusIntent. Quote
 * objects come from a static cache keyed by stock code, so every parse reuses and overwrites the
 * same instance for a given code. The response header carries the last_update of the first quote.
 * Any failure turns the response into status 5 with the raw XML as its body.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.valletro.mwinner.AppUrls;

public class Top20DownloadTask extends HttpRequestTask {
    /**
     * Built once at class load from AppUrls.chartHost.
     */
    private static final String baseUrl = "http://" + AppUrls.chartHost + "/datafeed/";

    /**
     * Shared by every instance of this task and only added to in this class. As a result, a later
     * parse overwrites the extras of objects already placed in earlier responses.
     */
    private static SparseArray<MarketStatusIntent> quoteCache = new SparseArray<>();

    public Top20DownloadTask(Context app, PairedFlagIntent request, TaskCallback request_handler,
                             TaskCallback response_handler) {
        super(app, request, request_handler, response_handler);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // All three keys are checked so that each missing one is logged.
        boolean isValid = true;

        if (!request.hasExtra("market_id")) {
            NetUtil.logInfo("AHTop20DownloadTask", "MISSING PARAMETER: market_id");
            isValid = false;
        }

        if (!request.hasExtra("category_id")) {
            NetUtil.logInfo("AHTop20DownloadTask", "MISSING PARAMETER: category_id");
            isValid = false;
        }

        if (!request.hasExtra("language")) {
            NetUtil.logInfo("AHTop20DownloadTask", "MISSING PARAMETER: language");
            isValid = false;
        }

        return isValid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String build_param = baseUrl;

        // Quality defaults to 2, which selects the delayed feed. Any other value selects real
        // time.
        int quality = request.getIntExtra("quality", 2);

        if (quality == 2) {
            build_param += "getdelaytop20.ashx";
        } else {
            build_param += "getrttop20.ashx";
        }

        // market_id and category_id are appended without URL encoding.
        build_param += "?market_id=" + request.getStringExtra("market_id");

        // The language extra is an index into DateFormats.languageCodes. An out-of-range value
        // throws here.
        build_param += "&language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)];

        build_param += "&categoryid=" + request.getStringExtra("category_id");

        build_param += "&format=1";

        build_param += "&cnetf=1";

        return new String[]{build_param};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... download_data) {
        Response response = new Response();

        try {
            // Status 0 is set up front; the catch block replaces it with 5.
            response.putExtra("status", 0);
            ArrayList<Intent> body = new ArrayList<Intent>();
            DocumentBuilderFactory builder_f = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builder_f.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(download_data[0].getBytes("UTF-8")));
            Element root = doc.getDocumentElement();
            NodeList xml_node = root.getElementsByTagName("Quote");
            String market_id = request.getStringExtra("market_id");

            for (int i = 0; i < xml_node.getLength(); i++) {
                NodeList fields = xml_node.item(i).getChildNodes();

                // Fields are read by child index, so the XML must have exactly these children in
                // this order with no whitespace text nodes between them. Index 0 is the code, 1
                // the description, and so on through 14, the timestamp.
                int code = Integer.valueOf(fields.item(0).getTextContent());

                Intent quoteStatus = getQuoteInfo(code);
                int marketId = -1;
                // Known connect markets map to numbers, and any other string leaves -1. A null
                // market_id makes the String switch throw, which ends in status 5.
                switch(market_id) {
                    case "SHCONNECT":
                        marketId = 0;
                        break;
                    case "SZCONNECT":
                        marketId = 1;
                        break;
                    case "SZHKCONNECT":
                        marketId = 3;
                        break;
                    case "HKCONNECT":
                        marketId = 4;
                        break;
                }

                // Only 0 and 1 get SH and SZ. Every other value, including 3 for SZHKCONNECT, 4
                // for HKCONNECT and -1, is labelled HK.
                switch(marketId) {
                    case 0:
                        quoteStatus.putExtra("exchange", "SH");
                        break;
                    case 1:
                        quoteStatus.putExtra("exchange", "SZ");
                        break;
                    default:
                        quoteStatus.putExtra("exchange", "HK");
                }

                quoteStatus.putExtra("desp", fields.item(1).getTextContent());
                quoteStatus.putExtra("last", NetUtil.parseFloatOrNaN(fields.item(2).getTextContent()));
                quoteStatus.putExtra("change", NetUtil.parseFloatOrNaN(fields.item(3).getTextContent()));
                quoteStatus.putExtra("pct_change", NetUtil.parseFloatOrNaN(fields.item(4).getTextContent()));
                quoteStatus.putExtra("prev_close", NetUtil.parseFloatOrNaN(fields.item(5).getTextContent()));
                quoteStatus.putExtra("high", NetUtil.parseFloatOrNaN(fields.item(6).getTextContent()));
                quoteStatus.putExtra("low", NetUtil.parseFloatOrNaN(fields.item(7).getTextContent()));
                quoteStatus.putExtra("open", NetUtil.parseFloatOrNaN(fields.item(8).getTextContent()));
                // parseVolume's result is narrowed to long.
                quoteStatus.putExtra("volume", (long)NetUtil.parseVolume(fields.item(9).getTextContent()));
                quoteStatus.putExtra("turnover", (long)NetUtil.parseVolume(fields.item(10).getTextContent()));
                quoteStatus.putExtra("bid", NetUtil.parseFloatOrNaN(fields.item(11).getTextContent()));
                quoteStatus.putExtra("ask", NetUtil.parseFloatOrNaN(fields.item(12).getTextContent()));
                quoteStatus.putExtra("period_high_low", fields.item(13).getTextContent());
                // A timestamp that timestampFormat cannot parse throws ParseException, which ends
                // in status 5.
                quoteStatus.putExtra("last_update", DateFormats.timestampFormat.parse(fields.item(14).getTextContent()).getTime());
                // The per-quote market_id is fixed at 999 whatever market was requested.
                quoteStatus.putExtra("market_id", 999);
                body.add(quoteStatus);
            }

            ResponseHeader header = new ResponseHeader();
            // The header takes its time from the first quote. An empty Quote list makes get(0)
            // throw, which ends in status 5.
            header.putExtra("last_update", ((MarketStatusIntent)body.get(0)).getLongExtra("last_update", 0));
            response.putExtra("header", header);
            response.putParcelableArrayListExtra("body", body);
        } catch (Exception ex) {
            NetUtil.logException("AHTop20DownloadTask", ex);
            response.putExtra("status", 5);
            // The body has not been set yet at this point, so on failure it becomes the raw
            // downloaded string.
            response.putExtra("body", download_data[0]);
        }

        return response;
    }

    /**
     * Returns the cached instance for the code, or creates and caches a new one with its code
     * extra set on first sight.
     */
    protected MarketStatusIntent getQuoteInfo(int code) {
        MarketStatusIntent iq = quoteCache.get(code);

        if (iq == null) {
            iq = new MarketStatusIntent();
            iq.putExtra("code", code);
            quoteCache.put(code, iq);
        }
        
        return iq;
    }
}
