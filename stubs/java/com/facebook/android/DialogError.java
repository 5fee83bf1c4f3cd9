// Part of the stand-in for the old Facebook Android SDK (see Facebook): a failure of the dialog
// itself.
package com.facebook.android;

public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
