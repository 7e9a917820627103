/*
 * Shows one push notification in full: a message title, an HTML-formatted body, an optional image,
 * and an optional button that opens a details link in a browser. onCreate looks the notification
 * up in the local notification database by the id in the intent extras. If no row exists, one is
 * built from the extras and stored as already read; otherwise the stored row is marked read. The
 * image comes from a cached file when a file name is stored; otherwise ImageReDownloadTask fetches
 * it while a spinner dialog is shown. The details URL is kept in a field so the button's click
 * handler can open it later.
 */
package com.ci.connectdialer.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci.connectdialer.core.store.NotificationDatabase;
import com.ci.connectdialer.core.store.NotificationInfo;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.pushNotification.ImageReDownloadTask;
import com.connect.dialer.speed.R;

import java.io.File;

public class NotificationActivity extends AppCompatActivity {
    private final String tag = getClass().getSimpleName();

    private String notificationUrl;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (CksTabService.getAppContext() == null) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }
    }

    /* This method removes the quotation marks in the string passed using substring().
       0 is the index of first character and length-1 is the last index */
    private String stripQuotes(String str) {
        // Removes one pair of surrounding double quotes: the text Hi wrapped in double quotes
        // becomes Hi, while text without a quote at both ends is returned as is. A lone quote
        // character matches both ends; substring(1, 0) then throws, and the catch returns the
        // input unchanged. Null returns null.
        if (str == null)
            return null;
        try {
            if (str.length() > 0 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
                return str.substring(1, str.length() - 1);
            else
                return str;
        }
        catch (Exception e){
            return str;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // Toolbar
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbartitle);
        toolbarTitle.setText(R.string.title_activity_notification);

        ImageView back = (ImageView) findViewById(R.id.back_toolbar_share);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationActivity.this.onBackPressed();
            }
        });

        TextView msgTitle = (TextView) findViewById(R.id.notification_msg_title);
        TextView msgText  = (TextView) findViewById(R.id.notification_msg_body);
        ImageView image   = (ImageView) findViewById(R.id.notification_image);
        Button detailsButton = (Button) findViewById(R.id.notification_details_button);

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            // The id is read as an int first. If that is absent, it is parsed from a string extra
            // with the same key. A result of -1 from both is still used for the lookup below.
            int notificationId = extras.getInt("push_notification_id", -1);
            if (notificationId == -1)
                notificationId = Integer.parseInt(extras.getString("push_notification_id", "-1"));
            // Uses the same database name and version as NotificationAllActivity, so both screens
            // work on the same rows.
            NotificationDatabase nDB = new NotificationDatabase(getApplicationContext(), "com.connect.dialer.speed.notificatation.db", null, 3);
            NotificationInfo notificationInfo = nDB.getById(notificationId);
            Log.i(tag, "id: " + notificationId + ", notificationInformation: " + notificationInfo);
            // Save all values in the bundle to the database except the image.
            // Just save the url of the image to download again if needed.
            if (notificationInfo == null) {
                // Remove the quotation marks when getting the values from the extras
                String notificationTitle     = stripQuotes(extras.getString("push_notification_title", null));
                String notificationMsgTitle  = stripQuotes(extras.getString("push_notification_msg_title", null));
                String notificationMsg       = stripQuotes(extras.getString("push_notification_msg", null));
                String notificationImgUrl    = stripQuotes(extras.getString("push_notification_img_url", null));
                String notificationImgDomainFrontingUrl = stripQuotes(extras.getString("push_notification_img_domain_fronting_url", null));
                String notificationDetailsUrl = stripQuotes(extras.getString("push_notification_details_url", null));
                String notificationDetailsButtonTitle = stripQuotes(extras.getString("push_notification_details_button_title", null));
                // The image path is null because nothing is cached yet for this row. The timestamp
                // is the current time, and the state is already read because the notification is
                // being shown now.
                notificationInfo = new NotificationInfo(notificationId, notificationTitle, notificationMsgTitle, notificationMsg, notificationImgUrl,
                        notificationImgDomainFrontingUrl, null, notificationDetailsUrl, notificationDetailsButtonTitle,
                        System.currentTimeMillis(), NotificationInfo.STATE_READ);
                nDB.insert(notificationInfo);
            }
            else {
                // A stored row is only marked read; its content is not refreshed from the extras.
                nDB.markRead(notificationId);
            }

            // Display the notification message title
            String notifMsgTitle = notificationInfo.getMsgTitle();
            // Each message view is made visible only when its value is non-null.
            if (notifMsgTitle != null) {
                msgTitle.setText(notifMsgTitle);
                msgTitle.setVisibility(View.VISIBLE);
            }

            // Display the notification message
            String notifMsg = notificationInfo.getMsg();
            if (notifMsg != null) {
                // API 24 and later take an explicit legacy mode flag; older releases use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    msgText.setText(Html.fromHtml(notifMsg, Html.FROM_HTML_MODE_LEGACY));
                else
                    msgText.setText(Html.fromHtml(notifMsg));
                msgText.setVisibility(View.VISIBLE);
            }

            // Display the image if it's already downloaded, otherwise download it
            String notifImgName = notificationInfo.getImgPath();
            if (notifImgName != null) {
                // The stored name is resolved under the app cache directory. If that file is gone,
                // no image is shown and no download starts, because the download branch runs only
                // when no name is stored.
                File notifImgFile = new File(getCacheDir(), notifImgName);
                if (notifImgFile.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(notifImgFile.getAbsolutePath());
                    image.setImageBitmap(bm);
                    image.setVisibility(View.VISIBLE);
                }
            }
            else if (notificationInfo.getImgUrl() != null || notificationInfo.getImgDomainFrontingUrl() != null) {
                // The spinner cannot be dismissed by touching outside. ImageReDownloadTask
                // receives the dialog along with the image view and the notification row.
                ProgressDialog imageDlProgDlg = new ProgressDialog(this);
                imageDlProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                imageDlProgDlg.setMessage("Downloading Image. Please wait...");
                imageDlProgDlg.setIndeterminate(true);
                imageDlProgDlg.setCanceledOnTouchOutside(false);
                imageDlProgDlg.show();

                // Re-download image
                ImageReDownloadTask imageReDlTask = new ImageReDownloadTask(this, notificationInfo, image, imageDlProgDlg);
                imageReDlTask.execute();
            }

            // Kept in a field because openNotificationUrl runs later, from the button's click
            // handler.
            notificationUrl = notificationInfo.getDetailsUrl();
            String notifDetailsButtonTitle = notificationInfo.getDetailsButtonTitle();
            // Display the details button only if data is present
            if (notificationUrl != null && notificationUrl.length() > 0 &&
                    notifDetailsButtonTitle != null && notifDetailsButtonTitle.length() > 0) {
                detailsButton.setText(notifDetailsButtonTitle);
                detailsButton.setVisibility(View.VISIBLE);
                detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNotificationUrl();
                    }
                });
            }
        }
    }

    // Open the URL in the details button in the browser
    private void openNotificationUrl() {
        if (!(notificationUrl.startsWith("http://") || notificationUrl.startsWith("https://"))){
           notificationUrl = "http://" + notificationUrl;
        }

        Uri webpage = Uri.parse(notificationUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);
    }
}
