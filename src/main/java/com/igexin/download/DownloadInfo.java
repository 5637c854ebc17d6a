package com.igexin.download;

/** One row of the downloads table as the service holds it; field names follow the columns. */
class DownloadInfo {
    /** The first retry waits this long after the last change; each further failure doubles it. */
    static final long RETRY_FIRST_DELAY_MS = 30000;

    int mId;
    String mUri;
    boolean mNoIntegrity;
    String mHint;
    String mFileName;
    String mMimeType;
    int mDestination;
    int mVisibility;
    int mControl;
    int mStatus;
    int mNumFailed;
    /** Milliseconds the server asked to wait before a retry; 0 when it did not ask. */
    int mRetryAfter;
    int mRedirectCount;
    long mLastMod;
    long mCreateMod;
    String mExtras;
    String mCookies;
    String mUserAgent;
    String mReferer;
    int mTotalBytes;
    int mCurrentBytes;
    String mETag;
    String mData1;
    String mData2;
    String mData3;
    String mData4;
    String mData5;
    String mData6;
    String mData7;
    String mData8;
    /** "wifi" when the download may run only on Wi-Fi. */
    String mData9;
    long mData10;
    int mIsWebIcon;
    boolean mMediaScanned;
    /** True while a download thread runs for this entry. */
    volatile boolean mHasActiveThread;
    boolean mNotice;

    DownloadInfo(int id, String uri, boolean noIntegrity, String hint, String fileName, String mimeType,
                 int destination, int visibility, int control, int status, int numFailed, int retryAfter,
                 int redirectCount, long lastMod, long createMod, String extras, String cookies,
                 String userAgent, String referer, int totalBytes, int currentBytes, String etag,
                 String data1, String data2, String data3, String data4, String data5, String data6,
                 String data7, String data8, String data9, long data10, int isWebIcon, boolean mediaScanned) {
        mId = id;
        mUri = uri;
        mNoIntegrity = noIntegrity;
        mHint = hint;
        mFileName = fileName;
        mMimeType = mimeType;
        mDestination = destination;
        mVisibility = visibility;
        mControl = control;
        mStatus = status;
        mNumFailed = numFailed;
        mRetryAfter = retryAfter;
        mRedirectCount = redirectCount;
        mLastMod = lastMod;
        mCreateMod = createMod;
        mExtras = extras;
        mCookies = cookies;
        mUserAgent = userAgent;
        mReferer = referer;
        mTotalBytes = totalBytes;
        mCurrentBytes = currentBytes;
        mETag = etag;
        mData1 = data1;
        mData2 = data2;
        mData3 = data3;
        mData4 = data4;
        mData5 = data5;
        mData6 = data6;
        mData7 = data7;
        mData8 = data8;
        mData9 = data9;
        mData10 = data10;
        mIsWebIcon = isWebIcon;
        mMediaScanned = mediaScanned;
    }

    /** A completed download whose visibility asks for a notice on completion. */
    boolean hasCompletionNotification() {
        return Downloads.isStatusCompleted(mStatus)
                && mVisibility == Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
    }

    /**
     * When a failed download may try again: lastmod plus the server's retry-after when it gave one,
     * else lastmod plus 30 s doubled for each failure after the first (30 s, 60 s, 120 s, ...).
     */
    long restartTime() {
        if (mRetryAfter > 0) {
            return mLastMod + mRetryAfter;
        }
        return mLastMod + (RETRY_FIRST_DELAY_MS << Math.min(Math.max(mNumFailed - 1, 0), 10));
    }

    /** Any network may be used except a mobile one that is roaming (allowRoaming false). */
    boolean canUseNetwork(boolean isMobile, boolean allowRoaming) {
        return !isMobile || allowRoaming;
    }

    /** A fresh entry may start unless paused: when new (0), pending, running, or due to retry. */
    boolean isReadyToStart(long now) {
        if (mControl == Downloads.CONTROL_PAUSED) {
            return false;
        }
        switch (mStatus) {
            case 0:
            case Downloads.STATUS_PENDING:
            case Downloads.STATUS_RUNNING:
                return true;
            case Downloads.STATUS_RUNNING_PAUSED:
                return mNumFailed == 0 || restartTime() <= now;
            default:
                return false;
        }
    }

    /** As isReadyToStart, except that a known entry at 192 is already running and is left alone. */
    boolean isReadyToRestart(long now) {
        return mStatus != Downloads.STATUS_RUNNING && isReadyToStart(now);
    }
}
