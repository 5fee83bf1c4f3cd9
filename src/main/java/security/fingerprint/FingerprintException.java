/*
 * Checked exception that copies its message from a CharSequence at construction and returns it
 * from getMessage.
 */
package security.fingerprint;

public class FingerprintException extends Exception {

    private final String message;

    public FingerprintException(CharSequence message) {
        // toString is called at once, so a null message throws NullPointerException here.
        this.message = message.toString();
    }

    @Override
    public String getMessage() {
        return message;
    }

}
