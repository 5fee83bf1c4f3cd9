/*
 * Asks a data feed about a list of stock codes and turns the JSON array it returns into IpoItem
 * entries that hold a code and a name. validateRequest requires code_list, buildUrls puts the
 * codes in one URL, and parseResponse reads the single reply. An empty reply or a JSON error gives
 * status 6 with the raw body, and success gives status 0 with the list.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import app.config.DateFormats;
import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.IpoItem;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EipoInfoTask extends HttpRequestTask {
    public EipoInfoTask(Context context, PairedFlagIntent reqIntentFlag, TaskCallback callback, TaskCallback cancelCallback) {
        super(context, reqIntentFlag, callback, cancelCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // Only code_list is required; a missing language falls back to index 0 in buildUrls.
        if (!request.hasExtra("code_list")) {
            NetUtil.logInfo(tag, "MISSING PARAMETER: code_list");
            return false;
        }
        return true;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> codes = request.getIntegerArrayListExtra("code_list");
        StringBuilder stockIdList = new StringBuilder();
        for (int i = 0; i < codes.size(); i++) {
            stockIdList.append(codes.get(i));

            // Stopping before the comma on the last code leaves no trailing separator, so [1, 2,
            // 3] becomes "1,2,3".
            if (i == codes.size() - 1) {
                break;
            }
            stockIdList.append(",");
        }

        sb.append("http://web-feed.example:20080/datafeed/geteipoinfo.ashx");
        //set language
        sb.append("?lang=" + DateFormats.languageCodes[request.getIntExtra("language", 0)]);
        sb.append("&s=" + stockIdList.toString());
        sb.append("&t=" + "appHistory");

        return new String[] {sb.toString()};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... params) {
        Response response = new Response();
        String responseBody = params[0];

        if (responseBody.isEmpty()) {
            response.putExtra("status", 6);
            response.putExtra("body", responseBody);
            return response;
        }

        // Status 0 is set before parsing; a JSON error replaces it with 6 and drops any items
        // already parsed.
        response.putExtra("status", 0);
        ArrayList<Intent> list = new ArrayList<>();
        try {
            JSONArray dataArray = new JSONArray(responseBody);

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject itemObject = dataArray.getJSONObject(i);
                IpoItem item = new IpoItem();
                // Both keys must be present, since getString throws JSONException when one is
                // missing and that fails the whole reply.
                item.putExtra("code", itemObject.getString("Symbol"));
                item.putExtra("name", itemObject.getString("_StockName"));

                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response.putExtra("status", 6);
            response.putExtra("body", responseBody);
            return response;
        }

        response.putParcelableArrayListExtra("body", list);
        return response;
    }
}
