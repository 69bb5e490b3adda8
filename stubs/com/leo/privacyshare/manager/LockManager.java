package com.leo.privacyshare.manager;

import android.app.Activity;

/**
 * Stand-in for the app lock of the host app that this module belongs to. The lock and its screen
 * are the host's and not part of this app, so here the app is never locked: checkLock lets every
 * screen through, and there is no lock to skip or update state to show on it.
 */
public class LockManager {

    /** Called before leaving for another app (the store, Facebook, a share). */
    public void skipNextLock() {
    }

    public void checkLock(Activity activity, int requestCode) {
    }

    public boolean isLocked() {
        return false;
    }

    public void setUpdateState(int type, int param) {
    }
}
