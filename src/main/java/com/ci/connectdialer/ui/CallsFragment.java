/*
 * Shows the call history list and four frequent-contact tiles, and sends whichever entry the user
 * taps to MainActivity.sendContactEntry as a name, number and contact id. onActivityCreated looks
 * up the tiles and the list and creates the history adapter. onResume then starts two
 * DatabaseTasks: one fills logAdapter, and the other calls back onRecordsLoaded with the frequent
 * records. onRecordsLoaded keeps those records in frequentContacts, which the tile clicks read.
 * The lifecycle runs onActivityCreated before onResume, so the views and the adapter exist before
 * either task starts.
 */
package com.ci.connectdialer.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ci.connectdialer.core.store.CallRecord;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DatabaseTasks;
import com.ci.connectdialer.core.utilities.DialerUtils;
import com.connect.dialer.speed.R;

public class CallsFragment extends Fragment implements View.OnClickListener, DatabaseTasks.RecordsCallback {

    /**
     * Created in onActivityCreated and handed to LoadListTask on every resume; the row click
     * handler also reads records from it by position.
     */
    private CallHistoryAdapter logAdapter = null;
    /**
     * Tile views in display order; slot i shows frequentContacts[i] and opens it when tapped.
     */
    LinearLayout[] frequentViews = new LinearLayout[4];
    /**
     * The records array last passed to onRecordsLoaded. It stays null until the first load, and
     * onClick ignores tile taps until then.
     */
    private CallRecord[] frequentContacts;


    /**
     * Falls back to the placeholder icon tinted with the default contact color when the number is
     * empty or no photo is found. A found photo gets color 0, which tints nothing visible and
     * clears a tint left from an earlier placeholder.
     */
    private void setContactImage(ImageView photoIv, String number, long contactId) {

        int color = 0;
        Bitmap bitmap = null;
        Context context = CksTabService.getAppContext();
        if (!number.equals("")) {
            bitmap = DialerUtils.getContactPhoto(context, number, contactId);
        }
        if (bitmap != null) {
            photoIv.setImageBitmap(bitmap);
        } else {
            photoIv.setImageResource(R.drawable.ic_person_black_48dp);
            color = ResourcesCompat.getColor(context.getResources(), R.color.defaultContactColor, null);
        }
        photoIv.setColorFilter(color);
    }

    @Override
    public void onRecordsLoaded(CallRecord[] records) {

        // The load finishes in the background and may report after the fragment is gone; the tile
        // views would not be usable then.
        if (!isAdded() || isDetached()) {
            return;
        }
        if (records == null) return;
        frequentContacts = records;
        // Reads exactly four slots, so records must hold at least four entries; a null slot stands
        // for an empty tile.
        for (int i = 0; i < 4; i++) {
            String callName = "";
            if (records[i] == null) {
                callName = "(None)";
            } else {
                callName = records[i].getName();
            }
            String callNumber = "";
            if (records[i] == null) {
                callNumber = "";
            } else {
                callNumber = records[i].getNumber();
            }
            // -1 marks a tile with no contact behind it.
            long contactId = (records[i] == null) ? -1 : records[i].getContactId();
            TextView tv = (TextView) frequentViews[i].findViewById(R.id.freq_person_tv);
            ImageView photoView = (ImageView) frequentViews[i].findViewById(R.id.freq_person_iv);
            // A record with an empty name shows its number as the label instead.
            if (callName.length() > 0) {
                tv.setText(callName);
            } else {
                tv.setText(callNumber);
            }

            // An empty slot passes an empty number, so it skips the photo lookup and shows the
            // placeholder.
            setContactImage(photoView, callNumber, contactId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();
        activity.onTabShown(0);

        // The tiles and the list belong to the layout that onCreateView inflated; by
        // onActivityCreated that layout is part of the activity's view tree.
        frequentViews[0] = (LinearLayout) getActivity().findViewById(R.id.freq_1st);
        frequentViews[1] = (LinearLayout) getActivity().findViewById(R.id.freq_2nd);
        frequentViews[2] = (LinearLayout) getActivity().findViewById(R.id.freq_3rd);
        frequentViews[3] = (LinearLayout) getActivity().findViewById(R.id.freq_4th);

        for (int i = 0; i < 4; i++) {
            frequentViews[i].setOnClickListener(this);
        }
        final ListView call_log = (ListView) getActivity().findViewById(R.id.logList);
        call_log.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The name and number are read from the row's text views, while the contact id
                // comes from the adapter record, or -1 when there is none.
                CallRecord callLogEntry = logAdapter.getCall(position);
                TextView tv = (TextView) view.findViewById(R.id.number);
                TextView nametv = (TextView) view.findViewById(R.id.line1);
                long contactId = (callLogEntry != null) ? callLogEntry.getContactId() : -1;
                String number = tv.getText().toString().trim();
                String name = nametv.getText().toString().trim();
                // A row with no contact name shows the number as its title; the duplicate is
                // dropped so the receiver gets an empty name.
                if (name.equals(number)) {
                    name = "";
                }
                ((MainActivity) getActivity()).sendContactEntry(name, number, contactId);
            }
        });

        // Starts with no data; LoadListTask fills it in onResume.
        logAdapter = new CallHistoryAdapter(getActivity(), null);
         call_log.setAdapter(logAdapter);
    }

    @Override
    public void onClick(View view) {
        // Each tile id maps to its slot in frequentContacts; a missing array or an empty slot
        // makes the tap do nothing.
        switch (view.getId()) {
            case R.id.freq_1st:
                if ((frequentContacts == null) || (frequentContacts[0] == null)) return;
                ((MainActivity) getActivity()).sendContactEntry(frequentContacts[0].getName(),
                        frequentContacts[0].getNumber(),
                        frequentContacts[0].getContactId());
                break;
            case R.id.freq_2nd:
                if ((frequentContacts == null) || (frequentContacts[1] == null)) return;
                ((MainActivity) getActivity()).sendContactEntry(frequentContacts[1].getName(),
                        frequentContacts[1].getNumber(),
                        frequentContacts[1].getContactId());
                break;
            case R.id.freq_3rd:
                if ((frequentContacts == null) || (frequentContacts[2] == null)) return;
                ((MainActivity) getActivity()).sendContactEntry(frequentContacts[2].getName(),
                        frequentContacts[2].getNumber(),
                        frequentContacts[2].getContactId());
                break;
            case R.id.freq_4th:
                if ((frequentContacts == null) || (frequentContacts[3] == null)) return;
                ((MainActivity) getActivity()).sendContactEntry(frequentContacts[3].getName(),
                        frequentContacts[3].getNumber(),
                        frequentContacts[3].getContactId());
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_calls, null);
        ((MainActivity) getActivity()).showDialpad(0);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both loads run again on every resume, so the list and the tiles reflect calls made while
        // the fragment was hidden; 4 matches the number of tiles.
        new DatabaseTasks.LoadListTask(getActivity(), logAdapter).execute(0);
        new DatabaseTasks.LoadRecordsTask(getActivity(), this).execute(4);
    }
}
