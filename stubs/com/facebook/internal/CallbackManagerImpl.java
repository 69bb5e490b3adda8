// Stand-in for the Facebook SDK's CallbackManagerImpl (com.facebook.internal): turns the share dialog's result into a callback.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;

public final class CallbackManagerImpl implements CallbackManager {
    private FacebookCallback<Sharer.Result> shareCallback;

    /**
     * Holds a single share callback. The SDK's CallbackManagerImpl instead registers callbacks by
     * request code.
     */
    public void registerCallback(FacebookCallback<Sharer.Result> callback) {
        shareCallback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != ShareDialog.REQUEST_CODE || shareCallback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            shareCallback.onSuccess(new Sharer.Result(null));
        } else {
            shareCallback.onCancel();
        }
        return true;
    }
}
