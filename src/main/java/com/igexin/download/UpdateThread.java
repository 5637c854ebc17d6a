/*
 * Reconciles the service's in-memory download list with the provider's table in repeated passes,
 * for as long as updateRequested is found set. Each pass reads the network state once and walks
 * the cursor and the list together in _id order. At every position it has the service update or
 * load the entry, scan it, and report its notice and restart delay. From these it gathers whether
 * the service must stay alive and the earliest wake-up. The exit path runs under the service lock
 * and sets the alarm and stops the service only when no further request is pending.
 */
package com.igexin.download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

/**
 * The update thread: while updates are requested it merges the downloads table into
 * service.downloads by _id (both ordered by it), loading new rows, updating known ones and removing
 * entries whose row is gone. It ends when no update is requested; with nothing left to do it stops
 * the service, and a download waiting to retry gets an alarm that starts the service again.
 */
class UpdateThread extends Thread {
    private final DownloadService service;

    UpdateThread(DownloadService service) {
        super("DownloadService update");
        this.service = service;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        boolean keepService = false;
        long wakeUp = Long.MAX_VALUE;
        while (true) {
            // The flag is checked and cleared under the service lock, and the thread unregisters
            // itself only when no request is pending.
            synchronized (service) {
                if (!service.updateRequested) {
                    service.updateThread = null;
                    if (wakeUp != Long.MAX_VALUE) {
                        scheduleWakeUp(wakeUp);
                    }
                    if (!keepService) {
                        service.stopSelf();
                    }
                    return;
                }
                service.updateRequested = false;
            }
            // Cleanup runs once, on the first pass, before the table is read.
            if (!service.initialized) {
                service.initialized = true;
                service.cleanupTask.run();
            }
            keepService = false;
            wakeUp = Long.MAX_VALUE;
            long now = System.currentTimeMillis();
            ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            boolean isMobile = network != null && network.getType() == ConnectivityManager.TYPE_MOBILE;
            // With no active network, roaming counts as allowed.
            boolean allowRoaming = network == null || !network.isRoaming();

            Cursor cursor = service.getContentResolver().query(Downloads.CONTENT_URI, null, null, null, "_id");
            if (cursor == null) {
                continue;
            }
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            int pos = 0;
            cursor.moveToFirst();
            // When one side runs out, its id is taken as Integer.MAX_VALUE, so the remaining
            // entries on the other side are still removed or loaded.
            while (!cursor.isAfterLast() || pos < service.downloads.size()) {
                int rowId = cursor.isAfterLast() ? Integer.MAX_VALUE : cursor.getInt(idColumn);
                int knownId = pos < service.downloads.size()
                        ? ((DownloadInfo) service.downloads.get(pos)).mId : Integer.MAX_VALUE;
                // Example: list ids [3, 5] and rows [5, 8]. Id 3 is removed without moving pos or
                // the cursor, 5 is updated, and row 8 is loaded at pos 1.
                if (knownId < rowId) {
                    service.removeDownload(pos);
                    continue;
                }
                if (knownId == rowId) {
                    service.updateDownloadInfo(cursor, pos, isMobile, allowRoaming, now);
                } else {
                    service.loadAndStartDownload(cursor, pos, isMobile, allowRoaming, now);
                }
                if (service.shouldScanDownload(pos) && service.hasMediaScanner()) {
                    service.scanMediaFile(cursor, pos);
                }
                if (service.hasCompletionNotificationAt(pos)) {
                    keepService = true;
                }
                // A negative delay changes nothing, zero keeps the service alive, and a positive
                // delay also becomes a wake-up candidate, with the smallest one kept.
                long delay = service.getRestartDelay(pos, now);
                if (delay == 0) {
                    keepService = true;
                } else if (delay > 0) {
                    keepService = true;
                    wakeUp = Math.min(wakeUp, delay);
                }
                pos++;
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    private void scheduleWakeUp(long delay) {
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            Intent intent = new Intent(service, DownloadService.class);
            // The delay is relative to now; the same request code and intent reuse one
            // PendingIntent, so a later schedule replaces the earlier alarm.
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                    PendingIntent.getService(service, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
