/*
 * Outcome of a fingerprint-gated decryption: the status and message from FingerprintResult plus
 * the decrypted text, which is returned only when the status is AUTHENTICATED.
 */
package security.fingerprint;

public class FingerprintDecryptionResult extends FingerprintResult {

    private final String decryptedText;

    public FingerprintDecryptionResult(FingerprintStatus res, String message, String decryptedText) {
        super(res, message);
        this.decryptedText = decryptedText;
    }

    public String getDecryptedText() {
        // FAILED or HELP throws IllegalAccessError instead of returning the stored text.
        if (!isAuthenticated())
            throw new IllegalAccessError("Fingerprint authentication was not successful, cannot access decryption result");
        return decryptedText;
    }
}
