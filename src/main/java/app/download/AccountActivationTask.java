/*
 * Requests account activation over HTTP. validateRequest checks that the request carries user_id,
 * password, email and language. buildUrls turns those extras into one GET URL on the chartHost
 * endpoint and assumes they are present. parseResponse maps the server's single-token reply onto a
 * status number in a Response.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

import com.valletro.mwinner.AppUrls;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;

public class AccountActivationTask extends HttpRequestTask {

    private static final String activationUrl =
            "http://" + AppUrls.chartHost + "/product/qwmobile/login/requestactivation.ashx";
    /**
     * Indexed by the language extra, so that extra must be 0, 1 or 2; any other value throws
     * ArrayIndexOutOfBoundsException in buildUrls.
     */
    public static final String[] languageCodes = {"eng", "chn", "chi"};

    public AccountActivationTask(Context context, PairedFlagIntent request, TaskCallback onSuccess, TaskCallback onFailure) {
        super(context, request, onSuccess, onFailure);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // Every check runs even after one fails, so a single call logs each missing extra, not
        // just the first.
        boolean result = true;

        if (!request.hasExtra("user_id")) {
            result = false;
            NetUtil.logInfo("AccountActivationDownloadTask", "MISSING PARAMETER: user_id");
        }
        if (!request.hasExtra("password")) {
            result = false;
            NetUtil.logInfo("AccountActivationDownloadTask", "MISSING PARAMETER: password");
        }
        if (!request.hasExtra("email")) {
            result = false;
            NetUtil.logInfo("AccountActivationDownloadTask", "MISSING PARAMETER: email");
        }
        if (!request.hasExtra("language")) {
            result = false;
            NetUtil.logInfo("AccountActivationDownloadTask", "MISSING PARAMETER: language");
        }

        return result;
    }//end mehtod

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String url = activationUrl;
        // User id, password and email are encoded with Uri.encode so characters such as & or =
        // cannot split the query; the language code comes from the fixed table and is appended as
        // it is.
        url += "?username=" + Uri.encode(request.getStringExtra("user_id"));
        url += "&password=" + Uri.encode(request.getStringExtra("password"));
        url += "&email=" + Uri.encode(request.getStringExtra("email"));
        url += "&lang=" + languageCodes[request.getIntExtra("language", 0)];

        return new String[] {
            url
        };
    }//end mehtod

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... result) {
        // The body is always the raw reply and only the status differs: "-2" gives 4, "-1" or "0"
        // gives 3, and any other text, for example "123", gives 0.
        Response receipt = new Response();
        if (result[0].equals("-2")) {
            receipt.putExtra("status", 4);
            receipt.putExtra("body", result[0]);
        } else if (result[0].equals("-1") || result[0].equals("0")) {
            receipt.putExtra("status", 3);
            receipt.putExtra("body", result[0]);
        } else {
            receipt.putExtra("status", 0);
            receipt.putExtra("body", result[0]);
        }
        return receipt;
    }//end mehtod

}//end class
