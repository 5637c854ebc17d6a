package com.igexin.download;

import android.database.ContentObserver;

/** Watches the downloads table and asks the service for a resync on every change. */
class DownloadObserver extends ContentObserver {
    private final DownloadService service;

    DownloadObserver(DownloadService service) {
        super(null);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        service.startUpdateThread();
    }
}
