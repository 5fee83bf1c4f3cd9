/*
 * Fetches one cloud backup entry for a device and a backup type, and turns the server's JSON reply
 * into a Response. The three overrides split the work: validateRequest requires device_id and
 * type_id, buildUrls makes a single GET URL carrying those values plus a checksum and the member
 * id, and parseResponse reads only responses[0]. The caller's type_id is used twice, first as the
 * query parameter and then as the key of the JSON object to unpack, so the two uses must agree.
 * Results go back as status, header and body extras on the Response.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.AACloudItem;
import app.model.PairedFlagIntent;
import app.model.Response;

public class AaCloudRestoreDownloadTask extends
        HttpRequestTask
{

    /**
     * Built once from AppUrls.mainHost when the class is initialised. buildUrls appends the query
     * string to it for each request.
     */
    private static final String backupUrl = "http://" + AppUrls.mainHost
            + "/apps/data/iphone/AACloud/GetAACloudBackupbytype.ashx";

    public AaCloudRestoreDownloadTask(Context context, PairedFlagIntent request, TaskCallback listener,
            TaskCallback errorListener)
    {
        super(context, request, listener, errorListener);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request)
    {
        // Only device_id and type_id are checked here. member_id is read in buildUrls but is not
        // required.
        if (!request.hasExtra("device_id"))
        {
            NetUtil.logInfo("AACloudRestoreDownloadTask", "MISSING PARAMETER: device_id");
            return false;
        }

        if (!request.hasExtra("type_id"))
        {
            NetUtil.logInfo("AACloudRestoreDownloadTask", "MISSING PARAMETER: type_id");
            return false;
        }
        return true;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request)
    {
        String url = backupUrl;
        url += ("?deviceid=" + request.getStringExtra("device_id"));
        // cs is the md5 of the device id with a fixed suffix appended. Concatenation order
        // matters: putting the suffix first would produce a different hash.
        url += ("&cs=" + NetUtil.md5(request.getStringExtra("device_id") + "CHECKSUM_SALT_PLACEHOLDER"));
        url += ("&memberid=" + request.getStringExtra("member_id"));
        url += ("&type=" + request.getStringExtra("type_id"));
        // Exactly one URL is returned, which is why parseResponse reads only responses[0].
        return new String[]
        { url };
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... responses)
    {
        Response response = new Response();
        try
        {
            // Malformed JSON throws here and reaches the outer catch, so the Response gets status
            // 3 and no response_code.
            JSONObject jobj = new JSONObject(responses[0]);
            int code = jobj.optInt("Code");
            // The server code is stored before branching, so callers see it on both the success
            // and the error paths.
            response.putExtra("response_code", code);
            switch (code)
            {
            case 100:
                String type = request.getStringExtra("type_id");
                // The requested type doubles as the key of the nested object. If that object is
                // absent, the result is status 6 with no header and no body.
                jobj = jobj.optJSONObject(type);
                if (jobj == null)
                {
                    response.putExtra("status", 6);
                    break;
                }

                // The server's second-precision timestamps are reformatted to minute precision.
                // The seconds are dropped and the date and time parts are kept.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Intent aacItem = null;
                ArrayList<Intent> headers = new ArrayList<Intent>();
                if ("LS".equals(type) || "ASLS".equals(type))
                {
                    String content = jobj.optString("Content");
                    String lastUpdateStr = "";
                    String lastUpdate = "";
                    try
                    {
                        // optString returns an empty string when LU is absent. That fails to
                        // parse, so lastUpdate keeps its initial empty value. The raw text in
                        // lastUpdateStr is never stored.
                        lastUpdateStr = jobj.optString("LU");
                        lastUpdate = dateFormat2.format(dateFormat.parse(lastUpdateStr));
                    }
                    catch (ParseException e)
                    {
                        // set lastUpdate as empty string if server don't have
                        // last_update field for this type
                    }

                    aacItem = new AACloudItem();
                    aacItem.putExtra("remote_last_update_time", lastUpdate);

                    ArrayList<Integer> quoteCodes = new ArrayList<Integer>();
                    // Content is a '|'-separated list of integer codes. For example, "5|700|939"
                    // becomes [5, 700, 939] in code_list.
                    TokenReader tr1 = TokenizerFactory.createFor(content, "|");

                    while (tr1.hasMoreTokens())
                    {
                        quoteCodes.add(tr1.nextInt());
                    }
                    aacItem.putExtra("code_list", quoteCodes);
                    headers.add(aacItem);
                }
                else if ("USQ".equals(type))
                {
                    // For USQ the codes are kept as strings, so code_list holds an
                    // ArrayList<String> here but ArrayList<Integer> for the other types. Consumers
                    // must read it with the matching type.
                    String strCodeList = jobj.optString("Content");
                    String strLastUpdateTime = "";
                    try
                    {
                        strLastUpdateTime = jobj.optString("LU");
                        strLastUpdateTime = dateFormat2.format(dateFormat.parse(strLastUpdateTime));
                    }
                    catch (ParseException e)
                    {
                        // set lastUpdate as empty string if server don't have
                        // last_update field for this type
                    }

                    aacItem = new AACloudItem();
                    aacItem.putExtra("remote_last_update_time", strLastUpdateTime);

                    ArrayList<String> quoteCodes = new ArrayList<String>();
                    TokenReader tr2 = TokenizerFactory.createFor(strCodeList, "|");
                    while (tr2.hasMoreTokens())
                    {
                        quoteCodes.add(tr2.nextToken());
                    }
                    aacItem.putExtra("code_list", quoteCodes);
                    headers.add(aacItem);
                }
                else if ("P".equals(type) || "ASP".equals(type))
                {
                    // Exactly three slots, P1 to P3, are checked. Each pass adds one element, so
                    // the body always has three entries and Pn sits at index n-1.
                    for (int portfolioIndex = 1; portfolioIndex <= 3; portfolioIndex++)
                    {
                        String portfolioName = null;
                        String strCodeList = null;
                        String strLastUpdateTime = "";
                        if (jobj.has("P" + portfolioIndex))
                        {
                            JSONObject innerJobj = jobj.optJSONObject("P" + portfolioIndex);
                            portfolioName = innerJobj.optString("Name");
                            strCodeList = innerJobj.optString("Content");

                            try
                            {
                                strLastUpdateTime = innerJobj.optString("LU");
                                strLastUpdateTime = dateFormat2.format(dateFormat.parse(strLastUpdateTime));
                            }
                            catch (ParseException e)
                            {
                                // set lastUpdate as empty string if server don't
                                // have last_update field for this type
                            }
                        }
                        else
                        {
                            // A null placeholder keeps the later portfolios at their fixed
                            // positions. Consumers of the body must handle null entries.
                            headers.add(null);
                            continue;
                        }

                        aacItem = new AACloudItem();
                        aacItem.putExtra("name", portfolioName);
                        aacItem.putExtra("remote_last_update_time", strLastUpdateTime);
                        ArrayList<Integer> quoteCodes = new ArrayList<Integer>();
                        TokenReader tr3 = TokenizerFactory.createFor(strCodeList, "|");
                        while (tr3.hasMoreTokens())
                        {
                            quoteCodes.add(tr3.nextInt());
                        }
                        aacItem.putExtra("code_list", quoteCodes);
                        headers.add(aacItem);
                    }
                }
                // Status 0 is also reached when type matches none of the branches above. In that
                // case the body is an empty list.
                response.putExtra("status", 0);
                response.putExtra("header", type);
                response.putExtra("body", headers);
                break;
            // Any code other than 100 gives status 5. The server's Error text is put in the body,
            // or an empty string if there is none.
            default:
                response.putExtra("status", 5);
                response.putExtra("body", jobj.optString("Error"));
                break;
            }
        }
        catch (Exception e)
        {
            // This catches JSON errors and anything thrown while tokenizing, and reports them all
            // as status 3.
            NetUtil.logException("AACloudRestoreDownloadTask", e);
            response.putExtra("status", 3);
        }
        return response;
    }
}
