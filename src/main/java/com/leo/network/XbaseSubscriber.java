/*
 * Base Rx subscriber for backend calls. When an OkJson reply has ok false and the session-invalid
 * reason, it clears the stored session, resets local data and calls the overridable
 * onAccountSessionInvalid hook. Errors are only logged.
 */
package com.leo.network;

import rx.Subscriber;

import com.leo.privacyshare.LocalBaseManager;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.utils.LogUtils;

public class XbaseSubscriber<T> extends Subscriber<T> {
    private static final String TAG = XbaseSubscriber.class.getSimpleName();
    @Override
    public void onCompleted() {
        unsubscribe();
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.log(TAG, "message:", e.getMessage());

    }

    @Override
    public void onNext(T t) {
        // Values that are not OkJson, and successful replies, get no handling here; a subclass
        // that overrides onNext must call super to keep the session check.
        if (t instanceof OkJson) {
            OkJson json = (OkJson) t;
            if (json.ok) {

            } else {
                if(HttpCofig.ACCOUNT_SESSION_INVALID.equals(json.reason)){
                    // Session and local data are cleared before the hook runs, so an override sees
                    // the signed-out state.
                    AccountManager.getInstance().clearSession();
                    LocalBaseManager.Instance.reset();
                    onAccountSessionInvalid();
                }
            }
        }
    }

    public void onAccountSessionInvalid() {

    }
}
