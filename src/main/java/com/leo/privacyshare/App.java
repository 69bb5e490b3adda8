package com.leo.privacyshare;

import android.app.Application;

import com.leo.network.XBaseHeader;
import com.leo.privacyshare.utils.AppUtils;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        XBaseHeader.Instance.setVersionCode(String.valueOf(AppUtils.getVersionCode(this)));
    }
}
