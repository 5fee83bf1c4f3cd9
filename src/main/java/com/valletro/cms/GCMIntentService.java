/*
 * Receives GCM push messages and turns price alerts into an in-app broadcast or a status-bar
 * notification. onMessage logs every extra and reads the alert fields. It accepts a message only
 * when it has both a type and a text, and either no device_token or one equal to this device's
 * registration id. It acts only on alert type 2: if MainActivity is in the foreground it
 * broadcasts ALERT_MESSAGE and plays sound or vibration itself, otherwise it posts a notification.
 * Registration and unregistration are passed on as ALERT_REG and ALERT_UN_REG broadcasts, and
 * sound and vibration follow the alert_sound and alert_vibration settings from AppSettingsStore.
 */
package com.valletro.cms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Vibrator;

import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenizerFactory;
import com.valletro.util.Tokenizer;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Iterator;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * The string passed up is the sender id the GCM base service registers under.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(final Context context, Intent intent) {
        // Each extra key and value is written to the log. A message without extras has no alert
        // fields, so the checks below reject it.
        BaseBundle extras = intent.getExtras();

        if (extras != null) {
            Iterator<String> it = extras.keySet().iterator();
            Util.logMessage("GCMBaseIntentService", "Dumping Intent start");

            while (it.hasNext()) {
                String key = it.next();
                Util.logMessage("GCMBaseIntentService", "[" + key + "=" + extras.get(key) + "]");
            }

            Util.logMessage("GCMBaseIntentService", "Dumping Intent end");
        }

        Boolean showNotification = false;
        String devToken = intent.getStringExtra("device_token");
        String registerID = GCMRegistrar.getRegistrationId(context);

        String aaMessage = intent.getStringExtra("CMCCSMessage");
        String aaAlertType = intent.getStringExtra("CMCCSAlertType");
        String aaParam = intent.getStringExtra("AAExt");
        String symbol = intent.getStringExtra("Symbol");
        String name = intent.getStringExtra("Name");
        String price = intent.getStringExtra("Price");
        String cond = intent.getStringExtra("Cond");
        String time = intent.getStringExtra("Time");

        // Only time is given a default; symbol, name, price and cond may stay null and are passed
        // on as null extras.
        time = time == null ? "" : time;

        // A token naming another registration is ignored, and so is any token when this device has
        // no registration id. A message with no token at all passes this check.
        if (aaAlertType != null && aaMessage != null && (devToken == null || (registerID != null && registerID.equals(devToken)))) {
            aaParam = aaParam == null ? "" : aaParam;
            // A missing AAExt becomes an empty string before tokenizing. With fewer than three
            // tokens, alertId stays empty.
            Tokenizer aatokens = TokenizerFactory.createFor(aaParam, ",");
            String alertId = "";

            // the alert id is the third comma-separated field
            if (aatokens.countTokens() >= 3) {
                aatokens.nextToken();
                aatokens.nextToken();
                alertId = aatokens.nextToken();
            }

            // Only type "2" leads to anything the user sees; other accepted types are just logged
            // below.
            if (aaAlertType.equals("2")) {
                showNotification = true;
            }

            if (showNotification) {
                // When MainActivity's static flag says it is in front, the same fields go out in
                // an ALERT_MESSAGE broadcast. Sound and vibration are then played directly,
                // because no notification is posted to supply them.
                if (MainActivity.isForeground) {
                    Intent alertIntent = new Intent();
                    alertIntent.setAction("com.valletro.cms.action.ALERT_MESSAGE");
                    alertIntent.putExtra("message", aaMessage);
                    alertIntent.putExtra("type", aaAlertType);
                    alertIntent.putExtra("flag", alertId);
                    alertIntent.putExtra("symbol", symbol);
                    alertIntent.putExtra("name", name);
                    alertIntent.putExtra("price", price);
                    alertIntent.putExtra("cond", cond);
                    alertIntent.putExtra("time", time);

                    sendBroadcast(alertIntent);
                    playAlertFeedback(context);
                } else {
                    showNotification(context, aaMessage, aaAlertType, alertId, symbol, name, price, cond, time);
                }
            }

            Util.logMessage("From GCM", "AAMessage - " + aaMessage + "AAAlertType - " + aaAlertType + "AAExt" + aaParam);
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationID) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.valletro.cms.action.ALERT_REG");
        alertIntent.putExtra("regID", registrationID);

        sendBroadcast(alertIntent);
    }

    @Override
    protected void onUnregistered(Context context, String registrationID) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.valletro.cms.action.ALERT_UN_REG");

        sendBroadcast(alertIntent);
    }

    private static void showNotification(Context context, String message, String type, String id, String symbol, String name, String price, String cond, String time) {
        // The PendingIntent request code is the millisecond clock cut to int (its low 32 bits).
        // This keeps one alert's PendingIntent from overwriting an earlier one's extras.
        int requestCode = (int) System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
        PendingIntent contentIntent;

        if (type.equals("6")) {
            Uri uri = Uri.parse("market://details?id=com.valletro.cms");
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
            appStoreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(context, requestCode, appStoreIntent, 0);
        } else {
            Intent alertIntent = new Intent(context, MainActivity.class);
            alertIntent.putExtra("type", type);
            alertIntent.putExtra("flag", id);
            alertIntent.putExtra("message", "");
            alertIntent.putExtra("symbol", symbol);
            alertIntent.putExtra("name", name);
            alertIntent.putExtra("price", price);
            alertIntent.putExtra("cond", cond);
            alertIntent.putExtra("time", time);

            // CLEAR_TOP with SINGLE_TOP clears any activities above an existing MainActivity and
            // hands it this intent through onNewIntent, rather than stacking a second copy.
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(context, requestCode, alertIntent, 0);
        }

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

        builder.setShowWhen(true);

        Notification notification = builder.build();

        notification.color = context.getResources().getColor(R.color.notification_icon_bg_color);

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        //use system default
        Intent settings = AppSettingsStore.loadAppSettings(context);
        // Each setting is read on its own, so sound and vibration can be enabled apart; both count
        // as off when the setting is missing.
        if (settings.getBooleanExtra("alert_sound", false)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (settings.getBooleanExtra("alert_vibration", false)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // The tag is the current time as text and the id is fixed, so a new alert replaces an
        // older one only if both are posted in the same millisecond.
        notificationManager.notify("" + System.currentTimeMillis(), R.string.app_name, notification);
    }

    /**
     * Counterpart to the notification defaults, used when the app is in front: plays the default
     * notification ringtone and vibrates when the matching settings are on.
     */
    private void playAlertFeedback(Context context) {
        Intent settings = AppSettingsStore.loadAppSettings(context);
        if (settings.getBooleanExtra("alert_sound", false)) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        }
        if (settings.getBooleanExtra("alert_vibration", false)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // 震動800毫秒
            vibrator.vibrate(800);
        }
    }
}
