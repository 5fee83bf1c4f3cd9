/*
 * Fetches the stock codes associated with one stock code and returns them as a list of integers.
 * The request must carry a "code" extra, which buildUrls puts into a single GET URL. parseResponse
 * reads the one returned body. The bare replies "1" and "2" become status-only answers. Any other
 * body is parsed into a list of codes under "body" with status 0.
 */
package app.download;

import android.content.Context;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.util.ArrayList;

public class AssociateStockTask2 extends HttpRequestTask {

	private static final String associateStockUrl = "http://" + 
			AppUrls.mainHost + "/apps/data/iphone/getassociatestockcdf.ashx";
	
	public AssociateStockTask2(Context context, PairedFlagIntent request, 
			TaskCallback handler, TaskCallback handler2) {
		
		super(context, request, handler, handler2);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		
		boolean complete = true;
		
		if (!request.hasExtra("code")) {
			NetUtil.logInfo(tag, "MISSING PARAMETER: code");
			complete = false;
		}
		
		return complete;
	}
	
	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		
		StringBuilder url = new StringBuilder();
		
		// The code is read as an int and appended as-is, so a code of 5 gives "?symbol=5".
		url.append(associateStockUrl).append(
				"?symbol=" + request.getIntExtra("code", 0));
		
		return new String[] { url.toString() };
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... contents) {

		Response response;
		ArrayList<Integer> codes;
		TokenReader tokenReader, tokens;
		
		response = new Response();
		
		// The bare replies "1" and "2" map to status 6 and status 3, and the raw text is kept as
		// the body. Any other body is treated as a data payload.
		if (contents[0].equals("1")) {
			
			response.putExtra("status", 6);
			response.putExtra("body", contents[0]);		
			
			return response;
		}
		
		else if (contents[0].equals("2")) {
			
			response.putExtra("status", 3);
			response.putExtra("body", contents[0]);
			
			return response;
		}
		
		// The payload is '#'-separated. The first two fields are skipped, and the third holds the
		// '|'-separated records.
		tokenReader = TokenizerFactory.createFor(contents[0], "#");
		tokenReader.nextToken();
		tokenReader.nextToken();
		
		tokenReader = TokenizerFactory.createFor(tokenReader.nextToken(), "|");
		codes = new ArrayList<Integer>();
		
		while (tokenReader.hasMoreTokens()) {
			// Only the first ';' field of each record is read, as an int. For example, a third
			// field "5;x|7;y" gives codes [5, 7].
			tokens = TokenizerFactory.createFor(tokenReader.nextToken(), ";");
			codes.add(tokens.nextInt());
		}
		
		response.putIntegerArrayListExtra("body", codes);
		response.putExtra("status", 0);
		
		return response;
	}
}
