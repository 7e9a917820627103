/*
 * Builds the folder from the "filePath" and "fileName" extras, lists every entry in it with its
 * last-modified time, and hands the list to CallRecordAdapter. The adapter reports row actions
 * back through RecordActionListener with a position, and recordFile maps that position to a file.
 * Delete removes the row and the file; play and share start ACTION_VIEW and ACTION_SEND intents
 * with the file's URI.
 */
package com.ci.connectdialer.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.RecordActionListener;
import com.connect.dialer.speed.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the WAV recordings of one folder (extras "filePath" and "fileName"). The row menu shares
 * a recording, plays it or deletes it.
 */
public class CallRecordsActivity extends AppCompatActivity implements
        View.OnClickListener, RecordActionListener {

    private File folder;
    private CallRecordAdapter adapter;
    ArrayList<RecordItem> records;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);

        String fileName = getIntent().getStringExtra("fileName");
        // java.io.File treats a null parent as absent, so a missing filePath extra resolves
        // fileName alone.
        folder = new File(getIntent().getStringExtra("filePath"), fileName);

        ((TextView) findViewById(R.id.toolbartitle)).setText(fileName);

        ((ImageView) findViewById(R.id.back_toolbar_share)).setOnClickListener(this);
        this.listView = ((ListView) findViewById(R.id.list));
        this.listView.setBackgroundColor(Color.parseColor("#ECEFF1"));

        records = new ArrayList<RecordItem>();
        // listFiles returns null when the folder is missing, is not a directory, or cannot be
        // read. The list then stays empty. It also returns entries in no set order, so rows are
        // not sorted.
        File[] files = folder.listFiles();
        if (files != null) {
            // Abbreviated weekday, month, two-digit day, year and 12-hour time with an AM/PM
            // marker, in the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd yyyy hh:mm a");
            for (File file : files) {
                records.add(new RecordItem(file.getName(),
                        dateFormat.format(new Date(file.lastModified()))));
            }
        } else {
            this.setTitle("Directory inaccessible");
        }

        // Positions in the adapter line up with positions in records.
        adapter = new CallRecordAdapter(this.records, this, this);
        this.listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_toolbar_share:
                onBackPressed();
                break;
        }
    }

    /**
     * Relies on records staying index-aligned with the adapter rows.
     */
    private File recordFile(int pos) {
        return new File(folder, records.get(pos).getFileName());
    }

    @Override
    public void onDeleteRecord(int pos) {
        File file = recordFile(pos);
        // A file that no longer exists leaves its row in place.
        if (file.exists()) {
            adapter.remove(adapter.getItem(pos));
            file.delete();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayRecord(int pos) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(recordFile(pos)), "audio/*");
        startActivity(intent);
    }

    @Override
    public void onShareRecord(int pos) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(recordFile(pos)));
        // createChooser always shows the app picker with this title, even when one app could
        // handle the share.
        startActivity(Intent.createChooser(intent, "Share call record"));
    }
}
