// Part of the stand-in for the old Facebook Android SDK (see Facebook): an error the service
// answered with.
package com.facebook.android;

public class FacebookError extends Exception {
    public FacebookError(String message) {
        super(message);
    }
}
