// Stand-in for the GCM client library's GCMBaseIntentService (Google Cloud Messaging, retired and
// not served by any registry reached here). There is no GCM server: an intent handed to the
// service (a message, or the answer to a registration) goes to the callback it stands for.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    /** Extra of a registration answer: the id granted. */
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    /** Extra of a registration answer: the id given up. */
    public static final String EXTRA_UNREGISTERED = "unregistered";
    /** Extra of a registration answer: what went wrong. */
    public static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    /** An error. */
    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    /** Registered. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** Unregistered. */
    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    public void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (intent.hasExtra(EXTRA_ERROR)) {
            onError(context, intent.getStringExtra(EXTRA_ERROR));
        } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
            onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
        } else if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
            onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
        } else {
            onMessage(context, intent);
        }
    }
}
