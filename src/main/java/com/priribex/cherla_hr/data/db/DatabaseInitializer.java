/*
 * Maps notification objects to rows of the notification table and back, using the table and column
 * names AppDatabase defines. Each method takes the helper from AppDatabase.getAppDatabase and
 * opens the database through it.
 */
package com.priribex.cherla_hr.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priribex.cherla_hr.data.db.model.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the notifications table. The calls touch the database file, so make them off
 * the main thread.
 */
public class DatabaseInitializer {

    /**
     * All stored notifications, newest first.
     */
    public static List<Notification> getAllNotifications(AppDatabase database) {
        List<Notification> list = new ArrayList<>();
        SQLiteDatabase db = database.getReadableDatabase();
        // The projection order fixes the cursor indexes read below: 0 title, 1 body, 2 code, 3
        // time. Reordering or adding columns here means changing the reads too.
        Cursor cursor = db.query(AppDatabase.TABLE_NOTIFICATION,
                new String[]{AppDatabase.COLUMN_TITLE, AppDatabase.COLUMN_BODY,
                        AppDatabase.COLUMN_CODE, AppDatabase.COLUMN_TIME},
                null, null, null, null,
                // Equal times keep the later insert first.
                AppDatabase.COLUMN_TIME + " DESC, " + AppDatabase.COLUMN_ID + " DESC");
        try {
            // An empty table ends the loop at once, so the caller gets an empty list, not null.
            while (cursor.moveToNext()) {
                list.add(new Notification(cursor.getString(0), cursor.getString(1),
                        cursor.getInt(2), cursor.getLong(3)));
            }
        } finally {
            // Closing in finally frees the cursor even if reading a row throws.
            cursor.close();
        }
        return list;
    }

    /**
     * The id column is not put, so SQLite assigns the next AUTOINCREMENT value, which
     * getAllNotifications uses to break ties in time.
     */
    public static void addNotification(AppDatabase database, Notification notification) {
        ContentValues values = new ContentValues();
        values.put(AppDatabase.COLUMN_TITLE, notification.getTitle());
        values.put(AppDatabase.COLUMN_BODY, notification.getBody());
        values.put(AppDatabase.COLUMN_CODE, notification.getCode());
        // Time is stored in the INTEGER column as epoch milliseconds, the value the newest-first
        // sort compares.
        values.put(AppDatabase.COLUMN_TIME, notification.getTime());
        database.getWritableDatabase().insert(AppDatabase.TABLE_NOTIFICATION, null, values);
    }
}
