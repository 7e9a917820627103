package com.ci.connectdialer.core.utilities;

import android.app.Notification;
import android.app.NotificationManager;

import com.telrerix.DialerState;

/**
 * Posts the service notification with the dialer state. The notification itself is built by the
 * registered NotificationFactory (the main screen).
 */
public class NotificationHelper {

    public interface NotificationFactory {
        Notification buildNotification(String text, long when);

        int getNotificationId();
    }

    /**
     * One factory is shared by every helper; until one is registered, showNotification does
     * nothing.
     */
    private static NotificationFactory factory;
    private NotificationManager manager;
    /**
     * Stays -1 until something is posted, so cancelNotification does nothing before the first
     * post.
     */
    private int notificationId = -1;

    public NotificationHelper(NotificationManager manager) {
        this.manager = manager;
    }

    public static void setNotificationFactory(NotificationFactory notificationFactory) {
        factory = notificationFactory;
    }

    public void showNotification(DialerState state, long when) {
        if (manager == null || factory == null) return;
        // A state without a text of its own (a balance received) leaves the last state shown.
        String text = DialerState.describeState(state.getCode());
        if (text.length() == 0) return;
        Notification notification = factory.buildNotification(text, when);
        if (notification == null) return;
        // Read on each post, so cancelNotification cancels the id used last.
        notificationId = factory.getNotificationId();
        manager.notify(notificationId, notification);
    }

    public void cancelNotification() {
        if (manager != null && notificationId != -1) {
            manager.cancel(notificationId);
        }
    }
}
