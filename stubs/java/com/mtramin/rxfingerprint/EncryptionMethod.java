package com.mtramin.rxfingerprint;

/** Stand-in for RxFingerprint's choice of cipher (see RxFingerprint). */
public enum EncryptionMethod {
    AES, RSA
}
