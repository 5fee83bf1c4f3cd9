package datahost;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The data host's member and device services: login (XML), logon, logout, password change,
 * activation, and the push-alert settings a device keeps. The members of the data file hold no
 * paid access (access level 0, no paid price alert); passwords changed here and alert settings
 * set here last as long as the stand-in runs.
 */
class Accounts {

    // USER fields
    private static final int USER = 0, PASSWORD = 1, MEMBER_ID = 2, EMAIL = 3;

    static void register(DataHost host) {
        MarketData data = host.data;
        // user name -> MD5 of the password
        Map<String, String> passwords = new HashMap<String, String>();
        for (String[] u : data.all("USER")) {
            passwords.put(u[USER], md5(u[PASSWORD]));
        }
        Map<String, String[]> alerts = new HashMap<String, String[]>();
        // member id -> session id of its login
        Map<String, String> sessions = new HashMap<String, String>();

        // <Login><Account><MID/>...</Account></Login>, or <Account><Error_Code>2</Error_Code> for a
        // wrong user name or password (the app sends the password's MD5, hex)
        host.on("/product/qwmobile/login/login.ashx", req -> {
            String[] user = data.find("USER", USER, req.get("username", ""));
            if (user == null || !passwords.get(user[USER]).equalsIgnoreCase(req.get("password", ""))) {
                return "<Login><Account><Error_Code>2</Error_Code></Account></Login>";
            }
            sessions.put(user[MEMBER_ID], session(user));
            return "<Login><Account>" + tag("MID", user[MEMBER_ID]) + tag("PG", "1") + tag("SID", sessions.get(user[MEMBER_ID]))
                    + tag("AL", "0") + tag("Future", "0") + tag("TenD", "0") + tag("StrmUpdInt", "5")
                    + tag("LoginChkInt", "60") + tag("Portfolio", "0") + tag("Email", user[EMAIL])
                    + tag("PriceAlert", "0") + tag("Message", "") + "</Account></Login>";
        });
        // the broker's member logon: <Logon><Account>...</Account></Logon>, as the login's
        host.on("/product/qwmobile/login/logon.ashx", req -> {
            String[] user = data.find("USER", USER, req.get("username", ""));
            if (user == null || !passwords.get(user[USER]).equalsIgnoreCase(req.get("password", ""))) {
                return "<Logon><Account>" + tag("Error_Code", "2") + "</Account></Logon>";
            }
            sessions.put(user[MEMBER_ID], session(user));
            return "<Logon><Account>" + tag("MID", user[MEMBER_ID]) + tag("PG", "1") + tag("SID", sessions.get(user[MEMBER_ID]))
                    + tag("ALHK", "0") + tag("FutureHK", "0") + tag("TenDHK", "0") + tag("StrmUpdInt", "5")
                    + tag("LoginChkInt", "60") + tag("Email", user[EMAIL]) + "</Account></Logon>";
        });
        // the login check: Valid 1 while the member's login stands (until logout), with the session
        // id of the member's latest login (a login elsewhere since gives another)
        host.on("/product/qwmobile/login/getsessionid.ashx", req -> "<Session>"
                + tag("Valid", sessions.containsKey(req.get("memberid", "")) ? "1" : "0")
                + tag("SID", sessions.getOrDefault(req.get("memberid", ""), "")) + "</Session>");
        // <Logout/> for a member, Error_Code 3 for an unknown one
        host.on("/product/qwmobile/login/logout.ashx", req -> {
            if (data.find("USER", MEMBER_ID, req.get("memberid", "")) == null) {
                return "<Logout>" + tag("Error_Code", "3") + "</Logout>";
            }
            sessions.remove(req.get("memberid"));
            return "<Logout></Logout>";
        });
        // Status_Code 1: changed; 0: the old password (MD5) is wrong
        host.on("/product/qwmobile/login/changepassword.ashx", req -> {
            String user = req.get("username", "");
            String old = passwords.get(user);
            if (old == null || !old.equalsIgnoreCase(req.get("password", ""))) {
                return "<Result>" + tag("Status_Code", "0") + "</Result>";
            }
            passwords.put(user, req.get("npassword", "").toLowerCase(Locale.ROOT));
            return "<Result>" + tag("Status_Code", "1") + "</Result>";
        });
        // 1 sent, -1 the user name is taken, -2 no e-mail
        host.on("/product/qwmobile/login/requestactivation.ashx", req -> {
            if (!req.get("email", "").contains("@")) {
                return "-2";
            }
            return data.find("USER", USER, req.get("username", "")) != null ? "-1" : "1";
        });

        // device id;dividend;IPO start;IPO announce;IPO listing;HKEx event;breaking news (1 on, 0 off)
        host.on("/apps/data/iphone/getdevicealert.ashx", req -> {
            String[] a = alerts.get(req.get("deviceid", ""));
            return a == null ? "1" : req.get("deviceid") + ";" + String.join(";", a);
        });
        // the device's new settings; answers 1, or -1 without a device id
        host.on("/apps/data/iphone/setdevicealert.ashx", req -> {
            String device = req.get("deviceid", "");
            if (device.isEmpty() || device.equals("null")) {
                return "-1";
            }
            String[] old = alerts.get(device);
            String[] names = { "dividendalert", "ipoappstartalert", "ipoannouncealert", "ipolistingalert",
                    "hkexevent", "breakingnewsalert" };
            String[] now = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                String v = req.get(names[i]);
                now[i] = v == null || v.equals("null") ? (old == null ? "0" : old[i]) : v;
            }
            alerts.put(device, now);
            return "1";
        });
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + DataHost.xml(value) + "</" + name + ">";
    }

    private static String session(String[] user) {
        return md5(user[MEMBER_ID] + System.currentTimeMillis()).substring(0, 16);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
