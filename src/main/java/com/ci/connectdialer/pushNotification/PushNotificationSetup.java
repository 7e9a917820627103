/*
 * On Android 8 and later, registers one channel at default importance and returns early on older
 * versions. Push notifications must be posted with this same channel id to appear on it.
 */
package com.ci.connectdialer.pushNotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Creates the notification channel push messages are shown on (Android 8 and later).
 */
public class PushNotificationSetup {

    private static final String CHANNEL_ID = "channel_push_notification";
    private static final String CHANNEL_NAME = "Push Notifications";

    public static void init(Context context) {
        // NotificationChannel does not exist before API 26, so the early return keeps the code
        // from touching it there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Creating a channel whose id already exists does not add a second one, so repeated
            // init calls are harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
