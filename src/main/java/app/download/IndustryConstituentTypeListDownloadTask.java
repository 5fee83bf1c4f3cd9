/*
 * Downloads the list of industry categories for a language and turns the "|"- and ";"-delimited
 * reply into IndustryEntry objects with a code and a name. buildUrls yields one URL. parseResponse
 * maps the literal replies "2" and "1" to statuses 3 and 6 and parses anything else as data with
 * status 0.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.IndustryEntry;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

@Deprecated
public class IndustryConstituentTypeListDownloadTask extends HttpRequestTask {

	/**
	 * Built once at class load from AppUrls.mainHost.
	 */
	private static final String industryListUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getindconindustrylistcdf.ashx";
	
    public IndustryConstituentTypeListDownloadTask(final Context context, final PairedFlagIntent request,
                                                   final TaskCallback successCallback, final TaskCallback errorCallback) {
        super(context, request, successCallback, errorCallback);
    }

    @Override
    protected boolean validateRequest(final PairedFlagIntent request) {
        boolean valid = true;

        // check language
        if (!request.hasExtra("language")) {
            // Only language is required; its missing value is logged before the check fails.
            NetUtil.logInfo("IndustryConstituentTypeListDownloadTask", "MISSING PARAMETER: language");
            valid = false;
        }

        return valid;
    }

    @Override
    protected String[] buildUrls(final PairedFlagIntent request) {
        final StringBuilder builder = new StringBuilder();
        
        // base url
        builder.append(industryListUrl);
        
        // language
        builder.append("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        
        return new String[] { builder.toString() };
    }

    @Override
    protected Response parseResponse(final PairedFlagIntent request, final String... rawData) {
        final Response response = new Response();
        if (rawData[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", rawData[0]);
        } else if (rawData[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", rawData[0]);
        } else {
            response.putExtra("status", 0);
            
            // Only the part before the first "#" is parsed, e.g. "1;Banks|2;Property#x" keeps
            // "1;Banks|2;Property".
            if (rawData[0].contains("#")) {
                rawData[0] = TokenizerFactory.createFor(rawData[0], "#").nextToken();
            }

            final ArrayList<Intent> entryList = new ArrayList<Intent>();
            final TokenReader quoteTokens = TokenizerFactory.createFor(rawData[0], "|");
            // Each "|" record is "code;name"; the example above gives entries 1/Banks and
            // 2/Property in reply order.
            while(quoteTokens.hasMoreTokens()) {
                final TokenReader rawToken = TokenizerFactory.createFor(quoteTokens.nextToken(), ";");
                final Intent entry = new IndustryEntry();
                entry.putExtra("code", rawToken.nextInt());
                entry.putExtra("name", rawToken.nextToken());
                entryList.add(entry);
            }
            
            response.putParcelableArrayListExtra("body", entryList);
        }
        return response;
    }
}
