/*
 * Fetches one page of commentary items over HTTP and turns the XML reply into a Response.
 * validateRequest requires a page number. buildUrls builds a single URL from the language index,
 * the page and a fixed page size of ten. parseResponse produces a header holding the total page
 * count and a list of CommentaryItem extras. An error element in the reply, or any parse failure,
 * yields status 6 with the raw body instead.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.CommentaryItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import com.valletro.mwinner.AppUrls;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommentaryLoader extends HttpRequestTask {

    private static final String commentaryUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getcommentary.ashx";

    public CommentaryLoader(Context _context, PairedFlagIntent request, TaskCallback onComplete, TaskCallback onPreExecute) {
        super(_context, request, onComplete, onPreExecute);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // only the page number is required; the language falls back to index 0
        request.hasExtra("language");
        return request.hasExtra("page_no");
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        // E.g. language 1 and page 2 give getcommentary.ashx?language=(code at index
        // 1)&pageno=2&pagesize=10; an index outside languageCodes throws.
        StringBuilder builder = new StringBuilder(commentaryUrl)
                .append("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)])
                .append("&pageno=" + request.getIntExtra("page_no", 1))
                .append("&pagesize=10");
        return new String[]{builder.toString()};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... bodies) {
        Response response = new Response();
        ArrayList<Parcelable> itemList = new ArrayList<>();
        Element rootElement;
        DocumentBuilder dBuilder;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dBuilder = dbFactory.newDocumentBuilder();
            rootElement = dBuilder.parse(new ByteArrayInputStream(bodies[0].getBytes("UTF-8"))).getDocumentElement();
            // An error_code element anywhere in the document marks the whole reply as failed.
            if (rootElement.getElementsByTagName("error_code").item(0) != null) {
                response.putExtra("status", 6);
                response.putExtra("body", bodies[0]);
                return response;
            }
            else {
                response.putExtra("status", 0);
                int total = 0;
                try {
                    // A missing or non-numeric TotalPageCount leaves total at 0 instead of failing
                    // the page.
                    if (rootElement.getElementsByTagName("TotalPageCount").getLength() > 0) {
                        total = Integer.parseInt(rootElement.getElementsByTagName("TotalPageCount").item(0).getTextContent());
                    }
                } catch (Exception e) {
                    // ignore
                }
                Intent header = new ResponseHeader();
                header.putExtra("total", total);
                response.putExtra("header", header);
                NodeList list = rootElement.getElementsByTagName("Headline");
                for (int i = 0; i < list.getLength(); i++) {
                    // Fields are read by position, so the children must be exactly these eleven
                    // nodes in this order; getChildNodes also counts whitespace text nodes, which
                    // would shift every index.
                    NodeList infoList = list.item(i).getChildNodes();
                    Intent commentary = new CommentaryItem();
                    commentary.putExtra("commentary_id", infoList.item(0).getTextContent());
                    // Dates are stored as epoch milliseconds; text that doesn't match
                    // dateTimeFormat throws and fails the whole page.
                    commentary.putExtra("date_time", DateFormats.dateTimeFormat.parse(infoList.item(1).getTextContent()).getTime());
                    commentary.putExtra("product_type", infoList.item(2).getTextContent());
                    commentary.putExtra("title", infoList.item(3).getTextContent());
                    commentary.putExtra("content", infoList.item(4).getTextContent());
                    commentary.putExtra("pdf_link", infoList.item(5).getTextContent());
                    commentary.putExtra("institution_name", infoList.item(6).getTextContent());
                    commentary.putExtra("commentator_name", infoList.item(7).getTextContent());
                    commentary.putExtra("commentator_post", infoList.item(8).getTextContent());
                    commentary.putExtra("commentator_photo", infoList.item(9).getTextContent());
                    commentary.putExtra("web_site_url", infoList.item(10).getTextContent());
                    itemList.add(commentary);
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a missing child node, discards the items parsed so far and
            // puts the raw String under the same body key that otherwise holds the item list.
            response.putExtra("status", 6);
            response.putExtra("body", bodies[0]);
            return response;
        }
        response.putParcelableArrayListExtra("body", itemList);
        return response;
    }
}
