/*
 * Holds a FingerprintStatus and message; isAuthenticated is true only for AUTHENTICATED, which
 * subclasses use to gate their payloads.
 */
package security.fingerprint;

public class FingerprintResult {

    private final FingerprintStatus result;
    private final String message;

    public FingerprintResult(FingerprintStatus res, String message) {
        result = res;
        this.message = message;
    }

    public FingerprintStatus getResult() {
        return result;
    }

    public boolean isAuthenticated() {
        return result == FingerprintStatus.AUTHENTICATED;
    }

    @Override
    public String toString() {
       // result.name() is called directly, so a null status throws NullPointerException here.
       return "FingerprintResult {result=" + result.name() + ", message=" + message + "}";
    }
}
