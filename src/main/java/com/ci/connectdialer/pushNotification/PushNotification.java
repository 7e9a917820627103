package com.ci.connectdialer.pushNotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ci.connectdialer.ui.NotificationActivity;

/**
 * Keeps the push extras a launch came with until they can be shown, then opens
 * NotificationActivity with them once.
 */
public class PushNotification {

    private static Bundle pendingExtras;

    public static void setPendingExtras(Bundle extras) {
        pendingExtras = extras;
    }

    public static void showPendingNotification(Context context) {
        // Taken and cleared before anything else, so the same extras open NotificationActivity at
        // most once.
        Bundle extras = pendingExtras;
        pendingExtras = null;
        // Only a launch from a push notification carries its id; other launches show nothing.
        if (extras == null || !extras.containsKey("push_notification_id")) {
            return;
        }
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtras(extras);
        // NEW_TASK is needed because context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
