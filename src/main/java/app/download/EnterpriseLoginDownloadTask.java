/*
 * Logs a user in and turns the XML reply into account data. validateRequest requires user_id and
 * password. buildUrls builds one logon URL, using the test or production host depending on
 * Flags.DEBUG, with encoded credentials and fixed device and module parameters. parseResponse maps
 * a reply carrying Error_Code to a local status; a reply without one becomes an AccountInfo
 * holding session, access levels and intervals. buildUrls sets NetUtil.cookiesChanged and
 * parseResponse clears it, so the flag stays true from building the request until its reply is
 * parsed.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.config.XmlValueMap;
import app.flags.Flags;
import app.model.AccountInfo;
import app.model.PairedFlagIntent;
import app.model.Response;

public class EnterpriseLoginDownloadTask extends HttpRequestTask {

    public EnterpriseLoginDownloadTask(Context context, 
            PairedFlagIntent request, TaskCallback responseTaskCallback, 
            TaskCallback taskCallback) {
        super(context, request, responseTaskCallback, taskCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean isValid = true;
        if (!request.hasExtra("user_id")) {
            NetUtil.logInfo("EnterpriseLoginDownloadTask", "MISSING PARAMETER: " + "user_id");
            isValid = false;
        }
        if (!request.hasExtra("password")) {
            NetUtil.logInfo("EnterpriseLoginDownloadTask", "MISSING PARAMETER: " + "password");
            isValid = false;
        }
        return isValid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        StringBuilder url = new StringBuilder();
        // Flags.DEBUG is read on every call, so the host follows its current value.
        url.append(Flags.DEBUG ? "http://logon-uat.valletro.com/product/QWmobile/login/logon.ashx" : 
                "http://logon.valletro.com/product/QWmobile/login/logon.ashx");
        // Uri.encode percent-escapes the credentials, so a password containing '&' or '=' cannot
        // split or add query parameters.
        url.append("?username=" + Uri.encode(request.getStringExtra("user_id")));
        url.append("&password=" + Uri.encode(request.getStringExtra("password")));
        // Language is not validated; when it is absent, index 0 of languageCodes is used.
        url.append("&language=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        url.append("&device=AndroidPhone&multimarket=1");
        url.append("&companymodule=CMCCS");
        // Set while the URL is built; parseResponse resets it as its first step.
        NetUtil.cookiesChanged = true;
        return new String[] { url.toString() };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... response) {
        Response resp = new Response();
        // Cleared before any parsing, so the flag is reset even when the reply fails to parse.
        NetUtil.cookiesChanged = false;
        try {
            XmlValueMap t = new XmlValueMap(response[0]);
            // The presence of Error_Code alone selects the error branch, whatever other fields the
            // reply holds.
            if (t.get("Error_Code") != null) {
                int code = Integer.parseInt(t.get("Error_Code"));
                // Each listed server code maps to one local status. A code not listed leaves
                // status and body unset, and a non-numeric Error_Code throws NumberFormatException
                // into the catch with the same result.
                switch (code) {
                    case 999:
                        resp.putExtra("status", 3);
                        break;
                    case 1:
                        resp.putExtra("status", 101);
                        break;
                    case 2:
                        resp.putExtra("status", 11);
                        break;
                    case 3:
                        resp.putExtra("status", 103);
                        break;
                    case 4:
                        resp.putExtra("status", 104);
                        break;
                    case 5:
                        resp.putExtra("status", 105);
                        break;
                    case 7:
                        resp.putExtra("status", 107);
                        break;
                    // Code 11 is the only error case that returns an account: the request's
                    // credentials plus the reply's Email, under status 1011.
                    case 11:
                        resp.putExtra("status", 1011);
                        ArrayList<Intent> responseBody = new ArrayList<Intent>();
                        Intent account = new AccountInfo();
                        account.putExtra("user_id", request.getStringExtra("user_id"));
                        account.putExtra("password", request.getStringExtra("password"));
                        account.putExtra("email", t.get("Email"));
                        responseBody.add(account);
                        resp.putExtra("body", responseBody);
                        break;
                }
            } else {
                ArrayList<Intent> responseBody = new ArrayList<Intent>();
                Intent account = new AccountInfo();
                account.putExtra("user_id", request.getStringExtra("user_id"));
                account.putExtra("password", request.getStringExtra("password"));
                String memberId = t.get("MID");
                if (memberId != null && !memberId.trim().equals("")){ // It is possible that there won't be a MID
                    account.putExtra("member_id", memberId);
                }
                account.putExtra("product_group", t.get("PG"));
                account.putExtra("session_id", t.get("SID"));
                // access_level falls back from ALHK to AL to "0"; a reply with AL=2 and no ALHK
                // gives 2, and one with neither gives 0.
                account.putExtra("access_level", Integer.parseInt(t.getOrDefault("ALHK", t.getOrDefault("AL", "0"))));
                account.putExtra("access_level_sh", Integer.parseInt(t.getOrDefault("ALSH", "0")));
                account.putExtra("access_level_sz", Integer.parseInt(t.getOrDefault("ALSZ", "0")));
                account.putExtra("access_level_us", Integer.parseInt(t.getOrDefault("ALUS", "0")));
                // Unlike the access levels, FutureHK, TenDHK, StrmUpdInt and LoginChkInt have no
                // default. If t.get returns null for a missing key, Integer.parseInt throws, and
                // the catch returns a Response with neither status nor body.
                account.putExtra("future", Integer.parseInt(t.get("FutureHK")) > 0);
                account.putExtra("future_level", Integer.parseInt(t.get("FutureHK")));
                account.putExtra("ten_depth", Integer.parseInt(t.get("TenDHK")) != 0);
                account.putExtra("polling_interval", Integer.parseInt(t.get("StrmUpdInt")));
                account.putExtra("login_check_interval", Integer.parseInt(t.get("LoginChkInt")));
                resp.putExtra("status", 0);
                responseBody.add(account);
                resp.putExtra("body", responseBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }
}
