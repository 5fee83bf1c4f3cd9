/*
 * Builds the URLs for the config, popup notices and mobile version requests and sends each through
 * the shared HttpClient, picking debug or release hosts by Flags.DEBUG.
 */
package app.net;

import java.util.HashMap;

import app.flags.Flags;

public class ServerRequests {

    public static final String serverBaseUrl = Flags.DEBUG
        ? "https://203.0.113.10:18001/WebServer/"
        : "https://mobile.broker.example:18001/WebServer/";

    public static void fetchConfig(HttpClient.ResultCallback callback) {
        String url = serverBaseUrl+ "config.htm";
        HttpClient.getInstance().get(url, null, callback);
    }

    public static void fetchPopupNotices(String lang, HttpClient.ResultCallback callback) {
        // Sent as the query parameters dt=1 and ln; their order follows HashMap iteration.
        HashMap<String, String> params = new HashMap<>();
        params.put("dt", "1");
        params.put("ln", lang);
        // Popup notices use a separate host over plain http, unlike the other two requests.
        String host = Flags.DEBUG
            ? "http://203.0.113.10:8201/DataFeed/"
            : "http://www.broker.example/DataFeed/";
        String url = host+ "GetPopUpNotices.ashx";
        HttpClient.getInstance().get(url, params, callback);
    }

    public static void fetchMobileVersion(String lang, HttpClient.ResultCallback callback) {
        String url = serverBaseUrl+ "mobileVersion.htm";
        HttpClient.getInstance().get(url, null, callback);
    }
}
