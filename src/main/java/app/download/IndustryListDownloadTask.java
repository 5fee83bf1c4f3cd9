/*
 * Downloads the industry list for a language and parses it into IndustryEntry objects, each
 * holding a numeric code and a name. validateRequest requires only the language index. buildUrls
 * puts the mapped language code into a single URL. parseResponse reads pages[0], maps the bare
 * replies "2" and "1" to status 3 and 6, and turns anything else into a parsed list under status
 * 0.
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
public class IndustryListDownloadTask extends HttpRequestTask {

    private static final String industryListUrl = "http://" + AppUrls.mainHost + "/apps/data/iphone/getindustrylist.ashx";

    public IndustryListDownloadTask(Context context, PairedFlagIntent sourceIntent, TaskCallback backgroundCallback, TaskCallback foregroundCallback) {
        super(context, sourceIntent, backgroundCallback, foregroundCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent intent) {
        boolean valid = true;
        if (!intent.hasExtra("language")) {
            valid = false;
            NetUtil.logInfo("IndustryTopTenTypeListDownloadTask", "MISSING PARAMETER: language");
        }
        return valid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent intent) {
        String url = industryListUrl
            + "?language=" + DateFormats.languageCodes[intent.getIntExtra("language", 0)];
        return new String[] { url };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent intent, String... pages) {
        Response response = new Response();
        if (pages[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", pages[0]);
        } else
        if (pages[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", pages[0]);
        } else {
            response.putExtra("status", 0);
            // Everything from the first '#' onward is discarded before the records are split.
            if (pages[0].contains("#")) pages[0] = TokenizerFactory.createFor(pages[0], "#").nextToken();
            ArrayList<Intent> result = new ArrayList<Intent>();
            // Records are '|'-separated pairs of "code;name", with the code read as an integer.
            // For example, "1;Banks|2;Energy" yields two entries with codes 1 and 2.
            TokenReader stk1 = TokenizerFactory.createFor(pages[0], "|");
            while (stk1.hasMoreTokens()) {
                TokenReader stk2 = TokenizerFactory.createFor(stk1.nextToken(), ";");
                IndustryEntry type = new IndustryEntry();
                type.putExtra("code", stk2.nextInt());
                type.putExtra("name", stk2.nextToken());
                result.add(type);
            }
            response.putParcelableArrayListExtra("body", result);
        }
        return response;
    }
}
