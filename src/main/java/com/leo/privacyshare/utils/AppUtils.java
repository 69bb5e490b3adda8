package com.leo.privacyshare.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.leo.imageloader.DisplayImageOptions;
import com.leo.privacyshare.R;
import com.leo.privacyshare.ui.activity.HomeActivity;

public class AppUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Offers the text to the apps that take plain text; the result comes back to the activity
     * under requestCode.
     */
    public static void shareText(Activity activity, String text, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    /**
     * Pictures shown as they are: kept in memory and on disk, turned as their EXIF data says.
     */
    public static DisplayImageOptions getDisplayOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Members' avatars: a plain placeholder while loading, kept in memory and on disk.
     */
    public static DisplayImageOptions getAvatarOptions() {
        return ImageOptions.cached(R.drawable.default_avatar);
    }

    /**
     * Opens the home screen on the given tab (1: messages).
     */
    public static void openPanel(Activity activity, int panel) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("choose_tab", panel);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
