/*
 * Fetches a device's alert settings. buildUrls puts device_id into a single query URL.
 * parseResponse maps the text reply to a status and an AlertSettings body read from seven
 * ;-separated columns, which may be preceded by a quality value and a #.
 */
package app.download;

import android.content.Context;

import com.valletro.mwinner.AppUrls;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.AlertSettings;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

public class GetAlertSettingDownloadTask extends HttpRequestTask {
    private static final String url = "http://" + AppUrls.mainHost + "/apps/data/iphone/getdevicealert.ashx";

    public GetAlertSettingDownloadTask(Context context,
                                       PairedFlagIntent request,
                                       TaskCallback callback,
                                       TaskCallback errorCallback) {
        super(context, request, callback, errorCallback);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        // device_id is the only required extra.
        boolean ok = true;
        if (!request.hasExtra("device_id")) {
            NetUtil.logInfo("GetAlertSettingDownloadTask", "MISSING PARAMETER: device_id");
            ok = false;
        }
        return ok;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("?deviceid=" + request.getStringExtra("device_id"));
        return new String[] {sb.toString()};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... r) {
        Response response = new Response();
        // A reply of exactly 2 gives status 3 and exactly 1 gives status 6, each with the raw
        // reply as body. Anything else is parsed as settings with status 0.
        if (r[0].equals("2")) {
            response.putExtra("status", 3);
            response.putExtra("body", r[0]);
        } else if (r[0].equals("1")) {
            response.putExtra("status", 6);
            response.putExtra("body", r[0]);
        } else {
            response.putExtra("status", 0);
            ResponseHeader header = new ResponseHeader();
            // With a #, the first token becomes the header's quality and the second replaces r[0]
            // as the settings text; any further # parts are ignored. The header is attached even
            // when it stays empty.
            if (r[0].contains("#")) {
                TokenReader trResponseHeader = TokenizerFactory.createFor(r[0], "#");
                header.putExtra("quality", trResponseHeader.nextToken());
                r[0] = trResponseHeader.nextToken();
            }
            response.putExtra("header", header);

            // Columns are positional: device_id, then dividend_alert, ipo_start_alert,
            // ipo_announce_alert, ipo_listing_alert, hkex_event and breaking_news_alert, each kept
            // as text.
            TokenReader trItem = TokenizerFactory.createFor(r[0], ";");
            AlertSettings asItem = new AlertSettings();
            asItem.putExtra("device_id", trItem.nextToken());
            asItem.putExtra("dividend_alert", trItem.nextToken());
            asItem.putExtra("ipo_start_alert", trItem.nextToken());
            asItem.putExtra("ipo_announce_alert", trItem.nextToken());
            asItem.putExtra("ipo_listing_alert", trItem.nextToken());
            asItem.putExtra("hkex_event", trItem.nextToken());
            asItem.putExtra("breaking_news_alert", trItem.nextToken());
            response.putExtra("body", asItem);
        }
        return response;
    }

} // GetAlertSettingDownloadTask
