/*
 * Fetches a list of ETF types for one language and parses it into IndustryEntry code/name pairs.
 * The exact replies "2" and "1" become statuses 3 and 6, with the raw text as the body. Any other
 * reply may begin with a quality value before '#', which is stored in a ResponseHeader, followed
 * by '|'-separated entries.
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
import app.model.ResponseHeader;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

@Deprecated
public class EtfTypeListDownloadTask extends HttpRequestTask {

    private static final String etfListUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getetftypelistcdf.ashx";
    
    public EtfTypeListDownloadTask(Context context, PairedFlagIntent request, TaskCallback responseTaskCallback, TaskCallback taskCallback) {
        super(context, request, responseTaskCallback, taskCallback);
    }
    
    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean isValid = true;
        if (!request.hasExtra("language")) {
            NetUtil.logInfo("ETFTypeListDownloadTask", "MISSING PARAMETER: " + "language");
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = etfListUrl;
        // Language is the only parameter; its extra indexes DateFormats.languageCodes, with 0 as
        // the default.
        url += ("?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        return new String[] { url };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request,
            String... response) {
        Response resp = new Response();
        // Exact string matches only; "2" with surrounding whitespace falls through to normal
        // parsing.
        if (response[0].equals("2")) {
            resp.putExtra("status", 3);
            resp.putExtra("body", response[0]);
        } else if (response[0].equals("1")) {
            resp.putExtra("status", 6);
            resp.putExtra("body", response[0]);
        } else {
            resp.putExtra("status", 0);
            Intent header = new ResponseHeader();
            ArrayList<Intent> responseBody = new ArrayList<Intent>();
            // Without '#' the header stays empty and the whole reply is the body. With '#', the
            // first token becomes "quality" and the second overwrites response[0] in the passed
            // array.
            if (response[0].contains("#")) {
                TokenReader t = TokenizerFactory.createFor(response[0], "#");
                header.putExtra("quality", t.nextToken());
                response[0] = t.nextToken();
            }
            resp.putExtra("header", header);
            TokenReader body = TokenizerFactory.createFor(response[0], "|");
            while (body.hasMoreTokens()) {
                // Each '|' entry is "code;name", so "12;Name" gives code 12 and name "Name". There
                // is no try/catch here, so a malformed entry throws out of parseResponse.
                TokenReader type = TokenizerFactory.createFor(body.nextToken(), ";");
                Intent ind = new IndustryEntry();
                ind.putExtra("code", type.nextInt());
                ind.putExtra("name", type.nextToken());
                responseBody.add(ind);
            }
            resp.putParcelableArrayListExtra("body", responseBody);
        }
        return resp;
    }
}
