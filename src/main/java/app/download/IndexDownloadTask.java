package app.download;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.ExtendedMarketIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;
import com.valletro.mwinner.AppUrls;

/**
 * Sync download task for delayed index data.
 *
 */
@Deprecated
public class IndexDownloadTask extends HttpRequestTask {

	/**
	 * Delay index api url.
	 * 
	 */
	private static final String delayIndexUrl =
			"http://" + AppUrls.mainHost + "/apps/data/iphone/getdelayindex.ashx";
	
	/**
	 * Request data type.
	 * 
	 */
	public static final String[] dataTypeCodes = new String[] {"1", "0", "0"};
	
	/**
	 * Represent index data.
	 * 
	 */
	private static Map<String, ExtendedMarketIntent> indexCache =
			new HashMap<String, ExtendedMarketIntent>();
	
	/**
	 * Construct delay index download task.
	 * 
	 */
	public IndexDownloadTask(Context context, PairedFlagIntent request, TaskCallback callback, TaskCallback errorCallback) {
		super(context, request, callback, errorCallback);
	}
	
    @Override
	protected boolean validateRequest(PairedFlagIntent request) {
    	
    	boolean ok = true;
    	
    	// Parameter language
    	if (!request.hasExtra("language")) {
    		
    		// Log message
    		NetUtil.logInfo("IndexDownloadTask", "MISSING PARAMETER: language");
    		
    		// Set result
    		ok = false;
    	}
    	
    	// Parameter data_type
    	if (!request.hasExtra("data_type")) {
    		
    		// Log message
    		NetUtil.logInfo("IndexDownloadTask", "MISSING PARAMETER: data_type");
    		
    		// Set result
    		ok = false;
    	}
    	
    	// Parameter market_id
    	if (!request.hasExtra("market_id")) {
    		// Log message
    		NetUtil.logInfo("IndexDownloadTask", "MISSING PARAMETER: market_id");
    		
    		// Set result
    		ok = false;
    	}
    	
    	// Return request validation result
    	return ok;
    }
    
