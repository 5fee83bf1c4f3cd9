/*
 * The three outcomes of a fingerprint attempt; FingerprintResult counts only AUTHENTICATED as
 * success.
 */
package security.fingerprint;

public enum FingerprintStatus {
    FAILED, HELP, AUTHENTICATED;
}
