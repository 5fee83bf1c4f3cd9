/*
 * Fetches one commentary article by id and maps the XML reply into a single CommentaryItem.
 * buildUrls puts the language code and the commentary id into one query URL. parseResponse parses
 * rawData[0] with DOM and reads the fields of the one Headline element by position. The Response
 * carries status 0 with a one-item list, 6 with the raw text when the document has the wrong
 * shape, or 5 with the raw text when anything throws.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.CommentaryItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class CommentaryDownloadTask extends HttpRequestTask {

	/**
	 * Built once at class load from AppUrls.mainHost.
	 */
	private static final String commentaryUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getcommentarycontent.ashx";

    public CommentaryDownloadTask(final Context context, final PairedFlagIntent request,
                                  final TaskCallback successCallback, final TaskCallback errorCallback) {
        super(context, request, successCallback, errorCallback);
    }

    @Override
    protected boolean validateRequest(final PairedFlagIntent request) {
        // Unlike the sibling tasks, missing parameters are not logged; the result is just false.
        boolean valid = true;

        if (!request.hasExtra("language")) {
            valid = false;
        }
        if (!request.hasExtra("commentary_id")) {
            valid = false;
        }

        return valid;
    }

    @Override
    protected String[] buildUrls(final PairedFlagIntent request) {

        final StringBuffer urlBuffer = new StringBuffer(commentaryUrl);
        // The language extra indexes DateFormats.languageCodes directly, so it must lie within
        // that array's bounds.
        urlBuffer.append("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        urlBuffer.append("&newsid=" + request.getStringExtra("commentary_id"));

        return new String[] { urlBuffer.toString() };
    }

	@Override
    protected Response parseResponse(final PairedFlagIntent request, final String... rawData) {
        final Response response = new Response();

        final ArrayList<CommentaryItem> parcelableCommentaryList = new ArrayList<CommentaryItem>();
        Document doc = null;
        try {
        	final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        	// do not expand entities declared by the server document
        	dbFactory.setExpandEntityReferences(false);
    		final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            // Encoded to UTF-8 bytes before parsing, so the parser reads a byte stream rather than
            // the String itself.
            final InputStream input = new ByteArrayInputStream(rawData[0].getBytes("UTF-8"));
            doc = dBuilder.parse(input);

            final Node rootNode = doc.getDocumentElement(); // get the root node

            final NodeList headlines = ((org.w3c.dom.Element) rootNode).getElementsByTagName("Headline");
            // Exactly one Headline with exactly 11 child nodes is required, because the fields are
            // read by index 0 to 10. DOM counts whitespace text nodes as children, so indented XML
            // would fail this check.
            if (headlines.getLength() != 1 || headlines.item(0).getChildNodes().getLength() != 11) {
                response.putExtra("status", 6);
                response.putExtra("body", rawData[0]);
            } else {
                final NodeList headlineChildren = headlines.item(0).getChildNodes();

                final Intent intent = new CommentaryItem();
                intent.putExtra("commentary_id", headlineChildren.item(0).getTextContent());
                // Parsed with DateFormats.dateTimeFormat and stored as epoch milliseconds; a
                // ParseException lands in the catch and yields status 5.
                intent.putExtra("date_time", DateFormats.dateTimeFormat.parse(headlineChildren.item(1).getTextContent()).getTime());
                intent.putExtra("product_type", headlineChildren.item(2).getTextContent());
                intent.putExtra("title", headlineChildren.item(3).getTextContent());
                intent.putExtra("content", headlineChildren.item(4).getTextContent());
                intent.putExtra("pdf_link", headlineChildren.item(5).getTextContent());
                intent.putExtra("institution_name", headlineChildren.item(6).getTextContent());
                intent.putExtra("commentator_name", headlineChildren.item(7).getTextContent());
                intent.putExtra("commentator_post", headlineChildren.item(8).getTextContent());
                intent.putExtra("commentator_photo", headlineChildren.item(9).getTextContent());
                intent.putExtra("web_site_url", headlineChildren.item(10).getTextContent());

                parcelableCommentaryList.add((CommentaryItem) intent);

                response.putExtra("status", 0);
                response.putParcelableArrayListExtra("body", parcelableCommentaryList);
            }
        } catch (final Exception e) {
            // Covers XML, encoding and date failures alike, and returns the raw reply as body.
            response.putExtra("status", 5);
            response.putExtra("body", rawData[0]);
        }

        return response;
    }
}
