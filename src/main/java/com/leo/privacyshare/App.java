/*
 * Application that holds a static reference to itself, sets up shared services in onCreate and
 * follows its screens through activity lifecycle callbacks. onCreate sets the header version code,
 * registers the callbacks, loads pending upload tasks, configures the image loader and starts the
 * update manager. Starts and stops move a counter, so isForeground is true while any screen is
 * started, and each resume records that screen's class name.
 */
package com.leo.privacyshare;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.leo.analytics.update.UpdateManager;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageLoaderConfiguration;
import com.leo.imageloader.assist.QueueProcessingType;
import com.leo.imageloader.cache.CacheFileNameGenerator;
import com.leo.network.XBaseHeader;
import com.leo.privacyshare.sdk.update.UpdateUiHelper;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.ImageOptions;

public class App extends Application implements Application.ActivityLifecycleCallbacks {
    private static App instance;
    private int startedActivities;
    private String lastActivityName = "";

    public static App getInstance() {
        return instance;
    }

    /**
     * Throws a NullPointerException if called before onCreate has stored instance.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the upload tasks loaded below open their database through getContext.
        instance = this;
        XBaseHeader.Instance.setVersionCode(String.valueOf(AppUtils.getVersionCode(this)));
        registerActivityLifecycleCallbacks(this);
        // The first call also restarts every stored upload that had not failed.
        LocalBaseManager.Instance.getTasks();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(ImageOptions.getDefaultOptions())
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new CacheFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build());
        new UpdateManager(this, UpdateUiHelper.getInstance(this));
    }

    /**
     * True while one of the app's screens is started.
     */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    /**
     * The class name of the screen that was resumed last.
     */
    public String getLastActivityName() {
        return lastActivityName;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Paired with the decrement in onActivityStopped; when moving between screens the next
        // start comes before the previous stop, so the count stays above zero.
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lastActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
