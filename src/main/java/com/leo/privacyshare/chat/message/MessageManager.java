/*
 * Wraps the server's REST calls as a single enum instance. Each method builds a call on the test
 * API service with the current header map, runs it on the IO scheduler and delivers the result on
 * the main thread. As a result, a subscriber's callbacks may touch views directly.
 */
package com.leo.privacyshare.chat.message;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.param.RegisterTokenParam;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.base.BaseResourceModel;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The server's messages (likes, reports, bans, ...) and the files they point at, over REST.
 */
public enum MessageManager {
    Instance;

    /**
     * The caller's subscriber receives the response; this method neither keeps nor checks it.
     */
    public void sendMessage(SendMessageParam param, XbaseSubscriber<OkJson<String>> subscriber) {
        XbaseRequestClient.Instance.getTestApiService()
                .sendMessage(XBaseHeader.Instance.getHeadersMap(), param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * fileId goes to the service unchanged; handling of an empty or unknown id is left to the
     * server and the subscriber's error path.
     */
    public void loadFileDetail(String fileId, XbaseSubscriber<OkJson<BaseResourceModel>> subscriber) {
        XbaseRequestClient.Instance.getTestApiService()
                .getFile(XBaseHeader.Instance.getHeadersMap(), fileId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /** Tells the server the device's push token, so that the signed-in user's pushes reach it. */
    public void registerToken(String token) {
        // The token is sent as given.
        RegisterTokenParam param = new RegisterTokenParam();
        param.mToken = token;
        // A bare subscriber is used, so the caller never learns whether registration succeeded.
        XbaseRequestClient.Instance.getTestApiService()
                .registerToken(XBaseHeader.Instance.getHeadersMap(), param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber<OkJson<String>>());
    }
}
