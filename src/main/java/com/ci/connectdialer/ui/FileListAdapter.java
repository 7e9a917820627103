/*
 * Binds CallRecord folder rows, reusing row views through a holder stored in each view's tag.
 * Every bind lists the folder's files on external storage to decide whether the options area gets
 * this adapter as its click listener, and records the row position in that area's tag. onClick
 * reads the tag back to open a popup menu; choosing delete and confirming passes the tag to the
 * RecordActionListener, which carries out the removal.
 */
package com.ci.connectdialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.DialerUtils;
import com.ci.connectdialer.core.utilities.RecordActionListener;
import com.connect.dialer.speed.R;

import java.io.File;
import java.util.ArrayList;

/**
 * List adapter for call-recording folders. A row offers the delete menu only when its folder on
 * external storage is empty or cannot be listed; deletion itself is handed to the RecordActionListener
 * as the row position.
 */
public class FileListAdapter extends ArrayAdapter<CallRecord> implements View.OnClickListener {
    /**
     * Position of the row most recently bound by getView.
     */
    private int lastBoundPosition = -1;
    private ArrayList<CallRecord>items;
    Context context;
    private RecordActionListener listener;

    /**
     * Holds the row's looked-up views so recycled rows skip findViewById.
     */
    private static class FileRowHolder {
        TextView fileName;
        TextView itemCount;
        LinearLayout options;
    }

    public FileListAdapter(ArrayList<CallRecord> items, Context context,
                           RecordActionListener listener) {

        super(context, R.layout.file_manager_row_item, items);
        this.items = items;
        this.context = context;
        this.listener = listener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CallRecord dataModel = getItem(position);
        FileRowHolder viewHolder;

        if (convertView == null) {
            viewHolder = new FileRowHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with attachToRoot false; the parent only provides layout parameters and the
            // list attaches the row itself.
            convertView = inflater.inflate(R.layout.file_manager_row_item, parent, false);
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            viewHolder.options = (LinearLayout) convertView.findViewById(R.id.item_options_fm);
            viewHolder.itemCount = (TextView) convertView.findViewById(R.id.itemCount);
            convertView.setTag(viewHolder);
        } else{
            viewHolder = (FileRowHolder) convertView.getTag();
        }

        // The folder path is the external storage root, the app label and the folder name joined
        // with "/"; with label "Dialer" and folder "Calls" it ends in "/Dialer/Calls".
        String appName = DialerUtils.getAppLabel(getContext());
        String path = Environment.getExternalStorageDirectory().toString()+"/"+appName;
        path +="/" + dataModel.getFolderName();
        File file = new File(path);
        // listFiles returns null when the path is not a readable directory, so a missing folder is
        // treated like an empty one.
        File[] childFiles = file.listFiles();
        ImageView currentItemView = (ImageView) convertView.findViewById(R.id.optionForDirectory);

        // Only empty folders offer the options menu
        if (childFiles != null && childFiles.length > 0) {
            // The listener is cleared explicitly because a recycled row may still carry it from an
            // empty folder bound earlier.
            viewHolder.options.setOnClickListener(null);
            currentItemView.setVisibility(View.GONE);
            convertView.findViewById(R.id.optionForDirectory_word).setVisibility(View.GONE);
        } else {

            viewHolder.options.setOnClickListener(this);
            currentItemView.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.optionForDirectory_word).setVisibility(View.VISIBLE);
        }
        lastBoundPosition = position;

        viewHolder.fileName.setText(dataModel.getFolderName());
        // This position tag is what onClick and the delete confirmation use to find the record.
        viewHolder.options.setTag(position);

        viewHolder.itemCount.setText(dataModel.getItemCountText());

        return convertView;
    }



    @Override
    public void onClick(final View v) {
        // Only the options area is registered with this listener, and its tag is set on every
        // bind, so the tag here is an Integer position.
        int position=(Integer) v.getTag();
        final CallRecord recordDetails = getItem(position);
        switch (v.getId())
        {
            case R.id.item_options_fm:
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.file_mgr_row_menu, popup.getMenu());
                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delCallRecordFolder:
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:

                                                // The position is read from the view's tag when Yes
                                                // is pressed, not taken from the value read at the
                                                // first click.
                                                listener.onDeleteRecord((int) v.getTag());
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // Cancelling only closes the dialog; nothing is sent
                                                // to the listener.
                                                dialog.cancel();
                                                break;
                                        }
                                    }
                                };
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(context).
                                                setTitle("Do you really want to delete this folder?").
                                                setIconAttribute(android.R.attr.alertDialogIcon)
                                                .setPositiveButton("Yes", dialogClickListener)
                                                .setNegativeButton("No", dialogClickListener);
                                builder.show();
                                break;
                        }
                        // Returns true for every menu item, so all clicks count as handled.
                        return true;
                    }

                });
                break;


        }
    }
}
