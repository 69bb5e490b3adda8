/*
 * Receives a download's whole-number percent progress and its failure or success.
 */
package com.leo.privacyshare.base.feed;

public interface DownloadCallback {

    void onProgress(int progress);

    void onFailed();

    void onSuccess();
}
