package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.valletro.mwinner.Util;

/**
 * Sync download task for quote.
 *
 */
public class QuoteDownloadTask extends HttpRequestTask {

	/**
	 * Cached quotes by code.
	 * 
	 */
	private static SparseArray<MarketStatusIntent> quoteCache = new SparseArray<MarketStatusIntent>();
	
	/**
	 * Construct quote download task.
	 * 
	 */
	public QuoteDownloadTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback errorCallback) {

		// Invoke super constructor
		super(context, request, callback, errorCallback);
	}
	
	/**
	 * Request for quote.
	 * 
	 */
    @Override
	protected boolean validateRequest(PairedFlagIntent request) {
    	
    	boolean ok = true;
    	
    	// Parameter language
    	if (!request.hasExtra("language")) {
    		
    		// Log message
    		NetUtil.logInfo("IndexBarDownloadTask", "MISSING PARAMETER: language");
    		
    		// Set result
    		ok = false;
    	}
    	
    	// Parameter code_list
    	if (!request.hasExtra("code_list")) {
    		
    		// Log message
    		NetUtil.logInfo("IndexBarDownloadTask", "MISSING PARAMETER: code_list");
    		
    		// Set result
    		ok = false;
    	}
    	
    	// Parameter quality
    	if (!request.hasExtra("quality")) {
    		// Log message
    		NetUtil.logInfo("IndexBarDownloadTask", "MISSING PARAMETER: quality");
    		
    		// Set result
    		ok = false;
    	}
    	
    	// Return request validation result
    	return ok;
    }
    
	/**
	 * Build url for index bar.
	 * 
	 */
    @Override
	protected String[] buildUrls(PairedFlagIntent request) {
    	
    	// Sync cache
		if (!request.getBooleanExtra("cleared_cache", false)) {
    		
    		// Log message
    		NetUtil.logMessage("IndexBarDownloadTask", "clean cached stock");
    		
			// Clean cached quote
			this.clearCache();
			
			// Set cleared cache flag
			request.putExtra("cleared_cache", true);
		}
    	
		// Parameter
    	int market;
    	String language;
		switch (request.getIntExtra("language", 0)) {
			case 0:
				language = "a";
				market = 39;
				break;
			case 1:
				language = "s";
				market = 38;
				break;
			default:
				language = "t";
				market = 37;
				break;
		}
		
		// Code list
		ArrayList<Integer> code_list = request.getIntegerArrayListExtra("code_list");
		
		// Quote list
		ArrayList<Integer> quote_list;
		
		// URL list
		List<String> url_list = new ArrayList<String>();
		
		// Quota
		int quota;
		
		// Sub index
		int start;
		int end;
		start = 0;
		// If it is not detailed quote, then limit sub list to 20 items.
		end = (request.getIntExtra("quality", 2) == 1) ? Math.min(code_list.size(), 20) : code_list.size();
		
		// While sub index contains item
		while (start < code_list.size()) {
			
			// URL builder
			StringBuilder url = new StringBuilder();
			
			url.append("http://quote[language]data.example:20080/g2ce/Quote/getQuote"
					.replace("[language]", language));
			
			// Quality
			quota = request.getIntExtra("quality", 2);
			
			// Query string
			StringBuilder query = new StringBuilder();
			
			quote_list = new ArrayList<Integer>(code_list.subList(start, end));
			for (Integer code : quote_list) {
				
				if (query.length() != 0) {
					query.append(",");
				}
				
				// Symbol
				switch (code) {
					case 110000:
						query.append("HSI.HK");
						break;
					
					case 110010:
						query.append("HSCEI.HK");
						break;
					
					case 2000001:
						query.append("000001.SH");
						break;
				}
			}
			
			// Append market id
			query.append("|" + market);
			
			// Instrument id
			url.append("?grp0=");
			try {
				url.append(URLEncoder.encode(query.toString() , "UTF-8"));
			} catch (Exception e) {
				// Log exception
				NetUtil.logException("IndexBarDownloadTask", e);
			}
			
			// Quality
			url.append("," + this.qualityToCode(quota));
			
			// No paging
			url.append("," + (quota == 2 ? 1 : -1));
			
			// Data format
			url.append("&format=xml");
			
			// Verification
			url.append(this.signQuery(request.getStringExtra("member_id")));
			
			// Add to list
			url_list.add(url.toString());
			
			// Move data index
			start += quote_list.size();
			end = Math.min(start + 20, code_list.size());
		}
		
		// Log the url list
		NetUtil.logWarning("IndexBarDownloadTask", "urls=" + url_list.toString());
		
		// Return url array
		String[] urls = new String[url_list.size()];
		// Copy URLs
		urls = url_list.toArray(urls);
		
		// Return urls
		return urls;
	}
    
	/**
	 * Parse index bar response.
	 * 
	 */
    @Override
    protected Response parseResponse(PairedFlagIntent request, String... response) {
    	
    	// Create response
    	Response resp = new Response();
    	
		Intent stock;
		Node data;
		NodeList quote;
		long volume;
		float last;
		float close;
		int symbol_code;
		float change;

		try {
			
			// Set status to success
			resp.putExtra("status", 0);
			
			// Index bar list
			ArrayList<Intent> stock_list = new ArrayList<Intent>();
			
			// XML parser
	        DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
	        DocumentBuilder docBuilder = docBF.newDocumentBuilder();
	        Document doc = docBuilder
	        		.parse(new ByteArrayInputStream(NetUtil.decodeUtf8(response[0]).getBytes("UTF-8")));
	        
	        // Root
			Element index = doc.getDocumentElement();
			
			// Quotes
			quote = index.getChildNodes().item(0).getChildNodes();
			
			for (int itr_quote = 0; itr_quote < quote.getLength(); itr_quote++) {
				
				// Data
				NodeList itr_data = quote.item(itr_quote).getChildNodes();
				
				// Initialize extracted variable
				last = 0f;
				volume = 0;
				close = 0f;
				symbol_code = 0x00;
				
				for (int itr_index = 0; itr_index < itr_data.getLength(); itr_index++) {
					
					data = itr_data.item(itr_index);

					// Based on request quality
					switch (request.getIntExtra("quality", 2)) {
						
						case 2:
							if ("d6".equals(data.getNodeName())) {
								// Volume
								volume = NetUtil.parseLongOrMin(data.getTextContent());
							}
							else if ("d2".equals(data.getNodeName())) {
								// Last
								last = NetUtil.parseFloatOrNaN(data.getTextContent());
							}
							else if ("s0".equals(data.getNodeName())) {
								// Code
								symbol_code = Integer.parseInt(data.getTextContent());
							}
							else if ("d1".equals(data.getNodeName())) {
								// Close
								close = NetUtil.parseFloatOrNaN(data.getTextContent());
							}
							break;
						
						default:
							if ("r6".equals(data.getNodeName())) {
								// Volume
								volume = NetUtil.parseLongOrMin(data.getTextContent());
							}
							else if ("r2".equals(data.getNodeName())) {
								// Last
								last = NetUtil.parseFloatOrNaN(data.getTextContent());
							}
							else if ("s0".equals(data.getNodeName())) {
								// Code
								symbol_code = Integer.parseInt(data.getTextContent());
							}
							else if ("r1".equals(data.getNodeName())) {
								// Close
								close = NetUtil.parseFloatOrNaN(data.getTextContent());
							}
							break;
					}
					
				}
				
				// Obtain change
				change = last - close;
				
				// Obtain related index object
				stock = getOrCreateQuote(symbol_code);
				
				// Put information into stock object
				stock.putExtra("prev_close", close);
				stock.putExtra("last", last);
				stock.putExtra("turnover", volume);
				stock.putExtra("change", change);
				stock.putExtra("pct_change", change / close * 100f);
				
				// Add to index data list
				stock_list.add(stock);
			}
			
			// New response header
			Intent header = new ResponseHeader();
			
			// Add header to response
			resp.putExtra("header", header);
			
			// Add index bar list
			resp.putParcelableArrayListExtra("body", stock_list);
			
		} catch (Exception e) {
			
			// Log exception
			NetUtil.logException("IndexBarDownloadTask", e);
			
			// Response header
			resp.putExtra("header", new ResponseHeader());
			
			// Error status
			resp.putExtra("status", 5);
			
			// Error message
			resp.putExtra("body", response[0]);
		}	
		
		// Return resp
		return resp;
    }
    
    public void clearCache() {
    	quoteCache.clear();
    }
    
	@SuppressLint("SimpleDateFormat")
	protected String signQuery(String user) {
    	
    	// Formatter
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		
    	// Set timezone
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		
		// Timestamp
		String t = sdf.format(new Date(Util.currentTimeWithOffset()));
		
		String secretKey = "YOUR_SIGNING_KEY";

		// d2 parameter value: hash of user, key and timestamp
		String d2 = NetUtil
				.sha256(user + secretKey + t)
				.substring(0, NetUtil.signatureLength).toUpperCase();
		
		// Query string
		StringBuilder query = new StringBuilder();
		
		// Credential
		query.append("&u=" + user);
		
		// Timestamp
		query.append("&t=" + t);
		
		// Verification code
		query.append("&d2=" + d2);
		
		// Return query string
		return query.toString();
	}
    
    protected MarketStatusIntent getOrCreateQuote(int code) {
    	
    	// Obtain related index object
		MarketStatusIntent quote = quoteCache.get(code);
		if (quote == null) {
			
			// Create a new intent as cache is empty
			quote = new MarketStatusIntent();
			
			// Put code to quote
			quote.putExtra("code", code);
			
			// Put the newly created quote into cache
			quoteCache.put(code, quote);
		}
		
		// Return intent
		return quote;
    }
    
    private int qualityToCode(int quota) {
    	int code;
    	
    	switch (quota) {
			case 0:
				code = 4;
				break;
			case 1:
				code = 29;
				break;
			case 3:
				code = 12;
				break;
			case 2:
			default:
				code = 12;		
				break;
		}
		
    	// Return code
    	return code;
    }
}
