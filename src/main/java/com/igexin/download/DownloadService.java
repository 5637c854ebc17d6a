/*
 * Keeps an in-memory list of DownloadInfo records that mirrors rows of the Downloads content
 * provider, and decides for each row whether to start a DownloadThread, mark it pending or leave
 * it alone. onStart calls startUpdateThread, which runs at most one UpdateThread bound to this
 * service at a time. The index-based methods (loadAndStartDownload, updateDownloadInfo,
 * removeDownload, getRestartDelay and the scan checks) take positions in the downloads list, so
 * their callers must keep those positions aligned with the cursor rows. Concurrency is capped by
 * counting provider rows whose status is 192 against SdkDownLoader.maxRunningDownloads. The
 * downloads list, the updateRequested flag and mediaScanner are shared state, and the last two are
 * guarded by the service's own monitor.
 */
package com.igexin.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DownloadService extends Service {
    static boolean sAvailable = false;

    /**
     * Records held in the same order as the cursor rows the index-based methods are given;
     * onCreate may swap in a new list.
     */
    ArrayList downloads = new ArrayList();
    UpdateThread updateThread;
    /**
     * Set to true under the service lock on every startUpdateThread call, so a pass is still
     * requested when a thread already exists.
     */
    boolean updateRequested;
    CleanupTask cleanupTask;
    boolean initialized;
    Object mediaScanner;
    private DownloadObserver observer;
    /**
     * Scratch buffer that holds a copy of the old string's characters in readStringColumn.
     */
    CharArrayBuffer charBuffer;
    /**
     * Scratch buffer that readStringColumn fills from the cursor column, created once at 128 chars
     * and reused across calls.
     */
    CharArrayBuffer tempBuffer;

    final boolean hasCompletionNotificationAt(int i) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(i);
        return info.hasCompletionNotification();
    }

    /**
     * Returns -1 for a completed record, meaning no restart; 0 means restart now; otherwise it
     * returns the milliseconds still to wait. Only a paused record that has failed at least once
     * can wait: with restartTime 5000 and curTime 3000 the result is 2000, and with curTime 6000
     * it is 0.
     */
    long getRestartDelay(int index, long curTime) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(index);
        long delay;
        if (Downloads.isStatusCompleted(info.mStatus)) {
            delay = -1;
        } else if (info.mStatus != Downloads.STATUS_RUNNING_PAUSED) {
            delay = 0;
        } else if (info.mNumFailed == 0) {
            delay = 0;
        } else {
            long when = info.restartTime();
            if (when <= curTime) {
                delay = 0;
            } else {
                delay = when - curTime;
            }
        }
        return delay;
    }

    /**
     * Returns the existing string object when the column holds the same text, so an unchanged row
     * creates no new String. With old null it just reads the column. Otherwise the lengths are
     * compared first and then the characters from the end backward. Example: old "abc" against
     * column "abd" has equal length 3, so i starts at 2, 'c' differs from 'd', and a new "abd" is
     * returned.
     */
    private String readStringColumn(String old, Cursor cursor, String column) {
        String retval;
        int index = cursor.getColumnIndexOrThrow(column);
        if (old == null) {
            retval = cursor.getString(index);
        } else {
            if (tempBuffer == null) {
                tempBuffer = new CharArrayBuffer(128);
            }
            // copyStringToBuffer grows tempBuffer.data when the column is longer than the buffer,
            // and sizeCopied gives the real length.
            cursor.copyStringToBuffer(index, tempBuffer);
            int length = tempBuffer.sizeCopied;
            if (length != old.length()) {
                retval = cursor.getString(index);
            } else {
                if (charBuffer == null || charBuffer.sizeCopied < length) {
                    charBuffer = new CharArrayBuffer(length);
                }
                char[] readChars = charBuffer.data;
                char[] newChars = tempBuffer.data;
                old.getChars(0, length, readChars, 0);
                int i = length - 1;
                while (i >= 0) {
                    if (readChars[i] == newChars[i]) {
                        i--;
                    } else {
                        return new String(newChars, 0, length);
                    }
                }
                retval = old;
            }
        }

        return retval;
    }

    final void startUpdateThread() {
        synchronized (this) {
            this.updateRequested = true;

            if (this.updateThread == null) {
                this.updateThread = new UpdateThread(this);
                this.updateThread.start();
            }
        }

    }

    /**
     * Builds a new DownloadInfo from every column of the current cursor row, inserts it at
     * position i and starts it when the network, Wi-Fi rule and readiness allow. The method column
     * packs two values: the low 28 bits (mask 0x0FFFFFFF) become the retry-after value and the
     * bits above them become the redirect count. Example: (2 << 28) | 30 gives retryAfter 30 and
     * redirectCount 2.
     */
    final void loadAndStartDownload(Cursor cursor, int i, boolean isMobile, boolean allowRoaming, long curTime) {
        int statusIndex = cursor.getColumnIndexOrThrow("status");
        int numFailedIndex = cursor.getColumnIndexOrThrow("numfailed");
        int method = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
        DownloadInfo info
                = new DownloadInfo(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("uri")), 1 == cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")), cursor.getString(cursor.getColumnIndexOrThrow("hint")), cursor.getString(cursor.getColumnIndexOrThrow("_data")), cursor.getString(cursor.getColumnIndexOrThrow("mimetype")), cursor.getInt(cursor.getColumnIndexOrThrow("destination")), cursor.getInt(cursor.getColumnIndexOrThrow("visibility")), cursor.getInt(cursor.getColumnIndexOrThrow("control")), cursor.getInt(statusIndex), cursor.getInt(numFailedIndex), method & 268435455, method >> 28, cursor.getLong(cursor.getColumnIndexOrThrow("lastmod")), cursor.getLong(cursor.getColumnIndexOrThrow("createmod")), cursor.getString(cursor.getColumnIndexOrThrow("extras")), cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")), cursor.getString(cursor.getColumnIndexOrThrow("useragent")), cursor.getString(cursor.getColumnIndexOrThrow("referer")), cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")), cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes")), cursor.getString(cursor.getColumnIndexOrThrow("etag")), cursor.getString(cursor.getColumnIndexOrThrow("data_1")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_2")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_3")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_4")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_5")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_6")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_7")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_8")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_9")),
                cursor.getLong(cursor.getColumnIndexOrThrow("data_10")),
                cursor.getInt(cursor.getColumnIndexOrThrow("iswebicon")),
                cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1);
        this.downloads.add(i, info);

        // A row whose data_9 is "wifi" also needs a connected Wi-Fi before it may start.
        if (info.canUseNetwork(isMobile, allowRoaming)
                && (!"wifi".equals(info.mData9) || NetworkHelper.isWifiConnected(this))
                && info.isReadyToStart(curTime)) {
            // When the running count is below the cap, a thread is started; otherwise the row is
            // set to pending in the provider so that it is picked up on a later pass.
            if (canStartMoreDownloads(SdkDownLoader.maxRunningDownloads)) {
                // A record that already has a thread gets no second one.
                if (!info.mHasActiveThread) {
                    // The status is written to the provider only when it changes, which saves an
                    // update for rows already marked running.
                    if (info.mStatus != Downloads.STATUS_RUNNING) {
                        info.mStatus = Downloads.STATUS_RUNNING;
                        ContentValues values = new ContentValues();
                        values.put("status", info.mStatus);
                        getContentResolver().update(
                                ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId),
                                values, null, null);
                    }
                    DownloadThread downloadThread = new DownloadThread(this, info);
                    // The flag is set before the thread starts, so a later pass over the same row
                    // sees it and skips it.
                    info.mHasActiveThread = true;
                    downloadThread.start();
                    info.mNotice = false;
                }
            } else if (info.mStatus != Downloads.STATUS_PENDING) {
                ContentValues values = new ContentValues();
                info.mStatus = Downloads.STATUS_PENDING;
                values.put("status", info.mStatus);
                Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId);
                getContentResolver().update(uri, values, null, null);
            }
        }

    }

    /**
     * Counts provider rows with status 192 and returns true while that count is below max. For
     * example, with max 3 and 3 such rows the result is false. A null cursor also gives false,
     * which blocks new starts.
     */
    private boolean canStartMoreDownloads(int max) {
        boolean result = false;

        Cursor running = getContentResolver().query(
                Downloads.CONTENT_URI, new String[]{"_id"},
                "status == '192'", null, null);

        if (running != null) {
            result = (running.getCount() < max);
            running.close();
        }

        return result;
    }

    /**
     * Calls scanFile(path, mimeType) on mediaScanner by reflection while holding the service lock.
     * On success it marks the record scanned and, when a cursor is given, writes scanned = 1 to
     * that row's _id. Any exception returns false; an exception thrown by the provider update
     * after the call still leaves mMediaScanned set to true.
     */
    boolean scanMediaFile(Cursor cursor, int i) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(i);
        synchronized (this) {
            if (this.mediaScanner != null) {
                try {
                    Method method = this.mediaScanner.getClass().getMethod("scanFile", String.class, String.class);
                    method.invoke(this.mediaScanner, info.mFileName, info.mMimeType);
                    info.mMediaScanned = true;

                    if (cursor != null) {
                        ContentValues values = new ContentValues();
                        values.put("scanned", 1);
                        Uri downloadUri = ContentUris.withAppendedId(
                                Downloads.CONTENT_URI,
                                cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                        getContentResolver().update(downloadUri, values, null, null);
                    }
                    return true;
                } catch (SecurityException e1) {
                } catch (NoSuchMethodException e2) {
                } catch (IllegalArgumentException e3) {
                } catch (IllegalAccessException e4) {
                } catch (InvocationTargetException e5) {
                } catch (Exception e6) {
                }
            }
            return false;

        }
    }

    private boolean isMimeTypeScannable(String mimeType) {
        return true;
    }

    /**
     * A running record is only marked canceled, and its file is left in place. Any other record
     * with a nonzero destination and a file name has its file deleted. The record is then removed,
     * which shifts every later index down by one.
     */
    final void removeDownload(int index) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(index);
        if (info.mStatus == Downloads.STATUS_RUNNING) {
            info.mStatus = Downloads.STATUS_CANCELED;

        } else if (!(info.mDestination == 0 || info.mFileName == null)) {
            new File(info.mFileName).delete();
        }
        this.downloads.remove(index);
    }

    /**
     * Refreshes the record at i in place from the cursor row. String fields go through
     * readStringColumn, so unchanged values keep their old instances.
     */
    final void updateDownloadInfo(Cursor cursor, int i, boolean isMobile, boolean allowRoaming, long curTime) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(i);
        int statusIndex = cursor.getColumnIndexOrThrow("status");
        int numFailedIndex = cursor.getColumnIndexOrThrow("numfailed");
        info.mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        info.mUri = readStringColumn(info.mUri, cursor, "uri");
        info.mNoIntegrity = 1 == cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity"));
        info.mHint = readStringColumn(info.mHint, cursor, "hint");
        info.mFileName = readStringColumn(info.mFileName, cursor, "_data");
        info.mMimeType = readStringColumn(info.mMimeType, cursor, "mimetype");
        info.mDestination = cursor.getInt(cursor.getColumnIndexOrThrow("destination"));
        info.mVisibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
        // mControl is written under the record's own monitor, unlike the other fields.
        synchronized (info) {
            info.mControl = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
        }
        info.mStatus = cursor.getInt(statusIndex);
        info.mNumFailed = cursor.getInt(numFailedIndex);
        int method = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
        info.mRetryAfter = method & 268435455;
        info.mRedirectCount = method >> 28;
        info.mLastMod = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
        info.mCreateMod = cursor.getLong(cursor.getColumnIndexOrThrow("createmod"));
        info.mCookies = readStringColumn(info.mCookies, cursor, "cookiedata");
        info.mExtras = readStringColumn(info.mExtras, cursor, "extras");
        info.mUserAgent = readStringColumn(info.mUserAgent, cursor, "useragent");
        info.mReferer = readStringColumn(info.mReferer, cursor, "referer");
        info.mTotalBytes = cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes"));
        info.mCurrentBytes = cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes"));
        info.mETag = readStringColumn(info.mETag, cursor, "etag");
        // Unlike loadAndStartDownload, this uses isReadyToRestart, and it sets the status to
        // running without first checking whether it is already running.
        if (info.canUseNetwork(isMobile, allowRoaming)
                && (!"wifi".equals(info.mData9) || NetworkHelper.isWifiConnected(this))) {
            if (info.isReadyToRestart(curTime)) {

                if (canStartMoreDownloads(SdkDownLoader.maxRunningDownloads)) {
                    if (!info.mHasActiveThread) {
                        info.mStatus = Downloads.STATUS_RUNNING;
                        ContentValues values = new ContentValues();
                        values.put("status", info.mStatus);
                        getContentResolver().update(
                                ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId),
                                values, null, null);
                        DownloadThread downloadThread = new DownloadThread(this, info);
                        info.mHasActiveThread = true;
                        downloadThread.start();
                        info.mNotice = false;
                    }
                } else if (info.mStatus != Downloads.STATUS_PENDING) {
                    info.mStatus = Downloads.STATUS_PENDING;
                    ContentValues values = new ContentValues();
                    values.put("status", info.mStatus);
                    getContentResolver().update(
                            ContentUris.withAppendedId(
                                    Downloads.CONTENT_URI, info.mId), values, null, null);
                }
            }
        }

    }

    final boolean hasMediaScanner() {
        return this.mediaScanner != null;
    }

    /**
     * True only for a record that has not been scanned yet, has destination 0 and a success
     * status; the MIME check always passes.
     */
    final boolean shouldScanDownload(int index) {
        DownloadInfo info = (DownloadInfo) this.downloads.get(index);
        return !info.mMediaScanned && info.mDestination == 0 && Downloads.isStatusSuccess(info.mStatus)
                && isMimeTypeScannable(info.mMimeType);
    }

    /**
     * Binding is refused, so the service can only be used through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    /**
     * Tries to replace the downloads list with one from Lists.newArrayList found by reflection; if
     * any of the caught exceptions occurs, the field initializer's list is kept. The observer is
     * registered with descendants set to true, so changes to individual row URIs also notify it.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        try {
            Class lists = Class.forName("com.google.android.collect.Lists");
            Method method = lists.getMethod("newArrayList");
            this.downloads = (ArrayList) method.invoke(null);
        } catch (ClassNotFoundException ex) {
        } catch (SecurityException ex) {
        } catch (NoSuchMethodException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException ex) {
        }
        this.observer = new DownloadObserver(this);
        getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, this.observer);
        this.mediaScanner = null;
        this.initialized = false;
        this.cleanupTask = new CleanupTask(this);
    }

    /**
     * Unregisters the observer that onCreate registered, so it stops receiving provider change
     * notifications.
     */
    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(this.observer);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Every start command asks for another update pass.
        startUpdateThread();
    }
}