    @Override
	protected String[] buildUrls(PairedFlagIntent request) {
    	
    	// Sync cache
		if (!request.getBooleanExtra("cleared_cache", false)) {
			// Clean cached index
			this.clearCache();
			
			// Set cleared cache flag
			request.putExtra("cleared_cache", true);
		}
		
		// Market id
		int market = request.getIntExtra("market_id", 0);
		market = market == 3 ? 7 : market;
		
		// URL builder
		StringBuilder urlBuilder = new StringBuilder();
		
		// Parameters related to url
		String[] urls = new String[] {
				urlBuilder.append(IndexDownloadTask.delayIndexUrl)
						// Target data type
				  	    .append("?datatype=" + IndexDownloadTask.dataTypeCodes[request.getIntExtra("data_type", 0)])
				  	    // Target market
				  	    .append("&market_id=" + market)
				  	    // Target language
				  	    .append("&Language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)])
				  	    .toString()};
		
		// Return urls
		return urls;
	}
	
    @Override
    protected Response parseResponse(PairedFlagIntent request, String... response) {
    	
    	// Create response
    	Response resp = new Response();
    	
		// Index list
		ArrayList<Intent> index_list = new ArrayList<Intent>();
		
		// Response header
		Intent header = new ResponseHeader();
		
		// Extended market intent
		ExtendedMarketIntent index;

		try {
			// XML parser
			DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
	        DocumentBuilder docBuilder = docBF.newDocumentBuilder();
	        Document doc = docBuilder
	        		.parse(new ByteArrayInputStream(response[0].getBytes("UTF-8")));
	        
	        // Root
			Element index_data = doc.getDocumentElement();
			
			// Check is there any error 
			if (index_data.getElementsByTagName("error_code").item(0) != null) {
				
				// Set status code to response
				resp.putExtra("status", 6);
				
				// Set body
				resp.putExtra("body", response[0]);
				
				// Return response
				return resp;
			}
			
			// Set status code to response
			resp.putExtra("status", 0);
			
			// Index
			NodeList indexes = index_data.getElementsByTagName("index");
			
			// Data
			NodeList data;
			
			// Last update to obtain in header
			long last_update = 0;
			
			for (int i = 0; i < indexes.getLength(); i++) {
				// Data
				data = indexes.item(i).getChildNodes();
				
				// Initialize extended market intent
				index = getOrCreateIndex(data.item(0).getTextContent());
				
				// Description
				index.putExtra("desp", data.item(1).getTextContent());
				
				// Last
				index.putExtra("last", Float.valueOf(data.item(2).getTextContent()));
				
				// Change
				index.putExtra("change", Float.valueOf(data.item(3).getTextContent()));
				
				// Percentage change
				index.putExtra("pct_change", Float.valueOf(data.item(4).getTextContent()));
				
				// High
				index.putExtra("high", Float.valueOf(data.item(5).getTextContent()));
				
				// Low
				index.putExtra("low", Float.valueOf(data.item(6).getTextContent()));
				
				// 1 month high
				index.putExtra("_1_month_high", Float.valueOf(data.item(7).getTextContent()));
				
				// 1 month low
				index.putExtra("_1_month_low", Float.valueOf(data.item(8).getTextContent()));
				
				// 52 week high
				index.putExtra("52_week_high", Float.valueOf(data.item(9).getTextContent()));
				
				// 52 week low
				index.putExtra("52_week_low", Float.valueOf(data.item(10).getTextContent()));
				
				// Turnover
				index.putExtra("turnover", (long) NetUtil.parseVolume(data.item(11).getTextContent()));
				
				// Last update
				index.putExtra("last_update", DateFormats.timestampFormat.parse(data.item(12).getTextContent()).getTime());
				
				if (index.getLongExtra("last_update", 0) > last_update) {
					last_update = index.getLongExtra("last_update", 0);
				}
				
				// Iterator
				int iterator = 0;
				
				// Region
				if (request.getIntExtra("market_id", 0) == 3) {
					index.putExtra("region", data.item(13).getTextContent());
					iterator += 1;
				}
				
				// Open
				index.putExtra("open", Float.valueOf(data.item(13 + iterator).getTextContent()));
				
				// Prev close
				index.putExtra("prev_close", Float.valueOf(data.item(14 + iterator).getTextContent()));
				
				// Calculate change and % change
				float last = index.getFloatExtra("last", 0f);
				float prev_close = index.getFloatExtra("prev_close", 0f);
				if(index.getFloatExtra("change", 0f) == 0f)
					index.putExtra("change", last - prev_close);
				
				if(index.getFloatExtra("pct_change", 0f) == 0f)
					index.putExtra("pct_change", (last - prev_close) / prev_close * 100f);
				
				index.putExtra("market_id", request.getIntExtra("market_id", -1));
				
				// Add index to index list
				index_list.add(index);
			}
			
			// Set header last update
			header.putExtra("last_update", last_update);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// Set status code to response
			resp.putExtra("status", 6);
			
			// Set body
			resp.putExtra("body", response[0]);
			
			// Return response
			return resp;
		}
		
		// Index list
		resp.putParcelableArrayListExtra("body", index_list);
				
		// Response header
		resp.putExtra("header", header);
		
		// Return response
		return resp;
    }
    
    public void clearCache() {
    	indexCache.clear();
    }
    
    protected ExtendedMarketIntent getOrCreateIndex(String symbol) {
    	// Obtain related index object
		ExtendedMarketIntent index = indexCache.get(symbol);
		if (index == null) {
			// Create a new intent as cache is empty
			index = new ExtendedMarketIntent();
			
			// Put symbol to index
			index.putExtra("symbol", symbol);
			
			// Put the newly created index into cache
			indexCache.put(symbol, index);
		}
		
		// Return intent
		return index;
    }
}
