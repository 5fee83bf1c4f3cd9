// Stand-in for the GCM client library's GCMRegistrar (Google Cloud Messaging, retired and not
// served by any registry reached here). There is no GCM server, so a registration asked for
// never completes and the registration id stays empty.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /** Asks for a registration for the given senders. */
    public static void register(Context context, String... senderIds) {
    }

    public static String getRegistrationId(Context context) {
        return "";
    }
}
