/*
 * Downloads the broker ID and name list in one of three languages and packs it into a
 * BrokerNameIntent. The "language" extra picks both the URL and how names are decoded. buildUrls
 * also marks the request "non-utf8", and fetchUrls in HttpRequestTask passes that flag to
 * NetUtil.httpRequest. parseResponse splits the body into '|' records and fills two parallel
 * lists.
 */
package app.download;

import android.content.Context;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.BrokerNameIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.util.TokenReader;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenizerFactory;

import java.util.ArrayList;

public class BrokerListTask extends HttpRequestTask {

	/**
	 * Indexed by the "language" extra, so that extra must be 0, 1 or 2 to select a URL.
	 */
	public static final String[] brokerUrls = new String[] {
		"http://data1.marketdata.example/bkrIDEng.htm", 
		"http://data1.marketdata.example/bkrIDGb.htm", 
		"http://data1.marketdata.example/bkrIDChi.htm"
	};
	
	public BrokerListTask(Context context, PairedFlagIntent request, 
			TaskCallback handler, TaskCallback handler2) {
	
		super(context, request, handler, handler2);
	}
	
	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		
		return request.hasExtra("language");
	}
	
	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		
		// The flag is stored on the request before the fetch starts, because start() evaluates
		// buildUrls before launching the background fetch that reads it.
		request.putExtra("non-utf8", true);
		
		return new String[] { brokerUrls[request.getIntExtra("language", 0)] };
	}
	
	@Override
	protected Response parseResponse(PairedFlagIntent request, String... contents) {
		
		Response response;
		ArrayList<String> brokerIds;
		ArrayList<String> brokerNames;
		TokenReader brokerTokens;
		Tokenizer tokens;
		BrokerNameIntent brokerNameIntent;
		String brokerId, brokerName;
		
		response = new Response();
		
		// fetchUrls trims each body, so a whitespace-only reply also lands here as "", giving
		// status 5 with the raw body.
		if (contents[0] == null || contents[0].equals("")) {
			
			response.putExtra("body", contents[0]);
			response.putExtra("status", 5);
			
			return response;
		}
	
		brokerIds = new ArrayList<String>();
		brokerNames = new ArrayList<String>();
		brokerTokens = TokenizerFactory.createFor(contents[0], "|");
		
		while(brokerTokens.hasMoreTokens()) {
			
			tokens = TokenizerFactory.createFor(brokerTokens.nextToken(), ";");
			
			// A record with fewer than two ';' fields is skipped instead of being read.
			if (tokens.countTokens() < 2) {
				continue;
			}
			
			// language index as in brokerUrls: 0 English, 1 GB, 2 Chinese
			switch (request.getIntExtra("language", 0)) {
			case 2:
				// Parsing to int and back normalises the ID, so "0012" becomes "12". A non-numeric
				// ID throws NumberFormatException.
				brokerId = "" + Integer.parseInt(tokens.nextToken());
				// Chinese names are decoded as Big5, GB names as GB2312, and English names are
				// taken as received.
				brokerName = NetUtil.decodeBig5(tokens.nextToken());				
				brokerIds.add(brokerId);
				brokerNames.add(brokerName);				
				break;
				
			case 1:
				brokerId = "" + Integer.parseInt(tokens.nextToken());
				brokerName = NetUtil.decodeGb2312(tokens.nextToken());				
				brokerIds.add(brokerId);
				brokerNames.add(brokerName);				
				break;
				
			case 0:
				brokerId = "" + Integer.parseInt(tokens.nextToken());
				brokerName = tokens.nextToken();				
				brokerIds.add(brokerId);
				brokerNames.add(brokerName);								
				break;
				
			default:
				continue;
			}	
		}		
		
		// The two lists stay index-aligned because every case adds to both lists together. The
		// language is copied along with them so the receiver knows which list it has.
		brokerNameIntent = new BrokerNameIntent();
		brokerNameIntent.putExtra("language", request.getIntExtra("language", 0));
		brokerNameIntent.putStringArrayListExtra("broker_id_list", brokerIds);
		brokerNameIntent.putStringArrayListExtra("broker_name_list", brokerNames);

		response.putExtra("body", brokerNameIntent);
		response.putExtra("status", 0);
		
		return response;
	}
}
