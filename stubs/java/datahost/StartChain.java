package datahost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Calendar;

/**
 * The data host's start-chain answers: version check (getversion.ashx), server time, the
 * WebServer's config.htm and mobileVersion.htm (JSON), the popup and image notices (JSON).
 */
class StartChain {

    // APP fields
    private static final int VERSION = 0, AD_CONTROL = 1, HK_LAST_DATE = 2, CN_LAST_DATE = 3, BANNER = 4,
            FORCE_VERSION = 5, WARN_VERSION = 6, STORE_URL = 7, COUNT_DOWN = 8;

    static void register(DataHost host) {
        MarketData data = host.data;
        // version|ad control|HK last trading date|CN last trading date|T when HK trades now|banner interval,
        // then one-time control|ad patterns|issuer|two issuer quote settings|trading sessions|SH-HK flag
        // (all unset) and the notice box's latest message: the last NOTICE record's id (0: none)
        host.on("/apps/getversion.ashx", req -> {
            String[] app = data.all("APP").get(0);
            java.util.List<String[]> notices = data.all("NOTICE");
            return app[VERSION] + "|" + app[AD_CONTROL] + "|" + app[HK_LAST_DATE] + "|" + app[CN_LAST_DATE]
                    + "|" + (hkTradingNow() ? "T" : "F") + "|" + app[BANNER] + "|0|||0|0||0|"
                    + (notices.isEmpty() ? "0" : notices.get(notices.size() - 1)[3]);
        });
        // seconds since 1970|country
        host.on("/apps/data/iphone/getserverdatetime.ashx",
                req -> (System.currentTimeMillis() / 1000) + ("1".equals(req.get("getcountry")) ? "|HK" : ""));
        host.on("/webserver/config.htm", req -> {
            String[] app = data.all("APP").get(0);
            StringBuilder status = new StringBuilder("{");
            for (String[] ipo : data.all("IPO")) {
                if (!ipo[MarketData.I_STATUS].equals("L")) {
                    // [traditional, simplified, English], as IpoStatusCache reads them
                    boolean open = ipo[MarketData.I_STATUS].equals("C");
                    status.append(status.length() > 1 ? "," : "").append(DataHost.json(ipo[MarketData.I_CODE])).append(":[")
                            .append(open ? "\"認購中\",\"认购中\",\"Open\"" : "\"即將招股\",\"即将招股\",\"Upcoming\"")
                            .append("]");
                }
            }
            status.append("}");
            return "{\"count_down_second\":" + app[COUNT_DOWN] + ",\"ipoStatus\":" + DataHost.json(status.toString()) + "}";
        });
        host.on("/webserver/mobileversion.htm", req -> {
            String[] app = data.all("APP").get(0);
            return "{\"android_app_version\":" + DataHost.json(app[FORCE_VERSION])
                    + ",\"minor_android_app_version\":" + DataHost.json(app[WARN_VERSION])
                    + ",\"playstore_url\":" + DataHost.json(app[STORE_URL]) + "}";
        });
        // image notices: {"successful","errors","output":[{order,filename,redirectUri,imageNoticeId,dataUri}]}
        // from the IMAGE records (order|file|link|id); dataUri: the file in stubs/data as base64
        host.on("/cis/rs/app/v1/brokerfnt/imagenotice", req -> {
            StringBuilder out = new StringBuilder();
            for (String[] image : data.all("IMAGE")) {
                Path file = Paths.get("stubs/data", image[1]);
                String dataUri = Files.exists(file) ? Base64.getEncoder().encodeToString(Files.readAllBytes(file)) : "";
                out.append(out.length() > 0 ? "," : "").append("{\"order\":").append(DataHost.json(image[0]))
                        .append(",\"filename\":").append(DataHost.json(image[1])).append(",\"redirectUri\":")
                        .append(DataHost.json(image[2])).append(",\"imageNoticeId\":").append(DataHost.json(image[3]))
                        .append(",\"dataUri\":").append(DataHost.json(dataUri)).append("}");
            }
            return "{\"successful\":\"true\",\"errors\":\"\",\"output\":[" + out + "]}";
        });
        host.on("/datafeed/getpopupnotices.ashx", req -> {
            String lang = req.get("ln", "en");
            StringBuilder list = new StringBuilder();
            int count = 0;
            for (String[] notice : data.all("NOTICE")) {
                if (notice[0].equalsIgnoreCase(lang)) {
                    list.append(count++ > 0 ? "," : "").append("{\"Subject\":").append(DataHost.json(notice[1]))
                            .append(",\"Content\":").append(DataHost.json(notice[2])).append("}");
                }
            }
            return "{\"Count\":" + count + ",\"NoticesList\":[" + list + "]}";
        });
    }

    /** Monday to Friday, 09:30 to 16:00 Hong Kong time. */
    static boolean hkTradingNow() {
        Calendar c = Calendar.getInstance(DataHost.HK);
        int day = c.get(Calendar.DAY_OF_WEEK);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY && minute >= 9 * 60 + 30 && minute < 16 * 60;
    }
}
