/*
 * Lists all stored notifications, marking them read and clearing those in the notification tray
 * whenever the list loads. loadNotifications does the whole refresh: it reads the database, builds
 * a new NotificationAdapter, wires the delete-all button and ends any swipe-refresh spinner.
 * onResume sets up the toolbar and swipe refresh, then calls it, so the list reloads each time the
 * screen returns to the foreground and on each pull to refresh. updateEmptyState swaps the list
 * and button for a no-notifications message when the list is empty.
 */
package com.ci.connectdialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci.connectdialer.core.store.NotificationDatabase;
import com.ci.connectdialer.core.store.NotificationInfo;
import com.ci.connectdialer.pushNotification.NotificationTray;
import com.connect.dialer.speed.R;

import java.util.ArrayList;

public class NotificationAllActivity extends AppCompatActivity {
    private ArrayList<NotificationInfo> notifications;
    private ListView list;
    private TextView noNotificationMsg;
    private Button removeAllButton;
    private Context context;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Relies on onResume having set swipeRefresh first, because the spinner is ended at the end of
     * this method. Each call creates a new adapter and a new delete-all click listener.
     */
    private void loadNotifications() {
        Context context = getApplicationContext();
        NotificationDatabase nDB = new NotificationDatabase(context, "com.connect.dialer.speed.notificatation.db",
                null, 3);
        NotificationTray.cancelNotifications(context);
        nDB.markAllRead();

        // Get all of the notifications.
        notifications = nDB.getAll();
        NotificationAdapter adapter = new NotificationAdapter(this, notifications);
        // Initialize the variables
        list = (ListView) findViewById(R.id.notification_list);
        list.setAdapter(adapter);
        removeAllButton = (Button) findViewById(R.id.removeAllNotification);
        noNotificationMsg = (TextView) findViewById(R.id.no_notification_msg);
        updateEmptyState();
        removeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(NotificationAllActivity.this)
                        .setTitle("Delete All?")
                        .setMessage("Are you sure to delete all notifications?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every row is removed from the database, then the in-memory list
                                // is emptied so updateEmptyState switches to the empty message
                                // without a reload.
                                NotificationDatabase notificationsDB = new NotificationDatabase(getApplicationContext(), "com.connect.dialer.speed.notificatation.db", null, 3);
                                notificationsDB.deleteAll();
                                Toast.makeText(NotificationAllActivity.this.context, "All Notification Deleted", Toast.LENGTH_LONG).show();
                                notifications.clear();
                                updateEmptyState();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create().show();
            }
        });

        if (swipeRefresh.isRefreshing() == true) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Reads the notifications list and the view fields, so it may run only after loadNotifications
     * has assigned them.
     */
    private void updateEmptyState() {
        if (notifications.size() ==  0 ) {
            list.setVisibility(View.GONE);
            removeAllButton.setVisibility(View.GONE);
            noNotificationMsg.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            removeAllButton.setVisibility(View.VISIBLE);
            noNotificationMsg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_all);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Kept for the delete-all toast, which is shown from inside a dialog callback.
        context = getApplicationContext();
        //Toolbar
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbartitle);
        toolbarTitle.setText(R.string.title_activity_notification_all);

        ImageView back = (ImageView) findViewById(R.id.back_toolbar_share);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationAllActivity.super.onBackPressed();
            }
        });

        // Swipe to refresh
        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications();
            }
        });
        loadNotifications();
    }
}
