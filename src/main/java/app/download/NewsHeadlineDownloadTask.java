/*
 * Downloads one page of news headlines as XML and turns each Headline element into a
 * HeadlineIntent. buildUrls picks one of three endpoints from the is_sh flag, the source and the
 * quality, then adds paging, language and optional filters. parseResponse parses the reply with an
 * entity resolver that returns empty input. An error element in the reply becomes status 6.
 * Otherwise the response gets the page count in its header and the headlines in its body.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.HeadlineIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.valletro.mwinner.AppUrls;

public class NewsHeadlineDownloadTask extends HttpRequestTask {

	private final static String delayNewsUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getdelaynewsheadline.ashx";
	private final static String realtimeNewsUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getrtnewsheadline.ashx";
	private final static String dbNewsUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getdbnewsheadline.ashx";
	
	public NewsHeadlineDownloadTask(Context context, PairedFlagIntent requestIntent, TaskCallback taskSuccessEventHandler, TaskCallback taskErrorEventHandler) {		
		super(context, requestIntent, taskSuccessEventHandler, taskErrorEventHandler);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent requestIntent) {
		// Checks every required extra instead of stopping at the first, so one call logs all that
		// are missing; quality, page_size, market_id and code are optional.
		boolean validated = true;
		
		if (!requestIntent.hasExtra("language")) {
			NetUtil.logInfo("NewsHeadlineDownloadTask", "MISSING PARAMETER: language");
			validated = false;
		}		
		if (!requestIntent.hasExtra("source_id")) {
			NetUtil.logInfo("NewsHeadlineDownloadTask", "MISSING PARAMETER: source_id");
			validated = false;
		}
		if (!requestIntent.hasExtra("page_no")) {
			NetUtil.logInfo("NewsHeadlineDownloadTask", "MISSING PARAMETER: page_no");
			validated = false;							
		}
		if (!requestIntent.hasExtra("category_id")) {
			NetUtil.logInfo("NewsHeadlineDownloadTask", "MISSING PARAMETER: category_id");
			validated = false;
		}
		if (!requestIntent.hasExtra("is_sh")) {
			NetUtil.logInfo("NewsHeadlineDownloadTask", "MISSING PARAMETER: is_sh");
			validated = false;
		}
		
		return validated;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent requestIntent) {
		StringBuilder url = new StringBuilder();
		
		// is_sh true always uses the db endpoint. Otherwise the exact source ids AAFN, dzh and
		// aafndzh also go there. The rest use realtime for quality 0, and delay for any other
		// quality or an absent one, which defaults to 2.
		if (requestIntent.getBooleanExtra("is_sh", false)) {			
			url.append(dbNewsUrl);
		}
		else {
			if ("AAFN".equals(requestIntent.getStringExtra("source_id")) 
			|| "dzh".equals(requestIntent.getStringExtra("source_id")) 
			|| "aafndzh".equals(requestIntent.getStringExtra("source_id"))) {
				url.append(dbNewsUrl);
			}
			else {
				int quality = requestIntent.getIntExtra("quality", 2);
				if (quality == 0) {
					url.append(realtimeNewsUrl);
				}
				else {
					url.append(delayNewsUrl);
				}
			}
		}

		url.append("?SourceID=" + requestIntent.getStringExtra("source_id"));
		url.append("&CategoryID=" + requestIntent.getStringExtra("category_id"));
		url.append("&PageNo=" + requestIntent.getIntExtra("page_no", 1));
		
		// page_size is sent only when present, so its default of 0 is never used.
		if (requestIntent.hasExtra("page_size")) {
			url.append("&pageSize=" + requestIntent.getIntExtra("page_size", 0));
		}
		
		url.append("&language=" + DateFormats.languageCodes[requestIntent.getIntExtra("language", 0)]);
		url.append("&photo=aa");
		
		if (requestIntent.hasExtra("market_id")){
			url.append("&market_id=" + requestIntent.getStringExtra("market_id"));
		}
		if (requestIntent.hasExtra("code")){
			url.append("&Symbol=" + String.valueOf(requestIntent.getIntExtra("code", 0)));
		}
		
		NetUtil.logInfo("NewsHeadlineDownloadTask", "url=" + url.toString().toLowerCase(Locale.getDefault()));		
		return new String[]{ url.toString().toLowerCase(Locale.US) };
	}
	
	@Override
	protected Response parseResponse(PairedFlagIntent requestIntent, String... data) {
		Response response = new Response();
		
		ArrayList<Intent> newsHeadlines = new ArrayList<Intent>();
				
		try {
			
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Never resolve external entities from the server's response
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = builder.parse(new ByteArrayInputStream(data[0].getBytes("UTF-8")));
			Element documentElement = doc.getDocumentElement();
	
			// An error_code element anywhere below the root ends parsing with status 6. No header
			// is set, and the body is the raw XML string, not a headline list.
			if (documentElement.getElementsByTagName("error_code").item(0) != null) {
				response.putExtra("status", 6);
				response.putExtra("body", data[0]);
				return response;
			}
			else {
				response.putExtra("status", 0);
	
				int totalPage = 0;
				// A missing or non-numeric TotalPageCount leaves total at 0.
				try {
					if (documentElement.getElementsByTagName("TotalPageCount").getLength() > 0) {
						totalPage = Integer.parseInt(documentElement.getElementsByTagName("TotalPageCount").item(0).getTextContent());						
					}					
				} 
				catch (Exception e) {
				}
				
				ResponseHeader newsResponseHeader = new ResponseHeader();
				newsResponseHeader.putExtra("total", totalPage);
				response.putExtra("header", newsResponseHeader);
								
				NodeList headlineNodes = documentElement.getElementsByTagName("Headline");
				Element newsElement;
				NodeList elements;
				Intent headline;
				
				// Child lookups search all descendants and take the first match. A missing child
				// leaves its extra unset, except Source, which falls back to the request's
				// source_id.
				for (int i = 0; i < headlineNodes.getLength(); i++) {
					headline = new HeadlineIntent();
					
					newsElement = (Element) headlineNodes.item(i);
					
					elements = newsElement.getElementsByTagName("NewsID");
					if (elements.getLength() > 0) {
						headline.putExtra("news_id", elements.item(0).getTextContent());
					}
					elements = newsElement.getElementsByTagName("Source");
					if (elements.getLength() > 0) {
						headline.putExtra("source_id", elements.item(0).getTextContent());
					}
					else {
						headline.putExtra("source_id", requestIntent.getStringExtra("source_id"));
					}
					elements = newsElement.getElementsByTagName("DateTime");
					if (elements.getLength() > 0) {
						// An unparseable DateTime throws to the outer catch. That abandons the
						// remaining headlines but keeps those already added, with status still 0.
						headline.putExtra("date_time", DateFormats.dateTimeFormat.parse(elements.item(0).getTextContent()).getTime());
					}
					elements = newsElement.getElementsByTagName("Thumbnail");
					if (elements.getLength() > 0) {
						headline.putExtra("thumbnail", elements.item(0).getTextContent());						
					}
					elements = newsElement.getElementsByTagName("Title");
					if (elements.getLength() > 0) {
						headline.putExtra("headline", elements.item(0).getTextContent());
					}
					
					newsHeadlines.add(headline);
				}				
			}
		}
		catch (Exception e) {
			// If the XML itself fails to parse, no status or header is ever set and the body below
			// is an empty list.
			e.printStackTrace();
		}
		
		response.putParcelableArrayListExtra("body", newsHeadlines);
				
		return response;
	}

}
