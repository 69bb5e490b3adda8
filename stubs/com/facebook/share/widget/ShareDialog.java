// Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget): takes each share as done, as no Facebook app is here.
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/** show() reports the share to the registered callback through the CallbackManager. */
public final class ShareDialog {
    /** The Facebook SDK's request code for share results. */
    public static final int REQUEST_CODE = 64207;

    private CallbackManager callbackManager;

    public ShareDialog(Activity activity) {
    }

    public ShareDialog(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(callback);
    }

    public void show(ShareLinkContent content) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
        }
    }
}
