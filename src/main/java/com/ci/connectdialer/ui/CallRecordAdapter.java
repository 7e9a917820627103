/*
 * Shows a list of call recordings. Each row has the file name without ".wav", a creation date, and
 * an options area that opens a popup menu. getView stores the row position as the options view's
 * tag, and onClick (the adapter is the click listener) reads it back to know which row was tapped.
 * Share and play go straight to the RecordActionListener with that position. Delete first asks for
 * confirmation in a dialog and calls the listener only when Yes is pressed.
 */
package com.ci.connectdialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.RecordActionListener;
import com.connect.dialer.speed.R;

import java.util.ArrayList;

/**
 * Call recording list adapter; the share, play and delete menu entries go to the listener as
 * onShareRecord, onPlayRecord and onDeleteRecord with the row position.
 */
public class CallRecordAdapter extends ArrayAdapter<RecordItem> implements View.OnClickListener{

    private int lastBoundPosition = -1;
    private ArrayList<RecordItem> records;
    private Context context;
    private RecordActionListener listener;

    public CallRecordAdapter(ArrayList<RecordItem> records, Context context, RecordActionListener listener) {
        super(context, R.layout.call_records_row_item, records);
        this.records = records;
        this.context = context;
        this.listener = listener;
    }

    private static class ViewHolder {
        TextView fileNameView;
        TextView dateView;
        LinearLayout optionsView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get data item
        RecordItem item = getItem(position);
        // The holder keeps the three looked-up child views and is stored on the row as its tag, so
        // recycled rows reuse them.
        ViewHolder viewHolder; // view lookup cache
        // Check for an existing view
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Inflate if no view
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.call_records_row_item, parent, false);

            viewHolder.fileNameView = (TextView) convertView.findViewById(R.id.fileName);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.dateCreated);
            viewHolder.optionsView = (LinearLayout) convertView.findViewById(R.id.item_options_cr);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Last bound row
        this.lastBoundPosition = position;

        //Setting up values
        String fileName = item.getFileName().replace(".wav", "");
        // replace removes every ".wav" in the name, not just a trailing one; for "call.wav" the
        // label is "call".
        viewHolder.fileNameView.setText(fileName);
        viewHolder.dateView.setText(item.getDateCreated());

        //Make item clickable
        viewHolder.optionsView.setOnClickListener(this);
        // The listener and the position tag are set on every bind, because a recycled options view
        // still carries the tag of the row it showed before.
        viewHolder.optionsView.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer written by getView and is unboxed here. position is final so the
        // menu and dialog callbacks below can still use it after this method returns.
        final int position = (int) v.getTag();
        final RecordItem item = getItem(position);

        switch (v.getId()) {
            case R.id.item_options_cr:
                // The confirmation dialog takes the context of the tapped view's root, while the
                // popup uses the context passed to the constructor.
                final Context dialogContext = v.getRootView().getContext();
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.call_record_row_menu, popup.getMenu());
                // The menu is shown before its listener is set. This still works because both
                // steps run on the UI thread, so no item can be picked in between.
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.shareCallRecordFile:
                                listener.onShareRecord(position);
                                break;
                            case R.id.playCallRecord:
                                listener.onPlayRecord(position);
                                break;
                            case R.id.delCallRecordFile:
                                // Deleting needs confirmation: only Yes reaches onDeleteRecord,
                                // and No just cancels the dialog.
                                new AlertDialog.Builder(dialogContext)
                                        .setTitle("Do you really want to delete this file?")
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                listener.onDeleteRecord(position);
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();
                                break;
                            default:
                                break;
                        }
                        // Returning true marks every menu item, including unknown ids, as handled.
                        return true;
                    }
                });
                break;
        }
    }
}
