/*
 * Turns each incoming GCM message into a system notification, using the message's "title" and
 * "message" values as its title and text. It searches the configured tabs for the first news tab.
 * If it finds one, it attaches an intent to open that tab, carrying the push notification id, so
 * tapping the notification opens it. Without a news tab, the notification has no tap action. On
 * Android O and later, the channel is created before the builder that names it.
 */
package com.velderex.ConferenceApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Shows a received push notification; tapping it opens the news tab on its push notifications.
 */
public class PushListenerService extends GcmListenerService {
    private static final String CHANNEL_ID = "push_notifications";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String pushNotificationID = data.getString("push_notification_id");
        // The id string's hashCode is used both as the notification id and as the PendingIntent
        // request code. A repeated id therefore replaces its earlier notification. Messages
        // without an id all share 0 and replace one another.
        int notificationID = pushNotificationID != null ? pushNotificationID.hashCode() : 0;

        Intent intent = null;
        for (ConfigurationDefinition.TabDefinition tabDefinition : Configuration.getInstance().getTabDefinitions(this)) {
            if (tabDefinition.getContentItem().getContentType() == ConfigurationDefinition.TabDefinition.ContentItem.ContentType.NEWS) {
                intent = tabDefinition.createIntent(this);
                intent.putExtra("pushNotificationID", pushNotificationID);
                break;
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second channel, so this can
            // run on every message.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Meldingen", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("message"))
                .setAutoCancel(true);
        if (intent != null) {
            // FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take
            // this intent's extras, so the newest push notification id is the one delivered.
            builder.setContentIntent(PendingIntent.getActivity(this, notificationID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        notificationManager.notify(notificationID, builder.build());
    }
}
