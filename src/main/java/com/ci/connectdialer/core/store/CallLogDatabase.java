/*
 * Stores call records in a local SQLite table named calllog and reads them back as CallRecord
 * objects. A caller builds it with a Context and must call open() before anything else. Until a
 * database is obtained, each query returns null and each write does nothing. insert() writes one
 * record, and the query methods map cursor rows back through the same column names. trimOldCalls
 * keeps only the 500 newest rows by date, and close() releases the helper. The nested helper
 * creates the table for a new file and adds contact_id when an older file is upgraded.
 */
package com.ci.connectdialer.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class CallLogDatabase {

    /**
     * Null until open() runs with a helper present; every query and write checks it before
     * touching SQLite.
     */
    private SQLiteDatabase database;
    /**
     * Created only when the constructor receives a non-null Context; open() and close() both go
     * through it.
     */
    private CallLogOpenHelper helper;
    /**
     * Set by open() when a database is obtained and cleared by close().
     */
    private boolean open = false;

    /**
     * With a null Context no helper is made, so open() leaves the database null and every later
     * call returns early.
     */
    public CallLogDatabase(Context context) {
        if (context != null) {
            helper = new CallLogOpenHelper(context);
        }
    }

    /**
     * Returns this so construction and opening can be chained, as in new
     * CallLogDatabase(ctx).open(). The first getWritableDatabase call creates or upgrades the file
     * through the helper.
     */
    public CallLogDatabase open() {
        if(helper != null) {
            database = helper.getWritableDatabase();
            open = true;
        } else {
            database = null;
            open = false;
        }

        return this;
    }

    /**
     * Copies each CallRecord field into its column. _id is left out so the AUTOINCREMENT key
     * assigns it. A null record or an unopened database is ignored.
     */
    public void insert(CallRecord record) {
        if(database == null) return;
        if(record == null) return;

        ContentValues values = new ContentValues();
        try {
            values.put("name", record.getName());
            values.put("number", record.getNumber());
            values.put("type", record.getType());
            values.put("date", record.getDate());
            values.put("duration", record.getDuration());
            values.put("contact_id", record.getContactId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when filling the values threw part way, so a row can be written with the
        // remaining columns left null.
        database.insert("calllog", null, values);
    }

    /**
     * Returns an array of length max with one record per distinct non-empty number, ordered by how
     * many rows share that number, most first. Slots past the last group stay null; with max 3 and
     * only two distinct numbers, results[2] is null. Returns null when not opened.
     */
    public CallRecord[] getMostFrequent(int max) {
        if(database == null) return null;

        CallRecord[] results = new CallRecord[max];

        // SQLite fills the non-grouped columns from one arbitrary row of each group. The name,
        // date, duration and id therefore come from one of the calls to that number, not from a
        // chosen one.
        String query = "SELECT * FROM calllog WHERE number" +
            " != " + "''" +
            " GROUP BY number ORDER BY " +
            "COUNT(*)" + " desc" + " limit " + max;
        Cursor cursor = database.rawQuery(query, null);
        CallRecord record;
        int i = 0;
        if(cursor.moveToFirst()) {
            do {
                record = new CallRecord();
                try {
                    record.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    record.setRecordId(cursor.getLong(cursor.getColumnIndex("_id")));
                    record.setName(cursor.getString(cursor.getColumnIndex("name")));
                    record.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    record.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    record.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                    record.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
                } catch (Exception e) {
                    e.printStackTrace();
                    record.setContactId(-1L);
                }
                results[i++] = record;
            } while (cursor.moveToNext() && (i <= max));
        }
        cursor.close();
        return results;
    }

    /**
     * Closes the database obtained through the helper and clears the open flag; the database field
     * keeps its reference.
     */
    public void close() {
        helper.close();
        open = false;
    }

    /**
     * Returns every row newest first by date, but at most 50 records. An empty table gives an
     * empty Vector, and an unopened store gives null.
     */
    public Vector<CallRecord> getAllCalls() {
        if(database == null) return null;

        Vector<CallRecord> results = new Vector<>();
        String query = "SELECT * FROM calllog ORDER BY date DESC";
        Cursor cursor = database.rawQuery(query, null);
        CallRecord record;
        int iterCount = 0;
        if(cursor.moveToFirst()) {
            do {
                record = new CallRecord();
                try {
                    record.setRecordId(cursor.getLong(cursor.getColumnIndex("_id")));
                    record.setName(cursor.getString(cursor.getColumnIndex("name")));
                    record.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    record.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    record.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    record.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                    record.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
                } catch (Exception e) {
                    e.printStackTrace();
                    record.setContactId(-1L);
                }
                results.add(record);
                iterCount++;
                // Stops after the 50th record, so with 120 rows stored only the 50 newest are
                // returned.
                if (iterCount == 50) {
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Returns rows with type 2 and a duration above zero, newest first, at most 50.
     */
    public Vector<CallRecord> getOutgoingCalls() {
        if(database == null) return null;

        Vector<CallRecord> results = new Vector<>();
        String query = "SELECT * FROM calllog WHERE duration > 0 AND type == 2 ORDER BY date DESC";
        Cursor cursor = database.rawQuery(query, null);
        CallRecord record;
        int iterCount = 0;
        if(cursor.moveToFirst()) {
            do {
                // Because the query already filters on type 2, every returned row passes this
                // check and counts toward the 50 cap.
                int current = cursor.getInt(cursor.getColumnIndex("type"));
                if(current == 2) {
                    record = new CallRecord();
                    try {
                        record.setType(cursor.getInt(cursor.getColumnIndex("type")));
                        record.setRecordId(cursor.getLong(cursor.getColumnIndex("_id")));
                        record.setName(cursor.getString(cursor.getColumnIndex("name")));
                        record.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                        record.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                        record.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                        record.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        record.setContactId(-1L);
                    }
                    results.add(record);
                    iterCount++;
                    if (iterCount == 50) {
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Returns rows with type 3, whatever their duration, newest first, at most 50.
     */
    public Vector<CallRecord> getMissedCalls() {
        if(database == null) return null;


        Vector<CallRecord> results = new Vector<>();
        String query = "SELECT * FROM calllog WHERE type == 3 ORDER BY date DESC";
        Cursor cursor = database.rawQuery(query, null);
        CallRecord record;
        int iterCount = 0;
        if(cursor.moveToFirst()) {
            do {
                int current = cursor.getInt(cursor.getColumnIndex("type"));
                if(current == 3) {
                    record = new CallRecord();
                    try {
                        record.setType(cursor.getInt(cursor.getColumnIndex("type")));
                        record.setRecordId(cursor.getLong(cursor.getColumnIndex("_id")));
                        record.setName(cursor.getString(cursor.getColumnIndex("name")));
                        record.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                        record.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                        record.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                        record.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        record.setContactId(-1L);
                    }
                    results.add(record);
                    iterCount++;
                    if (iterCount == 50) {
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Deletes every row beyond the 500 newest by date. In SQLite, LIMIT -1 sets no upper bound, so
     * OFFSET 500 selects all older ids. With 620 rows, the 120 oldest are removed.
     */
    public void trimOldCalls(){
        if(database == null) return;
        String query = "_id IN (SELECT _id FROM calllog ORDER BY date DESC LIMIT -1 OFFSET 500)";
        database.delete("calllog", query, null);
    }

    /**
     * A null where clause deletes all rows. The AUTOINCREMENT counter kept by SQLite is not reset,
     * so later ids keep growing.
     */
    public void clearCalls() {
        if(database == null) return;
        database.delete("calllog", null, null);
    }

    /**
     * Schema version 3. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when an
     * existing file reports a lower version.
     */
    private static class CallLogOpenHelper extends SQLiteOpenHelper {

        public CallLogOpenHelper(Context context) {
            super(context, "com.cks.tab" , null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets this run on a file that already has the table. The type name LONG
            // gives contact_id numeric affinity under SQLite's type rules.
            String createDb = "CREATE TABLE IF NOT EXISTS calllog (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT," +
                "date INTEGER," +
                "number TEXT," +
                "type INTEGER," +
                "duration INTEGER, " +
                "contact_id LONG" +
            ");";
            db.execSQL(createDb);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs for any older version and adds only contact_id. ALTER TABLE fails if the column
            // is already present.
            db.execSQL("ALTER TABLE calllog ADD COLUMN contact_id LONG");
        }
    }
}
