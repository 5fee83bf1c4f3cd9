/*
 * Fetches cross-border trading quota balances as XML and packs them into a QuotaResult. buildUrls
 * always requests the same fixed market_id, and validateRequest accepts every request.
 * parseResponse parses the reply with DOCTYPE declarations refused and returns status 6 when the
 * root's text is "99999". Otherwise it fills up to four independent groups of quota, currency and
 * update time. A failure outside those groups, such as malformed XML, gives status 5 with the raw
 * reply as body.
 */
package app.download;

import android.content.Context;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.QuotaResult;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class QuotaBalanceTask extends HttpRequestTask {
    private static final String quotaBalanceUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getquotabalance.ashx";

    public QuotaBalanceTask(Context cxt, PairedFlagIntent request, TaskCallback handler, TaskCallback errorHandler) {
        super(cxt, request, handler, errorHandler);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        return true;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String baseUrl = quotaBalanceUrl;
        String param = "?market_id=shszhkconnect";
        return new String[]{ baseUrl + param };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... responses) {
        Response response = new Response();

        try {
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	// Refuse DOCTYPE declarations so external entities cannot be resolved
        	try {
        		// A parser that lacks this feature throws, and that exception is ignored, so
        		// parsing still proceeds with entity expansion turned off on the next line.
        		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	} catch (ParserConfigurationException ignore) {
        	}
        	factory.setExpandEntityReferences(false);
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	
        	Document doc = builder.parse(new ByteArrayInputStream(responses[0].getBytes("UTF-8")));
        	Element root = doc.getDocumentElement();
        	// getTextContent joins all descendant text, so this matches only a reply whose entire
        	// text is "99999", for example a root element holding just that value.
        	if (root.getTextContent().equals("99999")) {
        		response.putExtra("status", 6);
                response.putExtra("body", responses[0]);
        		return response;
        	}
            response.putExtra("status", 0);

            QuotaResult result = new QuotaResult();
            
            // Each group sits in its own try, so a missing element or bad value drops only that
            // group's keys. For an absent tag, item(0) is null, and the resulting exception is
            // swallowed.
            try {
                
                // Children are read by position as quota (0), currency (1) and time (2).
                // Whitespace text nodes between the child elements would shift these positions and
                // make the group fail or be misread.
                NodeList shNorthbound = root.getElementsByTagName("SZHKNorthbound").item(0).getChildNodes();
                result.putExtra("quota_sz", Double.parseDouble(shNorthbound.item(0).getTextContent()));
                result.putExtra("currency_sz", shNorthbound.item(1).getTextContent());
                // The time is parsed with parseFormat and re-formatted with displayFormat, so it
                // is stored as a display string, not as milliseconds as in the other tasks.
                result.putExtra("last_update_sz", DateFormats.displayFormat.format(DateFormats.parseFormat.parse(shNorthbound.item(2).getTextContent())));
            } catch (Exception ignore) {
            }
            
            try {
                NodeList shSouthbound = root.getElementsByTagName("SZHKSouthbound").item(0).getChildNodes();
                result.putExtra("quota_hk_sz", Double.parseDouble(shSouthbound.item(0).getTextContent()));
                result.putExtra("currency_hk_sz", shSouthbound.item(1).getTextContent());
                result.putExtra("last_update_hk_sz", DateFormats.displayFormat.format(DateFormats.parseFormat.parse(shSouthbound.item(2).getTextContent())));
            } catch (Exception ignore) {
                
            }
            
            try {
                // getElementsByTagName matches exact names, so "Northbound" does not also pick up
                // SZHKNorthbound. This group fills the _sh keys, and the next one fills the _hk
                // keys.
                NodeList hkNorthbound = root.getElementsByTagName("Northbound").item(0).getChildNodes();
                result.putExtra("quota_sh", Double.parseDouble(hkNorthbound.item(0).getTextContent()));
                result.putExtra("currency_sh", hkNorthbound.item(1).getTextContent());
                result.putExtra("last_update_sh", DateFormats.displayFormat.format(DateFormats.parseFormat.parse(hkNorthbound.item(2).getTextContent())));
            } catch (Exception ignore) {
            }
            
            try {
                NodeList hkSouthbound = root.getElementsByTagName("Southbound").item(0).getChildNodes();
                result.putExtra("quota_hk", Double.parseDouble(hkSouthbound.item(0).getTextContent()));
                result.putExtra("currency_hk", hkSouthbound.item(1).getTextContent());
                result.putExtra("last_update_hk", DateFormats.displayFormat.format(DateFormats.parseFormat.parse(hkSouthbound.item(2).getTextContent())));
            } catch (Exception ignore) {
            }
            // The body is set even when every group failed, which gives an empty QuotaResult with
            // status 0.
            response.putExtra("body", result);
        } catch (Exception e) {
            NetUtil.logException("TradingQuotaDownloadTask", e);

            // Status 5 overwrites the 0 set earlier whenever the exception comes after that point.
            response.putExtra("status", 5);
            response.putExtra("body", responses[0]);
        }
        return response;
    }

}
