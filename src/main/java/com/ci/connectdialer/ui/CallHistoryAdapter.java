/*
 * Feeds a ListView with call-log rows from a Vector of CallRecord objects. Each row shows the
 * caller name or "Unknown", the number, duration, time of day, a call-direction icon, and a
 * contact photo or a tinted placeholder. setCalls walks the list once and marks each record that
 * starts a new local day, and getView later reads that mark to show or hide a day header built by
 * formatDay. Both setCalls and formatDay count days through dayNumber, so header placement and
 * header labels agree. Records of one day must sit next to each other, because only neighbouring
 * records are compared.
 */
package com.ci.connectdialer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci.connectdialer.core.store.CallRecord;
import com.ci.connectdialer.core.utilities.DialerUtils;
import com.connect.dialer.speed.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class CallHistoryAdapter extends BaseAdapter {
    private Vector<CallRecord> calls;
    private LayoutInflater inflater;
    private Context context;
    private SparseBooleanArray headerFlags;

    public CallHistoryAdapter(Context context, Vector<CallRecord> calls) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.calls = calls;
        headerFlags = new SparseBooleanArray();
    }

    /**
     * Sets the row's contact image. When the number is non-empty and DialerUtils returns a photo,
     * that photo is shown; otherwise the generic person icon is shown. The filter is set to 0
     * (transparent) for a real photo and to the default contact color for the icon. Rows are
     * recycled, so resetting it each time keeps a placeholder tint from carrying over onto a
     * photo.
     */
    private void loadContactImage(ImageView contactImageView, String number, long contactId) {
        int contactImageColorFilter = 0;
        Bitmap profileImageFound = null;

        if (!number.equals("")) {
            profileImageFound = DialerUtils.getContactPhoto(context, number, contactId);
        }
        if (profileImageFound != null) {
            contactImageView.setImageBitmap(profileImageFound);
        } else {
            contactImageView.setImageResource(R.drawable.ic_person_black_36dp);
            contactImageColorFilter = ResourcesCompat.getColor(context.getResources(), R.color.defaultContactColor, null);
        }
        contactImageView.setColorFilter(contactImageColorFilter);
    }

    /**
     * Returns null when no list is set or when the position is at or past the end of the list.
     */
    public CallRecord getCall(int position) {
        if (calls != null) {
            if (calls.size() > position)
                return calls.get(position);
        }
        return null;
    }

    /**
     * Turns an epoch-millisecond time into a whole day count in the device's standard local time.
     * It shifts the time by the raw zone offset and divides by one day's length. Example: with a
     * +2 h offset, 23:30 UTC becomes 01:30 local, so it counts as the next day.
     */
    private int dayNumber(long date) {
        // The +totalMilBefUTC makes midnight _UTC_ midnight;
        //  however it doesn't take into account Daylight Savings Time - so you may lose an hour during DST / STD.
        int totalMilBefUTC = TimeZone.getDefault().getRawOffset();
        return (int) ((date + totalMilBefUTC) / DateUtils.DAY_IN_MILLIS);
    }

    // Returns Today and Yesterday for current and previous day
    // Returns Day-of-Week and Date for other days
    String formatDay(long date) {
        // Both values go through dayNumber, so Today and Yesterday follow local day boundaries,
        // not 24-hour spans. A call at 23:59 is labelled Yesterday when viewed at 00:01 the next
        // day.
        int currDay = dayNumber(System.currentTimeMillis());
        int day = dayNumber(date);
        if (day == currDay) {
            return "Today";
        }
        if (day == currDay - 1) {
            return "Yesterday";
        }
        // Any other day, past or future, is formatted in the default locale as abbreviated
        // weekday, abbreviated month and two-digit day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd");
        Date dateObject = new Date(date);

        return dateFormat.format(dateObject);
    }

    // Set Date/Time Headers for calls
    public void setCalls(Vector<CallRecord> calls) {
        // The first record always gets a header, and each later record gets one only when its day
        // differs from the record before it. Example: days 5, 5, 4 give marks true, false, true.
        // Marks are written into the CallRecord objects themselves, so getView only reads them. A
        // null or empty list is stored without marking.
        if (calls != null && calls.size() > 0) {
            long lastDate = calls.get(0).getDate();
            int lastDay = dayNumber(lastDate);
            calls.get(0).setMarked(true);

            for (int i = 1; i < calls.size(); i++) {
                int currDay = dayNumber(calls.get(i).getDate());
                calls.get(i).setMarked(lastDay != currDay);
                lastDay = currDay;
            }
        }
        this.calls = calls;
    }

    String formatTime(long date) {
        // Format the time of the given date in the local timezone
        Date dateObject = new Date(date);
        // "hh" is the 12-hour clock, so 14:05 is shown as "at 02:05 PM".
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        return "at "+ timeFormat.format(dateObject);
    }

    // function for call duration, given in milliseconds
    private String formatDuration(long elapsedMillis) {
        // Milliseconds are truncated to whole seconds, so 1999 ms shows as 1 sec. Hours come off
        // first, then minutes: 3725000 ms becomes 3725 s, which is 1 hr with 125 s left, then 2
        // min with 5 s left, giving "1 hr 2 min 5 sec".
        long elapsedSeconds = elapsedMillis / 1000;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;

        // sec to hr/min/sec conversion
        hours = TimeUnit.SECONDS.toHours(elapsedSeconds);
        minutes = TimeUnit.SECONDS.toMinutes(elapsedSeconds - hours * 3600);
        seconds = TimeUnit.SECONDS.toSeconds(elapsedSeconds - hours * 3600 - minutes * 60);
        String formattedDuration = "";
        // Leading zero units are dropped: 65 s is "1 min 5 sec" and 5 s is "5 sec". A duration of
        // an hour or more always lists minutes, even when they are zero.
        if ((hours == 0) && (minutes == 0))
            formattedDuration = seconds + " sec";
        else if (hours == 0)
            formattedDuration = minutes + " min " + seconds + " sec";
        else
            formattedDuration = hours + " hr " + minutes + " min " + seconds + " sec";
        return formattedDuration;
    }

    @Override
    public int getCount() {
        // With no list set the adapter reports zero rows, so the list shows nothing.
        if (calls != null) {
            return calls.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public static final class ViewHolder {
        TextView dateHeader;
        TextView line1;
        TextView duration;
        TextView number;
        TextView date;
        ImageView callTypeIcon;
        ImageView contactImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup list) {
        ViewHolder holder = new ViewHolder();
        if (calls == null)
            return null;
        if (convertView == null) {
            // Rows are inflated without a parent. The holder caches the child lookups and is
            // stored as the view tag, so recycled rows skip findViewById.
            convertView = inflater.inflate(R.layout.call_list_item, null);
            holder.dateHeader = (TextView) convertView.findViewById(R.id.dateSectionHeader);
            holder.line1 = (TextView) convertView.findViewById(R.id.line1);
            holder.duration = (TextView) convertView.findViewById(R.id.duration);
            holder.number = (TextView) convertView.findViewById(R.id.number);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.callTypeIcon = (ImageView) convertView.findViewById(R.id.call_type_icon);
            holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image_history);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        long date = 0;
        long duration = 0;
        int type = 0;
        String name = "";
        String phoneNumber = "";
        String nameLabel = "";
        boolean isMarked = false;
        long contactID = 0;
        // Column values
        holder.line1.setText("");
        holder.duration.setText("");
        holder.number.setText("");
        holder.date.setText("");
        // Every value comes from the record at this position, and getCount keeps the position
        // below the list size.
        date = calls.elementAt(position).getDate();
        duration = calls.elementAt(position).getDuration();
        type = calls.elementAt(position).getType();
        name = calls.elementAt(position).getName();
        phoneNumber = calls.elementAt(position).getNumber();
        isMarked = calls.elementAt(position).isMarked();
        contactID = calls.elementAt(position).getContactId();

        // An empty name shows "Unknown" in the first line; the number still appears in its own
        // field.
        if (!name.equals("")) {
            nameLabel = name;
            holder.line1.setText(nameLabel);
        } else {
            nameLabel = "Unknown";
            holder.line1.setText(nameLabel);
        }

        // Unmarked rows hide the header with GONE rather than INVISIBLE, so they take no space for
        // it.
        if (isMarked) {

            holder.dateHeader.setVisibility(View.VISIBLE);
            holder.dateHeader.setText(formatDay(date));
        } else {
            holder.dateHeader.setVisibility(View.GONE);
        }
        
        holder.duration.setText(formatDuration(duration));
        holder.date.setText(formatTime(date));

        // Type codes 1, 2 and 3 pick the received, made and missed icons. Any other value leaves
        // the icon view unchanged.
        switch (type) {
            case 1:
                holder.callTypeIcon
                        .setImageResource(R.drawable.ic_call_received_black_18dp);
                break;
            case 2:

                holder.callTypeIcon
                        .setImageResource(R.drawable.ic_call_made_black_18dp);
                break;
            case 3:
                holder.callTypeIcon
                        .setImageResource(R.drawable.ic_call_missed_black_18dp);
                break;
            default:
                break;
        }

        holder.number.setText(phoneNumber);
        loadContactImage(holder.contactImage, phoneNumber, contactID);
        return convertView;
    }
}
