/*
 * Exposes the client's personal details as named getters over a response's positional fields 0 to
 * 7: two names, address, email, then four phone numbers.
 */
package app.api;

import q2.BaseResponse;

/** The client's personal information (function 540). */
public class PersonalInfoResponse extends BaseResponse {
    public String getEnglishName() { return get(0); }
    public String getChineseName() { return get(1); }
    public String getAddress() { return get(2); }
    public String getEmail() { return get(3); }
    public String getTelNumber() { return get(4); }
    public String getMobileNumber() { return get(5); }
    public String getOfficeNumber() { return get(6); }
    public String getFaxNumber() { return get(7); }
}
