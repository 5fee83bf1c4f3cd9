/*
 * Logs a user in. It sends the credentials, language and style as query parameters of a single GET
 * URL. The XML reply is flattened into a tag-to-text map of the fields under every Account
 * element, and that map is wrapped in a ConfigStore. If the store has an Error_Code, that code
 * selects the status. Otherwise the account fields are copied into one AccountInfo in the response
 * body. parseXml and getNodeText are public static helpers that other code can reuse.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.config.ConfigStore;
import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.AccountInfo;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class LoginDownloadTask extends HttpRequestTask {
    /**
     * Built once at class load from AppUrls.sessionHost.
     */
    private static final String loginUrl = "http://" + AppUrls.sessionHost + "/product/QWMobile/login/login.ashx";

    public LoginDownloadTask(Context app, PairedFlagIntent request, TaskCallback request_handler,
                             TaskCallback response_handler) {
        super(app, request, request_handler, response_handler);
    }

    /**
     * The string is fed through a StringReader, so the parser reads characters and not bytes.
     * Malformed XML throws SAXException.
     */
    public static Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory builder_factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builder_factory.newDocumentBuilder();
        InputSource source = new InputSource();
        source.setCharacterStream(new StringReader(xml));
        return builder.parse(source);
    }

    /**
     * Returns the trimmed value of the first text or CDATA child, skipping element children before
     * it. For example, <SID> ab </SID> gives "ab". The result is "" when elem is null, has no
     * children, has no text child, or a DOMException occurs.
     */
    public static final String getNodeText(Node elem) {
        try {
            if (elem != null && elem.hasChildNodes()) {
                // the first text or CDATA child holds the value
                for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.CDATA_SECTION_NODE || child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue().trim();
                    }
                }
            }
        } catch (DOMException e) {
        }
        return "";
    }

    private HashMap<String, String> parseAccounts(String xml) throws IOException, ParserConfigurationException, SAXException {
        Document doc = parseXml(xml);
        NodeList accounts = doc.getElementsByTagName("Account");

        return collectAccountFields(doc, accounts);
    }

    /**
     * Flattens each element child of each Account into map entries keyed by tag name. A tag that
     * repeats, in one Account or across several, keeps the last value seen. Whitespace text and
     * comment nodes are skipped by the node-type check.
     */
    private HashMap<String, String> collectAccountFields(Document doc, NodeList accounts) {
        HashMap<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < accounts.getLength(); i++) {
            NodeList fields = accounts.item(i).getChildNodes();

            for (int j = 0; j < fields.getLength(); j++) {
                if (fields.item(j).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) fields.item(j);
                NetUtil.logDebug("LoginDownloadTask.parsingXML", e.getTagName());
                map.put(e.getTagName(), getNodeText(e));
            }
        }

        return map;
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // Both keys are checked so that every missing parameter is logged, not just the first one
        // found.
        boolean isValid = true;

        if (!request.hasExtra("user_id")) {
            NetUtil.logInfo("LoginDownloadTask", "MISSING PARAMETER: user_id");
            isValid = false;
        }
        if (!request.hasExtra("password")) {
            NetUtil.logInfo("LoginDownloadTask", "MISSING PARAMETER: password");
            isValid = false;
        }

        return isValid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String build_param = loginUrl;

        // Credentials are URL-encoded so characters such as & or spaces cannot break the query
        // string.
        build_param += "?username=" + encodeParam(request.getStringExtra("user_id"));
        build_param += "&password=" + encodeParam(request.getStringExtra("password"));
        // The language extra is an index into DateFormats.languageCodes, defaulting to 0. An index
        // outside that array throws here. Style defaults to 3.
        build_param += "&language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)];
        build_param += "&styte=" + request.getIntExtra("style", 3);
        build_param += "&device=AndroidPhone&app=MW";

        return new String[]{build_param};
    }

    /**
     * A null value is returned as null, which string concatenation then appends as the text null.
     * UTF-8 is a charset every Java platform must support, so the fallback to the raw value is a
     * formality.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... download_data) {
        Response response = new Response();

        try {
            HashMap<String, String> map = parseAccounts(download_data[0]);
            ConfigStore store = new ConfigStore(map);

            if (store.get("Error_Code") != null) {
                // Server codes map to client statuses as follows: 1→101, 2→11, 3→103, 4→104,
                // 5→105, 7→107, 999→3, and 11→1011. Code 11 also returns the credentials and
                // email. Any other code leaves the response without a status extra.
                switch (Integer.parseInt(store.get("Error_Code"))) {
                    case 1:
                        response.putExtra("status", 101);
                        break;
                    case 2:
                        response.putExtra("status", 11);
                        break;
                    case 3:
                        response.putExtra("status", 103);
                        break;
                    case 4:
                        response.putExtra("status", 104);
                        break;
                    case 5:
                        response.putExtra("status", 105);
                        break;
                    case 7:
                        response.putExtra("status", 107);
                        break;
                    case 11:
                        response.putExtra("status", 1011);

                        ArrayList<Intent> array = new ArrayList<Intent>();
                        AccountInfo account = new AccountInfo();

                        account.putExtra("user_id", request.getStringExtra("user_id"));
                        account.putExtra("password", request.getStringExtra("password"));
                        account.putExtra("email", store.get("Email"));
                        array.add(account);
                        response.putExtra("body", array);
                        break;
                    case 999:
                        response.putExtra("status", 3);
                        break;
                }
            } else {
                // On success the body is a one-element list holding the AccountInfo.
                response.putExtra("status", 0);

                ArrayList<Intent> array = new ArrayList<Intent>();
                AccountInfo account = new AccountInfo();

                account.putExtra("user_id", request.getStringExtra("user_id"));
                account.putExtra("password", request.getStringExtra("password"));
                account.putExtra("member_id", store.get("MID"));
                account.putExtra("product_group", store.get("PG"));
                account.putExtra("session_id", store.get("SID"));
                // Each numeric field goes through Integer.parseInt, so a non-numeric value makes
                // the whole login fall to status 5.
                account.putExtra("access_level", Integer.parseInt(store.get("AL")));
                // Future drives two extras. For example, "2" gives future=true and future_level=2,
                // while "0" gives false and 0. For TenD, any non-zero value counts as true.
                account.putExtra("future", Integer.parseInt(store.get("Future")) > 0);
                account.putExtra("future_level", Integer.parseInt(store.get("Future")));
                account.putExtra("ten_depth", Integer.parseInt(store.get("TenD")) != 0);
                account.putExtra("polling_interval", Integer.parseInt(store.get("StrmUpdInt")));
                account.putExtra("login_check_interval", Integer.parseInt(store.get("LoginChkInt")));
                account.putExtra("Portfolio", Integer.parseInt(store.get("Portfolio")));
                account.putExtra("email", store.get("Email"));
                // True only for the exact text "1".
                account.putExtra("is_price_alert_paid", store.get("PriceAlert").equals("1"));
                // Message is optional and defaults to an empty string before trimming.
                account.putExtra("message", store.getOrDefault("Message", "").trim());

                array.add(account);

                response.putExtra("body", array);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.putExtra("status", 5);
        }
        return response;
    }
}
