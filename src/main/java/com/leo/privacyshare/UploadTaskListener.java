package com.leo.privacyshare;

/**
 * Told by LocalBaseManager whenever its upload tasks change (added, progressed, finished or
 * removed). It may be called from any thread.
 */
public interface UploadTaskListener {
    void onChange();
}
