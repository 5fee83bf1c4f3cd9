// Stand-in for the mPaaS push SDK's MPPush (Alibaba's push service, not served by any registry
// reached here). It keeps the calls' effects on this device only: no push server is contacted,
// so a token is never delivered and a bind or report is only recorded.
package com.mpaas.mps.adapter.api;

import android.content.Context;

import alipay.yunpushcore.rpc.ResultPbPB;

public final class MPPush {

    private static boolean initialized;
    private static boolean badgeAutoClear;
    private static String badgeActivityClassName;

    private MPPush() {
    }

    public static void setup(Context context) {
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static void setBadgeAutoClearEnabled(Context context, boolean enabled) {
        badgeAutoClear = enabled;
    }

    public static void setBadgeActivityClassName(Context context, String className) {
        badgeActivityClassName = className;
    }

    /** Binds a user id to the push token: succeeds once init ran and both are given. */
    public static ResultPbPB bind(Context context, String userId, String token) {
        return result(initialized && notEmpty(userId) && notEmpty(token), "bind " + userId);
    }

    /** Reports a vendor channel's token next to the push token. */
    public static ResultPbPB report(Context context, String token, int channel, String thirdToken) {
        return result(initialized && notEmpty(token) && notEmpty(thirdToken), "report " + channel);
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    private static ResultPbPB result(boolean success, String what) {
        ResultPbPB result = new ResultPbPB();
        result.success = success;
        result.code = success ? "100" : "3001";
        result.message = what;
        return result;
    }
}
