package api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import q2.BaseResponse;

/**
 * The trading login (function 547): the client and session, the account type, the trade types
 * allowed per market, the login time, the password flags and the two-factor type (the
 * one-time password type that the login screens read as getRestrictionMessage or getTwoFactorType).
 */
public class LoginResponse extends BaseResponse {
    public String getClientId() { return get(0); }
    public String getAccountNo() { return get(0); }
    public String getSessionId() { return get(1); }
    public String getTypeCode() { return get(2); }
    public String getSubTypeCode() { return get(3); }
    public String getAa4() { return get(4); }
    public String getAa5() { return get(5); }
    public String getAa7() { return get(7); }
    public String getTradingPasswordStatus() { return get(7); }
    public String getChangePasswordFlag() { return get(8); }
    public String getAa9() { return get(9); }
    public String getAa10() { return get(10); }
    public String getAa11() { return get(11); }
    public String getChangePasswordAlertFlag() { return get(12); }
    public String getRestrictionMessage() { return get(14); }
    public String getTwoFactorType() { return get(14); }

    /** The login time, reformatted by the request to yyyy-MM-dd HH:mm:ss. */
    public Date getLoginTime() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(get(6));
        } catch (ParseException e) {
            return null;
        }
    }
}
