package com.igexin.download;

import android.database.ContentObserver;

/** Watches the downloads table and asks the service for a resync on every change. */
class d extends ContentObserver {
    private final DownloadService service;

    d(DownloadService service) {
        super(null);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        service.startUpdateThread();
    }
}
