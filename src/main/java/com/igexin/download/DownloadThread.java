/*
 * Runs one download on a background thread. It opens the entry's uri, sorts the HTTP answer into
 * success, error or timed retry, and streams the body to the entry's file while publishing
 * progress at most once a second. On every exit it writes a final status, failure count and retry
 * data to the row, except for a cancel. Each early return inside the try still passes through the
 * finally block, which disconnects, removes an unfinished file and clears the entry's
 * active-thread flag. A pause or cancel is read from the shared DownloadInfo between buffer reads
 * during the copy.
 */
package com.igexin.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one entry's uri over HTTP into its _data file and writes the outcome to its row:
 * 200 with the byte counts, the HTTP code for an error answer, 193 and one more failure for a
 * broken connection or a 503 with Retry-After (kept in the method column; a broken connection
 * ends 495 once MAX_FAILURES is reached), 193 when paused by control, and nothing
 * when the row was deleted meanwhile (status 490). A file that did not complete is deleted.
 */
class DownloadThread extends Thread {
    /**
     * Counts failures across runs, because numFailed starts from the row's stored value.
     */
    static final int MAX_FAILURES = 5;
    private static final long PROGRESS_INTERVAL_MS = 1000;

    private final DownloadService service;
    private final DownloadInfo info;

    DownloadThread(DownloadService service, DownloadInfo info) {
        super("DownloadService download " + info.mId);
        this.service = service;
        this.info = info;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Starts as success; each failing branch overwrites it before returning, and finally
        // writes whatever value is left.
        int status = Downloads.STATUS_SUCCESS;
        int numFailed = info.mNumFailed;
        int retryAfter = 0;
        int current = 0;
        int total = -1;
        String etag = info.mETag;
        File file = info.mFileName == null ? null : new File(info.mFileName);
        HttpURLConnection conn = null;
        try {
            // With no target path, the entry fails as a file error before any network call.
            if (file == null) {
                status = Downloads.STATUS_FILE_ERROR;
                return;
            }
            conn = (HttpURLConnection) new URL(info.mUri).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            setHeader(conn, "User-Agent", info.mUserAgent);
            setHeader(conn, "Cookie", info.mCookies);
            setHeader(conn, "Referer", info.mReferer);
            int code = conn.getResponseCode();
            String wait = conn.getHeaderField("Retry-After");
            // Only a 503 that names a wait and still has failures to spare becomes a timed retry;
            // any other 503 falls through to the error branch and is stored as 503.
            if (code == HttpURLConnection.HTTP_UNAVAILABLE && wait != null && numFailed + 1 < MAX_FAILURES) {
                numFailed++;
                retryAfter = retryAfterMs(wait);
                status = Downloads.STATUS_RUNNING_PAUSED;
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                // Example: 404 is stored as 404, while 301 or 204 is stored as 493.
                status = code >= 400 && code < 600 ? code : Downloads.STATUS_UNHANDLED_HTTP_CODE;
                return;
            }
            total = conn.getContentLength();
            etag = conn.getHeaderField("ETag");
            ContentValues start = new ContentValues();
            start.put("total_bytes", total);
            start.put("current_bytes", 0);
            start.put("etag", etag);
            // Publishes the expected size and ETag before the first byte is written, so readers
            // can see the total during the copy.
            writeRow(start);

            File dir = file.getParentFile();
            // A missing parent directory that cannot be created fails the entry before the file is
            // opened.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                status = Downloads.STATUS_FILE_ERROR;
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long lastProgress = System.currentTimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    // Checked after each buffer, so a cancel stops the copy within one read of at
                    // most 8192 bytes.
                    if (info.mStatus == Downloads.STATUS_CANCELED) {
                        status = Downloads.STATUS_CANCELED;
                        return;
                    }
                    // Reads control under the entry's own lock; a pause ends the copy and is
                    // recorded as 193.
                    synchronized (info) {
                        if (info.mControl == Downloads.CONTROL_PAUSED) {
                            status = Downloads.STATUS_RUNNING_PAUSED;
                            return;
                        }
                    }
                    long now = System.currentTimeMillis();
                    // Limits row updates to one per second, however many buffers arrive.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        ContentValues progress = new ContentValues();
                        progress.put("current_bytes", current);
                        writeRow(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A body shorter or longer than Content-Length is handled like a broken connection;
            // with an unknown length (-1), any size is accepted.
            if (total >= 0 && current != total) {
                throw new IOException("body ended at " + current + " of " + total + " bytes");
            }
        } catch (IOException ex) {
            numFailed++;
            // Example: with 3 earlier failures, one more makes 4 < 5, giving 193 for a retry; the
            // next failure reaches 5 and ends with 495.
            status = numFailed < MAX_FAILURES ? Downloads.STATUS_RUNNING_PAUSED : Downloads.STATUS_HTTP_DATA_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Any outcome other than 200, a pause included, deletes the file, so a later retry
            // starts again from byte zero.
            if (file != null && status != Downloads.STATUS_SUCCESS) {
                file.delete();
            }
            info.mHasActiveThread = false;
            // A canceled entry's row is left unwritten.
            if (status != Downloads.STATUS_CANCELED) {
                ContentValues values = new ContentValues();
                values.put("status", status);
                values.put("numfailed", numFailed);
                // Packs the retry wait into the low 28 bits and the redirect count above them; a
                // 60 s wait with 1 redirect gives 60000 | (1 << 28) = 268495456.
                values.put("method", retryAfter | (info.mRedirectCount << 28));
                values.put("lastmod", System.currentTimeMillis());
                // A paused entry reports 0 bytes, matching the file just deleted.
                values.put("current_bytes", status == Downloads.STATUS_RUNNING_PAUSED ? 0 : current);
                values.put("total_bytes", total);
                values.put("etag", etag);
                writeRow(values);
            }
        }
    }

    private static void setHeader(HttpURLConnection conn, String name, String value) {
        if (value != null) {
            conn.setRequestProperty(name, value);
        }
    }

    /** Retry-After in seconds, as milliseconds that fit the 28 bits of the method column. */
    private static int retryAfterMs(String header) {
        try {
            // Example: "120" becomes 120000 ms; anything above 0x0FFFFFFF ms is capped at that
            // value, and a non-numeric header gives 0.
            return header == null ? 0 : (int) Math.min(Long.parseLong(header.trim()) * 1000, 0x0FFFFFFF);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Updates only this entry's row through its id URI.
     */
    private void writeRow(ContentValues values) {
        service.getContentResolver().update(
                ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId), values, null, null);
    }
}
