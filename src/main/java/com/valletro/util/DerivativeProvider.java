/*
 * Holds one process-wide DerivativeUtilities that setProvider stores. getProvider throws a
 * NullPointerException through ExceptionThrower until a provider has been set.
 */
package com.valletro.util;

public class DerivativeProvider {

	private static DerivativeUtilities provider;

	public static void setProvider(DerivativeUtilities utilities) {
		provider = utilities;
	}

	public static DerivativeUtilities getProvider() {
		if (provider != null) {
			return provider;
		}
		ExceptionThrower.throwNullPointer("DerivativeUtilities provider has not been set properly.");
		return null;
	}
}
