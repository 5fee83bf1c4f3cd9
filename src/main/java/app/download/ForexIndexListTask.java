/*
 * Downloads the forex chart index list for one language and turns it into a list of ForexItem
 * intents. buildUrls sends the language code with a fixed version=2. parseResponse reads only the
 * part of the reply before the first '#', with records split by '|' and the fields of each record
 * split by ';'.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.ForexItem;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;

public class ForexIndexListTask extends HttpRequestTask {

    private static final String forexIndexListUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getforexchartindexlist.ashx";

    public ForexIndexListTask(Context context, PairedFlagIntent request, TaskCallback onSuccess, TaskCallback onFailure) {
        super(context, request, onSuccess, onFailure);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean result = true;
        // Language is the only required extra; buildUrls later uses it as an index into
        // DateFormats.languageCodes.
        if (!request.hasExtra("language")) {
            result = false;
            Util.logTrace(tag, "MISSING PARAMETER: language");
        }

        return result;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = forexIndexListUrl
                + "?language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]
                + "&version=2";

        return new String[] {
            url
        };
    }//end mehtod

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... result) {

        Response res = new Response();
        try {
            // Status starts at 0 and is replaced by 5 in the catch if any tokenizing step throws.
            res.putExtra("status", 0);
            // This overwrites result[0] with its part before the '#', so on a later failure the
            // body holds this trimmed text rather than the full reply.
            result[0] = TokenizerFactory.createFor(result[0], "#").nextToken();//keep the part before the first #
            ArrayList<Intent> indexList = new ArrayList<Intent>();//forex list
            // Each record is symbol;desp;index. For example, "A;a;1|B;b;2#tail" gives two items,
            // the first with symbol A, desp a and index 1.
            TokenReader lines = TokenizerFactory.createFor(result[0], "|");
            while (lines.hasMoreTokens()) {
                TokenReader lineInfo = TokenizerFactory.createFor(lines.nextToken(), ";");
                ForexItem item = new ForexItem();//Create a forex item
                item.putExtra("symbol", lineInfo.nextToken());
                item.putExtra("desp", lineInfo.nextToken());//---description
                item.putExtra("index", lineInfo.nextToken());
                
                indexList.add(item);
            }//end while lines.hasMoreTokens()
            res.putParcelableArrayListExtra("body", indexList);
        } catch (Exception e) {
            //Set status = parsing error
            res.putExtra("status", 5);
            // The body is replaced by the text, so callers must check status before treating body
            // as a list.
            res.putExtra("body", result[0]);
        }//end try catch

        return res;
    }//end method

}//end class
