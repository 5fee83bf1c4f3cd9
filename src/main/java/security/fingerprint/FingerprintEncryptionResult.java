/*
 * Outcome of a fingerprint-gated encryption: the status and message from FingerprintResult plus
 * the encrypted text, which is returned only when the status is AUTHENTICATED.
 */
package security.fingerprint;

public class FingerprintEncryptionResult extends FingerprintResult {

    private final String encryptedText;

    public FingerprintEncryptionResult(FingerprintStatus result, String message, String encryptedText) {
        super(result, message);
        this.encryptedText = encryptedText;
    }

    public String getEncryptedText() {
        // FAILED or HELP throws IllegalAccessError instead of returning the stored text.
        if (!isAuthenticated())
            throw new IllegalAccessError("Fingerprint authentication was not successful, cannot access encryption result");
        return encryptedText;
    }

}
