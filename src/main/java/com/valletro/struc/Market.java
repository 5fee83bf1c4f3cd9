package com.valletro.struc;

/** The markets a security trades in. */
public enum Market {
    UNDEFINED, HK, SH, SZ, CN, US, FX, SG, TW
}
