/*
 * Opens reader.db at schema version 1 through SQLiteOpenHelper, which calls onCreate to create
 * subscription_data the first time the database is opened.
 */
package com.cyrelor.base.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database (one instance per process): table subscription_data records the
 * works downloaded through a subscription, by encoded work id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "reader.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the single instance never holds an activity;
            // synchronized stops two threads calling at once from creating two instances.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE subscription_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, work_id TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
