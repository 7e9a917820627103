/*
 * Loads call-log data off the main thread for the UI. Each task opens its own CallLogDatabase in
 * onPreExecute on the main thread, trims old calls and queries in doInBackground, then closes the
 * database in onPostExecute. LoadListTask pushes the chosen list into a CallHistoryAdapter and
 * refreshes it; LoadRecordsTask passes the most frequent records to a RecordsCallback.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;

import com.ci.connectdialer.core.store.CallLogDatabase;
import com.ci.connectdialer.core.store.CallRecord;
import com.ci.connectdialer.ui.CallHistoryAdapter;

import java.util.Vector;

public class DatabaseTasks {

    public static class LoadListTask extends AsyncTask<Integer, Void, Vector<CallRecord>> {

        private Context context;
        private CallLogDatabase database;
        private CallHistoryAdapter adapter;

        public LoadListTask(Context context, CallHistoryAdapter adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        @Override
        protected Vector<CallRecord> doInBackground(Integer... integers) {
            // Mode 0 loads all calls, 1 outgoing calls and 2 missed calls. Any other value returns
            // null, which onPostExecute skips while still closing the database.
            int listMode = integers[0];
            // Old calls are trimmed before every query, so the returned records come from the
            // pruned table.
            database.trimOldCalls();
            switch (listMode) {
                case 0 :
                    return database.getAllCalls();
                case 1 :
                    return database.getOutgoingCalls();
                case 2 :
                    return database.getMissedCalls();
                default :
                    return null;
            }
        }

        @Override
        protected void onPostExecute(Vector<CallRecord> calls) {
            if (calls != null && adapter != null) {
                adapter.setCalls(calls);
                adapter.notifyDataSetChanged();
            }
            database.close();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            database = new CallLogDatabase(context);
            try {
                database.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static class LoadRecordsTask extends AsyncTask<Integer, Void, CallRecord[]> {

        private Context context;
        private CallLogDatabase database;
        private RecordsCallback callback;

        public LoadRecordsTask(Context context, RecordsCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected CallRecord[] doInBackground(Integer... integers) {
            try {
                database.trimOldCalls();
                return database.getMostFrequent(integers[0]);
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling makes the framework call onCancelled instead of onPostExecute;
                // onCancelled forwards there, so the database is still closed and the callback
                // receives null.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(CallRecord[] records) {
            try {
                database.close();
                callback.onRecordsLoaded(records);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(CallRecord[] records) {
            onPostExecute(records);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            database = new CallLogDatabase(context);
            try {
                database.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the records on the main thread, or null when loading failed.
     */
    public interface RecordsCallback {
        public void onRecordsLoaded(CallRecord[] callRecords);
    }
}
