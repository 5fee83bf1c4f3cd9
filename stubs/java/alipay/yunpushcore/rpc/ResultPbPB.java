// Stand-in for the mPaaS push SDK's call result (see MPPush in stubs/java).
package alipay.yunpushcore.rpc;

public class ResultPbPB {
    public boolean success;
    public String code;
    public String message;

    @Override
    public String toString() {
        return "success=" + success + " code=" + code + " message=" + message;
    }
}
