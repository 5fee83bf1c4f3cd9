// Stand-in for the mPaaS push SDK's message service: holds the tokens the push channel hands
// the app (none arrive here, as there is no push server).
package com.aliyun;

public class PushMsgService {
    public static String adToken;
    public static int pushChannel;
    public static String thirdToken;
}
