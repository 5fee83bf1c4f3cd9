/*
 * Fetches one news article as XML and turns it into a single HeadlineIntent. buildUrls picks one
 * of two endpoints from source_id, rewrites "aafndzh" to "dzh" or "AAFN" depending on is_sh, and
 * adds the news id, language and optional market and category. parseResponse takes the first
 * NewsID, DateTime, Title and Content elements plus the Photo and Thumbnail lists, and skips any
 * that are absent.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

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
import app.model.HeadlineIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class NewsContentDownloadTask extends HttpRequestTask {

    /**
     * buildUrls picks between these two endpoints per request.
     */
    private static final String dbNewsUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getdbnewscontent.ashx";
    private static final String rtNewsUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getrtnewscontent.ashx";
    
    public NewsContentDownloadTask(Context context, PairedFlagIntent request, TaskCallback responseTaskCallback, TaskCallback taskCallback) {
        super(context, request, responseTaskCallback, taskCallback);
    }
    
    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean isValid = true;
        if (!request.hasExtra("language")) {
            NetUtil.logInfo("NewsContentDownloadTask", "MISSING PARAMETER: " + "language");
            isValid = false;
        }
        if (!request.hasExtra("source_id")) {
            NetUtil.logInfo("NewsContentDownloadTask", "MISSING PARAMETER: " + "source_id");
            isValid = false;
        }
        if (!request.hasExtra("news_id")) {
            NetUtil.logInfo("NewsContentDownloadTask", "MISSING PARAMETER: " + "news_id");
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        StringBuilder url = new StringBuilder();
        // "AAFN" is matched ignoring case, the other two exactly: "aafn" goes to dbNewsUrl, but
        // "DZH" goes to rtNewsUrl.
        if (request.getStringExtra("source_id").equalsIgnoreCase("AAFN") || 
                request.getStringExtra("source_id").equals("aafndzh") || 
                request.getStringExtra("source_id").equals("dzh")) {
            url.append(dbNewsUrl);
        } else {
            url.append(rtNewsUrl);
        }
        String sourceId = request.getStringExtra("source_id");
        // Only the presence of is_sh is checked, not its value, so an is_sh extra set to false
        // still selects "dzh".
        if (sourceId.equals("aafndzh")) {
            if (request.hasExtra("is_sh")) {
                sourceId = "dzh";
            } else {
                sourceId = "AAFN";
            }
        }
        url.append("?SourceID=" + sourceId);
        url.append("&newsid=" + request.getStringExtra("news_id").trim());
        url.append("&language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        // category_id is appended only together with market_id and is not validated; if it is
        // absent, string concatenation writes "categoryid=null".
        if (request.hasExtra("market_id")) {
            url.append("&market_id=" + request.getStringExtra("market_id"));
            url.append("&categoryid=" + request.getStringExtra("category_id"));
        }
        NetUtil.logInfo("NewsContentDownloadTask", "url=" + url.toString());
        return new String[] { url.toString() };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request,
            String... response) {
        Response resp = new Response();
        ArrayList<Intent> responseBody = new ArrayList<Intent>();
        
        try {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The reply string is re-encoded as UTF-8 bytes because the DOM parser reads from a
            // stream.
            Document doc = b.parse(new ByteArrayInputStream(response[0].getBytes("UTF-8")));
            Element root = doc.getDocumentElement();
            
            // Status 0 is set only after the document parses; a parse failure leaves status unset,
            // while body is still set below.
            resp.putExtra("status", 0);
            Intent headline = new HeadlineIntent();
            
            // getElementsByTagName searches all descendants, so the first matching element
            // anywhere under the root is used.
            NodeList nodeList = root.getElementsByTagName("NewsID");
            if (nodeList.getLength() > 0) {
                headline.putExtra("news_id", nodeList.item(0).getTextContent());
            }
            nodeList = root.getElementsByTagName("DateTime");
            if (nodeList.getLength() > 0) {
                // DateTime becomes epoch milliseconds via DateFormats.dateTimeFormat. A
                // ParseException jumps to the catch and skips Title, photos and Content, so status
                // stays 0 with an empty body.
                headline.putExtra("date_time", DateFormats.dateTimeFormat.parse(nodeList.item(0).getTextContent()).getTime());
            }
            nodeList = root.getElementsByTagName("Title");
            if (nodeList.getLength() > 0) {
                headline.putExtra("headline", nodeList.item(0).getTextContent());
            }
            nodeList = root.getElementsByTagName("Photos");
            if (nodeList.getLength() > 0) {
                // Only Photo elements under the first Photos element are read. An empty Photos
                // element yields a zero-length array; a missing one leaves the key unset.
                NodeList photoNodeList = ((Element)nodeList.item(0)).getElementsByTagName("Photo");
                int length = photoNodeList.getLength();
                String[] photos = new String[length];
                for (int i=0; i < length; i++) {
                    photos[i] = photoNodeList.item(i).getTextContent();
                }
                headline.putExtra("photos", photos);
            }
            nodeList = root.getElementsByTagName("Thumbnails");
            if (nodeList.getLength() > 0) {
                NodeList thumbnailList = ((Element)nodeList.item(0)).getElementsByTagName("Thumbnail");
                int length = thumbnailList.getLength();
                String[] thumbnails = new String[length];
                for (int i=0; i < length; i++) {
                    thumbnails[i] = thumbnailList.item(i).getTextContent();
                }
                headline.putExtra("thumbnails", thumbnails);
            }
            nodeList = root.getElementsByTagName("Content");
            if (nodeList.getLength() > 0) {
                headline.putExtra("content", nodeList.item(0).getTextContent());
            }
            // The headline is added only when every step above succeeded.
            responseBody.add(headline);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Body is always set, as an empty list after any failure.
        resp.putParcelableArrayListExtra("body", responseBody);
        return resp;
    }
}
