/*
 * Keeps notifications in an SQLite table named notification and deletes the cached image files
 * that rows point to. The class is its own SQLiteOpenHelper. Each data method opens the database
 * with getWritableDatabase, runs its statement or query, and closes it before returning, so no
 * connection is held between calls. Rows map to and from NotificationInfo by column name. The read
 * column holds one of NotificationInfo's STATE_ values, and the unread count, the hidden list and
 * the mark methods all filter or set on it. Deletions call deleteImages first, while the rows'
 * image paths can still be read.
 */
package com.ci.connectdialer.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

public class NotificationDatabase extends SQLiteOpenHelper {

    /**
     * Used to resolve img_path values against the app cache directory when images are deleted.
     */
    private Context context;

    /**
     * The caller chooses the file name and version; the version decides which onUpgrade branch
     * runs.
     */
    public NotificationDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database gets every column at once, including read, details_url and
        // details_button_title, which older files gain through onUpgrade. _id is INTEGER PRIMARY
        // KEY without AUTOINCREMENT, so insert supplies the id from NotificationInfo.
        String createDb = "CREATE TABLE notification (" +
                            "_id INTEGER PRIMARY KEY, " +
                            "title TEXT, " +
                            "msg_title TEXT, " +
                            "msg TEXT, " +
                            "img_url TEXT, " +
                            "img_url_df TEXT, " +
                            "img_path TEXT, " +
                            "details_url TEXT, " +
                            "details_button_title TEXT, " +
                            "time INTEGER, " +
                            "read INTEGER" +
                        " );";
        db.execSQL(createDb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Rows that existed before the read column get STATE_READ (1) as the default, so
        // countUnread and getUnreadIds skip them.
        String addField = "ALTER TABLE notification ADD COLUMN " +
                                        "read INTEGER DEFAULT " +
                                        NotificationInfo.STATE_READ + " ;";
        // Only the steps 1 to 2, 1 to 3 and 2 to 3 are handled. Any other version pair leaves the
        // schema unchanged.
        if (newVersion == 2 && oldVersion == 1) {
            db.execSQL(addField);
        } else if(newVersion == 3 && oldVersion == 1) {
            db.execSQL(addField);

            db.execSQL("ALTER TABLE notification ADD COLUMN " +
                        "details_url TEXT DEFAULT NULL ;");

            db.execSQL("ALTER TABLE notification ADD COLUMN " +
                        "details_button_title TEXT DEFAULT NULL ;");
        } else if(newVersion == 3 && oldVersion == 2) {
            db.execSQL("ALTER TABLE notification ADD COLUMN " +
                        "details_url TEXT DEFAULT NULL ;");

            db.execSQL("ALTER TABLE notification ADD COLUMN " +
                        "details_button_title TEXT DEFAULT NULL ;");
        }
    }

    /**
     * Writes every field, including the id taken from NotificationInfo. Returns the row id, or -1
     * when SQLite rejects the row, for example when that _id is already stored.
     */
    public long insert(NotificationInfo notificationInformation) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(  "_id",
                            notificationInformation.getId());

        contentValues.put(  "title",
                            notificationInformation.getTitle());

        contentValues.put(  "msg_title",
                            notificationInformation.getMsgTitle());

        contentValues.put(  "msg",
                            notificationInformation.getMsg());

        contentValues.put(  "img_url",
                            notificationInformation.getImgUrl());

        contentValues.put(  "img_url_df",
                            notificationInformation.getImgDomainFrontingUrl());

        contentValues.put(  "img_path",
                            notificationInformation.getImgPath());

        contentValues.put(  "details_url",
                            notificationInformation.getDetailsUrl());

        contentValues.put(  "details_button_title",
                            notificationInformation.getDetailsButtonTitle());

        contentValues.put(  "time",
                            notificationInformation.getTime());

        contentValues.put(  "read",
                            notificationInformation.getRead());

        SQLiteDatabase dbWrite = this.getWritableDatabase();
        long id = dbWrite.insert("notification", null, contentValues);
        dbWrite.close();

