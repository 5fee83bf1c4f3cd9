package com.mtramin.rxfingerprint;

import android.content.Context;

import io.reactivex.Observable;

import security.fingerprint.FingerprintDecryptionResult;
import security.fingerprint.FingerprintEncryptionResult;

/**
 * Stand-in for RxFingerprint, the fingerprint-sensor library: this machine has no fingerprint
 * sensor, so every encryption or decryption ends with the error a device without one gives.
 * Only the members the app calls.
 */
public class RxFingerprint {
    private static RxFingerprintLogger logger;

    /** Whether the device has a fingerprint sensor with a fingerprint enrolled: not here. */
    public static boolean isAvailable(Context context) {
        return false;
    }

    public static Observable<FingerprintDecryptionResult> decrypt(EncryptionMethod method, Context context, String keyName, String encrypted) {
        return unavailable();
    }

    public static Observable<FingerprintEncryptionResult> encrypt(EncryptionMethod method, Context context, String keyName, String toEncrypt) {
        return unavailable();
    }

    /** Whether an error says the key was invalidated (new fingerprints enrolled): never here. */
    public static boolean keyInvalidated(Throwable throwable) {
        return false;
    }

    public static void registerLogger(RxFingerprintLogger logger) {
        RxFingerprint.logger = logger;
    }

    private static <T> Observable<T> unavailable() {
        if (logger != null) logger.warn("no fingerprint sensor");
        return Observable.error(new IllegalStateException("Fingerprint authentication is not available on this device"));
    }
}
