/*
 * Cancels every notification the app has posted through NotificationManager, doing nothing if the
 * service is unavailable.
 */
package com.ci.connectdialer.pushNotification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Clears the app's notifications from the tray.
 */
public class NotificationTray {

    public static void cancelNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