        return id;
    }

    /**
     * Selects img_path for rows matching the where text and deletes each file under the cache
     * directory, skipping null paths and missing files. The text is placed into SQL as given, so
     * callers pass a whole condition such as 1 or _id = 5.
     */
    private void deleteImages(String where) {
        SQLiteDatabase dbRead = this.getWritableDatabase();
        String query = "SELECT img_path" +
                " FROM notification" +
                " WHERE " +
                    where;

        Cursor cursor = dbRead.rawQuery(query, null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String imgPath = cursor.getString(cursor.getColumnIndex("img_path"));
            if(imgPath != null) {
                File file = new File(context.getCacheDir(), imgPath);
                if(file.exists()) file.delete();
            }
            cursor.moveToNext();
        }
        cursor.close();
        // Closes this connection before the caller opens its own for the DELETE.
        dbRead.close();
    }

    public void deleteAll() {
        // The condition 1 matches every row, so all stored images are removed before the rows go.
        deleteImages("1"); //true

        SQLiteDatabase dbWrite = this.getWritableDatabase();
        String query = "DELETE FROM notification" +
                " WHERE 1";

        dbWrite.execSQL(query);
        dbWrite.close();
    }

    public void deleteById(int id) {
        // Images go first because once the row is deleted its img_path can no longer be looked up.
        deleteImages("_id = " + id);

        SQLiteDatabase dbWrite = this.getWritableDatabase();
        String query = "DELETE FROM notification" +
                    " WHERE " +
                        "_id=\"" +
                        id + "\";";

        dbWrite.execSQL(query);
        dbWrite.close();
    }

    /**
     * Stores the cache file name that deleteImages later resolves against the cache directory. An
     * id with no row changes nothing.
     */
    public void updateImagePath(int id, String path) {
        SQLiteDatabase dbWrite = this.getWritableDatabase();
        // the path is bound as a parameter; a null path stores SQL NULL
        String query = "UPDATE notification" +
                " SET " +
                    "img_path = ?" +
                " WHERE " +
                    "_id= '" + id + "' ";
        dbWrite.execSQL(query, new Object[]{path});
        dbWrite.close();
    }

    /**
     * Returns the stored row as a NotificationInfo, or null unless exactly one row has that id.
     * The no-argument constructor draws a fresh id, which setId then replaces with the stored one.
     */
    public NotificationInfo getById(int id) {
        SQLiteDatabase dbRead = this.getWritableDatabase();
        String query = "SELECT * " +
                        "FROM notification" +
                        " WHERE " +
                        "_id= '" + id + "' ";

        NotificationInfo notificationInformation = null;
        Cursor cursor = dbRead.rawQuery(query, null);
        cursor.moveToFirst();

        // _id is the primary key, so the count is 0 or 1. With 0, moveToFirst found nothing and no
        // column is read.
        if (cursor.getCount() == 1) {
            notificationInformation = new NotificationInfo();

            notificationInformation.setId(
                    cursor.getInt(cursor.getColumnIndex("_id")));

            notificationInformation.setTitle(
                    cursor.getString(cursor.getColumnIndex("title")));

            notificationInformation.setMsgTitle(
                    cursor.getString(cursor.getColumnIndex("msg_title")));

            notificationInformation.setMsg(
                    cursor.getString(cursor.getColumnIndex("msg")));

            notificationInformation.setImgUrl(
                    cursor.getString(cursor.getColumnIndex("img_url")));

            notificationInformation.setImgDomainFrontingUrl(
                    cursor.getString(cursor.getColumnIndex("img_url_df")));

            notificationInformation.setImgPath(
                    cursor.getString(cursor.getColumnIndex("img_path")));

            notificationInformation.setDetailsUrl(
                    cursor.getString(cursor.getColumnIndex("details_url")));

            notificationInformation.setDetailsButtonTitle(
                    cursor.getString(cursor.getColumnIndex("details_button_title")));

            notificationInformation.setTime(
                    cursor.getLong(cursor.getColumnIndex("time")));

            notificationInformation.setRead(
                    cursor.getInt(cursor.getColumnIndex("read")));
        }

        cursor.close();
        dbRead.close();
        return notificationInformation;
    }

    /**
     * Returns all rows newest first by time, leaving out any whose title is null. An empty table
     * gives an empty list.
     */
    public ArrayList<NotificationInfo> getAll() {
        ArrayList<NotificationInfo> listNotificationInformation = new ArrayList<>();

        SQLiteDatabase dbRead = this.getWritableDatabase();
        String query = "SELECT * " +
                        "FROM notification" +
                        " ORDER BY " +
                            "time" +
                            " DESC" +
                        ";";

        Cursor cursor = dbRead.rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            if (cursor.getString(cursor.getColumnIndex("title")) != null) {

                NotificationInfo notificationInformation = new NotificationInfo();

                notificationInformation.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                notificationInformation.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                notificationInformation.setMsgTitle(cursor.getString(cursor.getColumnIndex("msg_title")));
                notificationInformation.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
                notificationInformation.setImgUrl(cursor.getString(cursor.getColumnIndex("img_url")));
                notificationInformation.setImgDomainFrontingUrl(cursor.getString(cursor.getColumnIndex("img_url_df")));
                notificationInformation.setImgPath(cursor.getString(cursor.getColumnIndex("img_path")));
                notificationInformation.setDetailsUrl(cursor.getString(cursor.getColumnIndex("details_url")));
                notificationInformation.setDetailsButtonTitle(cursor.getString(cursor.getColumnIndex("details_button_title")));
                notificationInformation.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                notificationInformation.setRead(cursor.getInt(cursor.getColumnIndex("read")));

                listNotificationInformation.add(notificationInformation);
            }
            cursor.moveToNext();
        }

        cursor.close();
        dbRead.close();

        return listNotificationInformation;
    }

    /**
     * Counts rows whose read value equals STATE_UNREAD (0), so read and hidden rows are not
     * counted. COUNT(*) always yields one row, so reading column 0 works on an empty table too.
     */
    public int countUnread() {
        SQLiteDatabase dbRead = this.getWritableDatabase();
        String query = "SELECT COUNT(*)" +
                " FROM notification" +
                " WHERE " +
                    "read" +
                    " = " +
                    NotificationInfo.STATE_UNREAD;

        Cursor cursor = dbRead.rawQuery(query, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        dbRead.close();

        return count;
    }

    /**
     * Sets read to STATE_READ. The value is written as a quoted string, and the INTEGER column
     * affinity stores it as the number 1, which keeps the numeric comparisons elsewhere matching.
     */
    public void markRead(int id) {
        SQLiteDatabase dbWrite = this.getWritableDatabase();
        String query = "UPDATE notification" +
                " SET " +
                "read" +
                " = '" +
                NotificationInfo.STATE_READ +
                "' " +
                " WHERE " +
                "_id = " + id;
        dbWrite.execSQL(query);
        dbWrite.close();
    }

    /**
     * Returns rows whose read value is STATE_HIDDEN (2), leaving out rows with a null title. The
     * query has no ORDER BY, so the order is not defined.
     */
    public ArrayList<NotificationInfo> getHidden() {
        ArrayList<NotificationInfo> listNotificationInformation = new ArrayList<>();

        SQLiteDatabase dbRead = this.getWritableDatabase();
        String query = "SELECT * " +
                "FROM notification" +
                " WHERE " +
                "read" +
                " = " +
                NotificationInfo.STATE_HIDDEN;

        Cursor cursor = dbRead.rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            if (cursor.getString(cursor.getColumnIndex("title")) != null) {

                NotificationInfo notificationInformation = new NotificationInfo();

                notificationInformation.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                notificationInformation.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                notificationInformation.setMsgTitle(cursor.getString(cursor.getColumnIndex("msg_title")));
                notificationInformation.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
                notificationInformation.setImgUrl(cursor.getString(cursor.getColumnIndex("img_url")));
                notificationInformation.setImgDomainFrontingUrl(cursor.getString(cursor.getColumnIndex("img_url_df")));
                notificationInformation.setImgPath(cursor.getString(cursor.getColumnIndex("img_path")));
                notificationInformation.setDetailsUrl(cursor.getString(cursor.getColumnIndex("details_url")));
                notificationInformation.setDetailsButtonTitle(cursor.getString(cursor.getColumnIndex("details_button_title")));
                notificationInformation.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                notificationInformation.setRead(cursor.getInt(cursor.getColumnIndex("read")));

                listNotificationInformation.add(notificationInformation);
            }
            cursor.moveToNext();
        }

        cursor.close();
        dbRead.close();

        return listNotificationInformation;
    }

    /**
     * Puts a row back to STATE_UNREAD, so countUnread and getUnreadIds include it again. A hidden
     * row changed this way also drops out of getHidden.
     */
    public void markUnread(int id) {
        SQLiteDatabase dbWrite = this.getWritableDatabase();
        String query = "UPDATE notification" +
                " SET " +
                "read" +
                " = '" +
                NotificationInfo.STATE_UNREAD +
                "' " +
                " WHERE " +
                "_id = " + id;
        dbWrite.execSQL(query);
        dbWrite.close();
    }

    /**
     * Collects only the ids of rows whose read value is STATE_UNREAD, in no defined order. An
     * empty result gives an empty list.
     */
    public ArrayList<Integer> getUnreadIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        SQLiteDatabase dbRead = this.getWritableDatabase();
        String query = "SELECT *" +
                " FROM notification" +
                " WHERE " +
                "read" +
                " = " +
                NotificationInfo.STATE_UNREAD;

        Cursor cursor = dbRead.rawQuery(query, null);
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {
            ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
            cursor.moveToNext();
        }

        cursor.close();
        dbRead.close();

        return ids;
    }

    /**
     * Sets every row, hidden ones included, to STATE_READ. Afterwards countUnread returns 0 and
     * getHidden returns an empty list.
     */
    public void markAllRead() {
        SQLiteDatabase dbWrite = this.getWritableDatabase();
        String query = "UPDATE notification" +
                        " SET " +
                        "read" +
                        " = '" +
                        NotificationInfo.STATE_READ +
                        "' " +
                        " WHERE 1";
        dbWrite.execSQL(query);
        dbWrite.close();
    }
}
