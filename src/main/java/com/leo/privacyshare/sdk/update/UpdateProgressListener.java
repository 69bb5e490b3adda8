package com.leo.privacyshare.sdk.update;

/**
 * The screen that UpdateUiHelper keeps up to date while it is registered with setListener.
 */
public interface UpdateProgressListener {
    /** The download's progress is being shown as a notification. */
    void onDownloadNotificationShown();

    void onProgress(int progress, int total);

    /** A new state to show (the layout types of UpdateUiHelper); 100 means there is nothing left to show. */
    void onStateChanged(int type, int param);
}
