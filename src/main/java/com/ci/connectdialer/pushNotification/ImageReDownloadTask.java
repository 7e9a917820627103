/*
 * In the background, tries up to two URLs in order, writing each response into one cache file
 * named after the notification id and decoding it. On the first bitmap that decodes, the file name
 * is saved in the notification database and on the NotificationInfo. onPostExecute then runs on
 * the UI thread, shows the bitmap and dismisses the optional progress dialog. If neither URL
 * works, the file is deleted and null leaves the view as it was.
 */
package com.ci.connectdialer.pushNotification;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ci.connectdialer.core.store.NotificationDatabase;
import com.ci.connectdialer.core.store.NotificationInfo;
import com.ci.connectdialer.core.utilities.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a notification's image into the cache directory, records its file name in the
 * notification database and shows it in the given view.
 */
public class ImageReDownloadTask extends AsyncTask<Void, Void, Bitmap> {

    private Context context;
    private NotificationInfo info;
    private ImageView imageView;
    private ProgressDialog progressDialog;

    public ImageReDownloadTask(Context context, NotificationInfo info, ImageView imageView) {
        this(context, info, imageView, null);
    }

    public ImageReDownloadTask(Context context, NotificationInfo info, ImageView imageView, ProgressDialog progressDialog) {
        this.context = context;
        this.info = info;
        this.imageView = imageView;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // The image URL first; the domain-fronting URL when it is missing or cannot be fetched.
        String[] urls = { info.getImgUrl(), info.getImgDomainFrontingUrl() };
        // The name is fixed per id, so a re-download overwrites the earlier file; for example, id
        // 7 gives notification_img_7.
        String fileName = "notification_img_" + info.getId();
        File file = new File(context.getCacheDir(), fileName);
        for (String url : urls) {
            if (url == null || url.length() == 0) {
                continue;
            }
            try {
                // An HTTP error status makes getInputStream throw, so the catch below moves on to
                // the next URL.
                download(url, file);
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // decodeFile returns null for data that is not an image; the loop then tries the
                // next URL into the same file.
                if (bitmap != null) {
                    NotificationDatabase nDB = new NotificationDatabase(context, "com.connect.dialer.speed.notificatation.db", null, 3);
                    // Only the bare file name is stored, so readers must resolve it against the
                    // cache directory.
                    nDB.updateImagePath(info.getId(), fileName);
                    info.setImgPath(fileName);
                    return bitmap;
                }
            } catch (Exception e) {
                Log.e("ImageReDownloadTask", e.toString());
            }
        }
        // Reached only when no URL produced a bitmap, so no partial file is left behind.
        file.delete();
        return null;
    }

    private void download(String url, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            // The file is opened only after the input stream exists, so a failed request leaves an
            // earlier file untouched.
            OutputStream out = new FileOutputStream(file);
            try {
                // The whole body is held in memory before it is written out.
                out.write(AppUtils.readAllBytes(in));
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // The outer finally disconnects even when opening the input stream throws.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
        // The dialog is dismissed on both success and failure.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
