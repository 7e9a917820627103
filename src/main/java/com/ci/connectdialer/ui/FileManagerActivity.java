/*
 * Lists the entries of a folder on external storage named after the app label as call records,
 * sorted by name in reverse, and lets the user open or delete them. onCreate reads the folder once
 * and wraps each entry in a CallRecord with its name, modification time and child count. It hands
 * the sorted list to a FileListAdapter, which reports row actions back through
 * RecordActionListener. A row tap opens CallRecordsActivity with the folder path and entry name,
 * and a delete removes the row and the file on disk.
 */
package com.ci.connectdialer.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.DialerUtils;
import com.ci.connectdialer.core.utilities.RecordActionListener;
import com.connect.dialer.speed.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileManagerActivity extends AppCompatActivity implements
        View.OnClickListener, RecordActionListener {

    /**
     * Absolute folder path, built in onCreate and reused by openRecord and onDeleteRecord.
     */
    private String directory;
    /**
     * The adapter is created on each onCreate.
     */
    private FileListAdapter adapter;
    ArrayList<CallRecord> records;
    ListView listView;

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.content_main);

        directory = Environment.getExternalStorageDirectory().toString() +
            "/" + DialerUtils.getAppLabel(getApplicationContext());

        ((TextView)findViewById( R.id.toolbartitle)).setText("Call Records");

        ((ImageView)findViewById(R.id.back_toolbar_share)).setOnClickListener(this);
        this.listView = ((ListView)findViewById(R.id.list));
        this.listView.setBackgroundColor(Color.parseColor("#ECEFF1"));

        records = new ArrayList<CallRecord>();
        File folder = new File(directory);

        if (folder.canRead()) {
            File[] files = folder.listFiles();
            // Sorted by path here, though records are sorted again by name below.
            Arrays.sort(files);
            for (File file : files) {
                int itemCount = 0;
                File entry = new File(file.getAbsolutePath());
                // An entry counts its own children; a plain file has none. An entry that cannot be
                // read gets a count of 0 and sets the title.
                if (entry.canRead()) {
                    File[] children = entry.listFiles();
                    itemCount = children == null ? 0 : children.length;
                }
                else {
                    this.setTitle("Directory inaccessible");
                }
                Date lastModDate = new Date(file.lastModified());
                CallRecord callRecord = new CallRecord(file.getName(),
                        lastModDate, itemCount);
                records.add(callRecord);
            }
        }
        else {
            // When the folder can't be read, the list stays empty and only the title changes.
            this.setTitle("Directory inaccessible");
        }

        // Newest names first
        Collections.sort(records, new Comparator()
        {
            // Reverses the natural name order, so a name starting with b comes before one starting
            // with a.
            public int compareRecords(CallRecord first, CallRecord second) {
                return second.getName().compareTo(first.getName());
            }

            @Override
            public int compare(Object first, Object second)  {
                return compareRecords((CallRecord)first, (CallRecord)second);
            }
        });
        // Positions in the adapter line up with positions in records, and both the click handler
        // and onDeleteRecord rely on that.
        adapter = new FileListAdapter(this.records, this, this);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
                CallRecord record = records.get(pos);
                openRecord(directory, record.getName());
            }
        });
    }

    /**
     * Passes the folder and the entry name as separate extras, filePath and fileName.
     */
    public void openRecord(String path, String fileName) {
        Intent intent = new Intent(this, CallRecordsActivity.class);
        intent.putExtra("filePath", path);
        intent.putExtra("fileName", fileName);
        startActivity(intent);
    }

    public boolean onCreateOptionsMenu( Menu menu) {
        getMenuInflater().inflate( R.menu.menu_main, menu);
        return true;
    }

    public boolean onOptionsItemSelected( MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return (super.onOptionsItemSelected(item));
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())  {
            case R.id.back_toolbar_share:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the list on each resume, but entries are not reread from disk, so files added
        // meanwhile do not appear.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteRecord( int pos)  {
        CallRecord record = this.records.get(pos);
        File file = new File(this.directory, record.getName());
        if (file.exists()) {
            adapter.remove(adapter.getItem(pos));
            file.delete();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayRecord( int pos)  {
    }

    @Override
    public void onShareRecord( int pos)  {
    }
}
