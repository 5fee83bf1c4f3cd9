/*
 * Logs a member out. It requires member_id, sends it as the MemberID query parameter, and maps the
 * XML reply to a status. The reply's first Error_Code element selects the status. If there is no
 * Error_Code, the logout is treated as successful with status 0.
 */
package app.download;

import android.content.Context;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.config.NetUtil;
import app.config.TaskCallback;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;

public class LogoutDownloadTask extends HttpRequestTask {
    private static final String logoutUrl = "http://" + AppUrls.sessionHost + "/product/qwmobile/login/logout.ashx";

    public LogoutDownloadTask(Context app, PairedFlagIntent request, TaskCallback request_handler,
                              TaskCallback response_handler) {
        super(app, request, request_handler, response_handler);
    }

    @Override
    protected boolean validateRequest(PairedFlagIntent request) {
        boolean isValid = true;

        if (!request.hasExtra("member_id")) {
            NetUtil.logInfo("LogoutDownloadTask", "MISSING PARAMETER: member_id");
            isValid = false;
        }

        return isValid;
    }

    @Override
    protected String[] buildUrls(PairedFlagIntent request) {
        String build_param = logoutUrl;

        // The member id is appended as is, without URL encoding.
        build_param += "?MemberID=" + request.getStringExtra("member_id");

        return new String[]{build_param};
    }

    @Override
    protected Response parseResponse(PairedFlagIntent request, String... download_data) {
        Response response = new Response();
        try {
            DocumentBuilderFactory builder_f = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builder_f.newDocumentBuilder();
            // The downloaded string is re-encoded to UTF-8 bytes before DOM parsing.
            Document doc = builder.parse(new ByteArrayInputStream(download_data[0].getBytes("UTF-8")));
            Element root = doc.getDocumentElement();
            // getElementsByTagName searches all descendants of the root. Codes map as 1→8, 2→11,
            // 3→6, 4→3. Any other code leaves no status.
            if (root.getElementsByTagName("Error_Code").item(0) != null) {
                switch (Integer.parseInt(root.getElementsByTagName("Error_Code").item(0).getTextContent())) {
                    case 1:
                        response.putExtra("status", 8);
                        break;
                    case 2:
                        response.putExtra("status", 11);
                        break;
                    case 3:
                        response.putExtra("status", 6);
                        break;
                    case 4:
                        response.putExtra("status", 3);
                        break;
                }
            } else {
                response.putExtra("status", 0);
            }

        } catch (Exception e) {
            // The exception is only printed, so the Response is returned with whatever status was
            // set before the failure, possibly none.
            e.printStackTrace();
        }
        return response;
    }
}
