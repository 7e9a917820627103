/*
 * Shows stored notification records as list rows with a day-and-time label, title, HTML body,
 * optional image and optional link button. getView reuses rows through a holder kept in the view
 * tag, resets the optional parts on every bind and sets fresh click listeners for the item being
 * shown. The image comes from a file in the cache directory when present; otherwise an
 * ImageReDownloadTask is started to fill the ImageView. Deleting asks for confirmation, removes
 * the record from NotificationDatabase by id and then from this adapter.
 */
package com.ci.connectdialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci.connectdialer.core.store.NotificationDatabase;
import com.ci.connectdialer.core.store.NotificationInfo;
import com.ci.connectdialer.pushNotification.ImageReDownloadTask;
import com.connect.dialer.speed.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class NotificationAdapter extends ArrayAdapter<NotificationInfo> {

    private Context context;

    public NotificationAdapter(Context context, ArrayList<NotificationInfo> notifyObjectsList) {
        super(context, R.layout.notification_item, notifyObjectsList);
        this.context = context;
    }

    private static class NotificationRowHolder{
        TextView timeView;
        TextView titleView;
        ImageView imageView;
        TextView bodyView;
        ImageButton deleteButton;
        Button detailsButton;
    }
    /**
     * Combines the relative day and the 12-hour time, giving for example "Today at 09:05 PM".
     */
    private String formatTimestamp(long timestamp) {

        String day = formatDay(timestamp);
        String time = formatTime(timestamp);
        return day + " at " + time;
    }

    private void openLink(String link) {

        String correctedLink = link;
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            correctedLink = "http://" + correctedLink;
        }
        Uri webPageUri = Uri.parse(correctedLink);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, webPageUri);
        if (myIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(myIntent);
        }

    }

    // Days since the epoch in the default time zone (daylight saving included).
    private int toDayIndex(long time) {
        TimeZone tz = TimeZone.getDefault();
        // The zone offset is added before dividing so the day changes at local midnight; in a zone
        // two hours ahead, 23:30 UTC already falls into the next day's index.
        long localized = time + tz.getOffset(time);
        return (int)(localized / (1000 * 60 * 60 * 24));
    }

    /**
     * The same day index gives "Today" and one less gives "Yesterday"; older and future timestamps
     * use the "EEE, MMM dd" pattern, short weekday, month and day, in the default locale and zone.
     */
    private String formatDay(long timestamp) {

        int today = toDayIndex(System.currentTimeMillis());
        int day = toDayIndex(timestamp);
        if (day == today) {
            return "Today";
        } else if (day == today - 1) {
            return "Yesterday";
        } else {
            return (new SimpleDateFormat("EEE, MMM dd")).format(new Date(timestamp));
        }
    }

    /**
     * "hh" is the 1 to 12 hour and "a" the AM/PM marker, so 21:05 prints as "09:05 PM".
     */
    private String formatTime(long timestamp) {

        Date date = new Date(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
        return formatter.format(date);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final NotificationRowHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.notification_item, parent, false);
            viewHolder = new NotificationRowHolder();

            // Cache the viewHolder object inside the fresh view
            viewHolder.timeView = (TextView) view.findViewById(R.id.notification_time);
            viewHolder.titleView = (TextView) view.findViewById(R.id.notification_item_msg_title);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.notification_item_image);
            viewHolder.bodyView = (TextView) view.findViewById(R.id.notification_item_msg_body);
            viewHolder.deleteButton = (ImageButton) view.findViewById(R.id.notification_item_delete);
            viewHolder.detailsButton = (Button) view.findViewById(R.id.notification_details_button);

            // View lookup cache stored in tag
            view.setTag(viewHolder);
        } else {

            // View lookup cache stored in tag
            viewHolder = (NotificationRowHolder) view.getTag();
        }


        // These defaults stay in place when getItem returns null; a timestamp of 0 is still
        // formatted.
        String msgTitle = null;
        String msg = null;
        long msgTimeStamp = 0;
        String imagePath = null;
        String detailsLinkUrl = null;
        String detailsLinkTitle = null;

        final NotificationInfo item = getItem(position);
        if (item != null) {
            msgTimeStamp = item.getTime();
            msgTitle = item.getTitle();
            msg = item.getMsg();
            imagePath = item.getImgPath();
            detailsLinkUrl = item.getDetailsUrl();
            detailsLinkTitle = item.getDetailsButtonTitle();

        }

        viewHolder.timeView.setText(formatTimestamp(msgTimeStamp));
        viewHolder.timeView.setVisibility(View.VISIBLE);
        viewHolder.titleView.setText(msgTitle);
        viewHolder.titleView.setVisibility(View.VISIBLE);
        // From Android N the one-argument fromHtml is deprecated; FROM_HTML_MODE_LEGACY gives the
        // same result as the older call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewHolder.bodyView.setText(Html.fromHtml(msg,Html.FROM_HTML_MODE_LEGACY));
        } else {
            viewHolder.bodyView.setText(Html.fromHtml(msg));
        }
        viewHolder.bodyView.setVisibility(View.VISIBLE);

        // Image and details button are hidden first because a recycled row may still show those of
        // another item.
        viewHolder.imageView.setVisibility(View.GONE);
        viewHolder.detailsButton.setVisibility(View.GONE);
        // The image path is relative to the app cache directory. If the file is gone, the image
        // is downloaded again as when no path is stored.
        File imageFile = imagePath != null ? new File(this.context.getCacheDir(),imagePath) : null;
        if (imageFile != null && imageFile.exists())
        {
            final Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            viewHolder.imageView.setImageBitmap(bitmap);
            viewHolder.imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            // The task receives the ImageView so it can fill it later; it starts only when at
            // least one image URL is stored, otherwise the image stays hidden.
            if (item!=null) {
                if ((item.getImgUrl() != null) || (item.getImgDomainFrontingUrl() != null)) {
                    ImageReDownloadTask task = new ImageReDownloadTask(this.context,item,viewHolder.imageView);
                    task.execute();
                }
            }
        }

        // The button appears only when both the link and its title are non-empty.
        if (detailsLinkUrl!=null&&detailsLinkUrl.length()>0&& detailsLinkTitle!=null && detailsLinkTitle.length()>0) {


            viewHolder.detailsButton.setText(detailsLinkTitle);
            viewHolder.detailsButton.setVisibility(View.VISIBLE);


            final String link = detailsLinkUrl;
            viewHolder.detailsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openLink(link);
                }
            });
            }

        // A new listener is set on every bind, so the confirmation deletes the item currently
        // bound to this row.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context).
                        setTitle("Delete?").
                        setMessage("Are you sure to delete?").
                        setPositiveButton("Delete",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // With no item the id stays -1 and that id is still passed to
                                // deleteById.
                                int msgId = -1;
                                if (item!=null)
                                msgId= item.getId();
                                // A NotificationDatabase helper is built for each delete with this
                                // name and version 3.
                                NotificationDatabase nd = new NotificationDatabase(context, "com.connect.dialer.speed.notificatation.db", null, 3);
                                nd.deleteById(msgId);
                                Toast.makeText(context, "Notification Deleted", Toast.LENGTH_LONG).show();
                                // Removing the item from the adapter's list drops its row when the
                                // list is redrawn.
                                remove(item);
                                notifyDataSetChanged();
                            }
                        }).
                        setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                // User cancelled the dialog
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();


            }
        });
        return view;
    }
}
