package com.valletro.util;

public class DerivativeProvider {

	public static DerivativeUtilities getProvider() {
		ExceptionThrower.throwNullPointer("DerivativeUtilities provider has not been set properly.");
		return null;
	}
}
