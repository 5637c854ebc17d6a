/*
 * Single SQLiteOpenHelper for the high.db file at schema version 1. getInstance creates it lazily
 * under the class lock, and onCreate builds one table whose name and four TEXT columns are
 * AiteUserDao constants.
 */
package com.norvozo.high.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database; it holds the @-mention user cache of AiteUserDao.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "high.db";
    private static final int DATABASE_VERSION = 1;

    private static DbOpenHelper instance;

    private DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DbOpenHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is held, so the shared instance keeps no Activity alive.
            instance = new DbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; the columns carry no key or
        // constraint.
        db.execSQL("CREATE TABLE " + AiteUserDao.TABLE_NAME + " ("
                + AiteUserDao.COLUMN_NAME_ID + " TEXT, "
                + AiteUserDao.COLUMN_NAME_NICKNAME + " TEXT, "
                + AiteUserDao.COLUMN_NAME_PINGYING_NICKNAME + " TEXT, "
                + AiteUserDao.COLUMN_NAME_AVATARURL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
