/*
 * Stores download rows in one SQLite table and serves them through two URI shapes: the whole
 * table, and one row addressed by its numeric id. Query, update and delete each resolve the URI
 * with match, which throws on any other shape, then pass the selection and arguments through where
 * and args so that a row URI is narrowed to its own id. An insert and every write that changes at
 * least one row call notifyChange, and each query cursor registers for notifications on the URI it
 * was asked for.
 */
package com.igexin.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the downloads table at Downloads.CONTENT_URI (all rows) and Downloads.CONTENT_URI/<_id>
 * (one row) from SQLite, and tells observers of Downloads.CONTENT_URI about every change, which is
 * what wakes DownloadService.
 */
public class DownloadProvider extends ContentProvider {
    private static final String TABLE = "downloads";
    private static final int ALL = 1;
    private static final int ONE = 2;
    /**
     * Resolves a URI to ALL or ONE; anything not added below yields NO_MATCH.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The '#' segment matches digits only, so download/5 is ONE while download/abc is unknown
        // and is rejected by match.
        MATCHER.addURI(Downloads.AUTHORITY, "download", ALL);
        MATCHER.addURI(Downloads.AUTHORITY, "download/#", ONE);
    }

    /**
     * Built in onCreate; the database file is opened lazily by the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when downloads.db does not exist yet; total_bytes defaults to -1, the
                // value DownloadThread also writes when the length is unknown.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " uri TEXT, no_integrity INTEGER DEFAULT 0, hint TEXT, _data TEXT, mimetype TEXT,"
                        + " destination INTEGER DEFAULT 0, visibility INTEGER DEFAULT 0,"
                        + " control INTEGER DEFAULT 0, status INTEGER DEFAULT 0, numfailed INTEGER DEFAULT 0,"
                        + " method INTEGER DEFAULT 0, lastmod INTEGER DEFAULT 0, createmod INTEGER DEFAULT 0,"
                        + " extras TEXT, cookiedata TEXT, useragent TEXT, referer TEXT,"
                        + " total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0, etag TEXT,"
                        + " data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT, data_5 TEXT, data_6 TEXT,"
                        + " data_7 TEXT, data_8 TEXT, data_9 TEXT, data_10 INTEGER DEFAULT 0,"
                        + " iswebicon INTEGER DEFAULT 0, scanned INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        // For a row URI, the id is appended after the caller's own arguments, so the caller's ?
        // placeholders keep their order.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(match, uri, selection),
                args(match, uri, selectionArgs), null, null, sortOrder);
        // Lets the cursor's owner learn of later notifyChange calls on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Throws from match for an unknown URI instead of returning a type.
        return match(uri) == ALL ? "vnd.android.cursor.dir/download" : "vnd.android.cursor.item/download";
    }

    /** Stamps createmod and lastmod with the current time unless the values give them. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != ALL) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // Works on a copy, so the timestamps added below never appear in the caller's object.
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis();
        if (!row.containsKey("createmod")) {
            row.put("createmod", now);
        }
        if (!row.containsKey("lastmod")) {
            row.put("lastmod", now);
        }
        // SQLite's insert returns -1 on failure, which becomes a null result with no notification.
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().update(TABLE, values, where(match, uri, selection),
                args(match, uri, selectionArgs));
        // A write that matched no row sends no notification and wakes no observer.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().delete(TABLE, where(match, uri, selection),
                args(match, uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** For a row URI, "_id = ?" joined with the caller's selection; its id goes last in args. */
    private static String where(int match, Uri uri, String selection) {
        if (match == ALL) {
            return selection;
        }
        // Example: selection "status = ?" with args {"200"} on download/7 becomes "(status = ?)
        // AND _id = ?" with args {"200", "7"}.
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(int match, Uri uri, String[] selectionArgs) {
        if (match == ALL) {
            return selectionArgs;
        }
        // A null selectionArgs counts as empty, so a bare row URI yields the single argument taken
        // from its last path segment.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        args[n] = uri.getLastPathSegment();
        return args;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }
}
