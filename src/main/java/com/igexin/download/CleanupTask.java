package com.igexin.download;

/**
 * Cleanup: deletes rows that completed more than a week ago. The update thread runs it once per
 * service start; the deletion makes it remove the entries (and their private files).
 */
class CleanupTask implements Runnable {
    static final long KEEP_COMPLETED_MS = 7L * 24 * 60 * 60 * 1000;

    private final DownloadService service;

    CleanupTask(DownloadService service) {
        this.service = service;
    }

    @Override
    public void run() {
        long before = System.currentTimeMillis() - KEEP_COMPLETED_MS;
        service.getContentResolver().delete(Downloads.CONTENT_URI,
                "((status >= 200 AND status < 300) OR (status >= 400 AND status < 600)) AND lastmod < ?",
                new String[]{String.valueOf(before)});
    }
}
