package com.igexin.download;

import android.net.Uri;

/**
 * The downloads table: its content URI and the status values written to its "status" column.
 * 1xx is waiting or running, 2xx success, 4xx and 5xx failure (an HTTP error keeps its code).
 */
public final class Downloads {
    public static final String AUTHORITY = "com.norvozo.high.downloads";
    /** Content URI of the downloads table; a row is ContentUris.withAppendedId(CONTENT_URI, _id). */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/download");

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    /** Paused by control, or waiting to retry after a failure. */
    public static final int STATUS_RUNNING_PAUSED = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_CANCELED = 490;
    public static final int STATUS_FILE_ERROR = 492;
    /** The server answered a code that is neither success nor an HTTP error. */
    public static final int STATUS_UNHANDLED_HTTP_CODE = 493;
    /** The connection failed or the body ended short, too many times. */
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    /** A row whose "control" is this stays paused. */
    public static final int CONTROL_PAUSED = 1;
    /** A row whose "visibility" is this wants a notice when it completes. */
    public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;

    private Downloads() {
    }

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isStatusCompleted(int status) {
        return (status >= 200 && status < 300) || (status >= 400 && status < 600);
    }
}
