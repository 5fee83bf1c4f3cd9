/*
 * Has no members; DerivativeProvider stores and hands out an implementation of this type.
 */
package com.valletro.util;

public interface DerivativeUtilities {
}
