package com.mtramin.rxfingerprint;

/** Stand-in for RxFingerprint's logger (see RxFingerprint). */
public interface RxFingerprintLogger {
    void warn(String message);

    void error(String message, Throwable throwable);
}
