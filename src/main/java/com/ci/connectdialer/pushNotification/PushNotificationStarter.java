package com.ci.connectdialer.pushNotification;

import android.content.Context;

/**
 * Called once the main screen has started, so a pending push notification opens over it.
 */
public class PushNotificationStarter {

    public static void start(Context context) {
        // Consumes the pending extras, so a second call shows nothing.
        PushNotification.showPendingNotification(context);
    }
}
