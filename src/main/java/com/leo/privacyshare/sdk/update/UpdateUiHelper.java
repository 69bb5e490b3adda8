/*
 * Drives the user-facing side of the update flow. It takes update-state and download-progress
 * callbacks from an UpdateManager and, for each state, either posts a system notification, passes
 * the state to a listening UpdateActivity, or relaunches that activity. A single instance is built
 * on the application context and registers one receiver for six notification actions. Every
 * PendingIntent it makes carries a random per-instance token, and the receiver drops intents
 * without it. setManager must run before any notification or state callback, because it sets the
 * NotificationManager and the first progress notification.
 */
package com.leo.privacyshare.sdk.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;

import com.leo.analytics.update.IUIHelper;
import com.leo.analytics.update.UpdateManager;
import com.leo.privacyshare.App;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ServiceRegistry;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.NotificationUtils;
import com.leo.privacyshare.utils.PreferenceUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import com.leo.privacyshare.R;

@SuppressLint("Instantiatable")
public final class UpdateUiHelper implements IUIHelper {
    /**
     * Set lazily by getInstance, so there is one helper per process.
     */
    private static UpdateUiHelper instance = null;

    private static final String EXTRA_BROADCAST_TOKEN = "_broadcast_token_";

    /**
     * Holds 130 random bits written in base 32 and is made anew with each instance. PendingIntents
     * left from an earlier process carry an old token, so the receiver ignores them.
     */
    private final String broadcastToken = new BigInteger(130, new SecureRandom()).toString(32);

    /**
     * Always the application context when set through getInstance, so keeping it does not hold an
     * Activity alive.
     */
    private Context context = null;

    private UpdateManager updateManager = null;
    /**
     * The screen now following progress. isActivityOnTop counts it only when it is an
     * UpdateActivity.
     */
    private UpdateProgressListener listener = null;
    private NotificationManager notificationManager = null;
    /**
     * Holds whichever of the new-version or download-failed notifications was built last.
     */
    private Notification updateNotification = null;
    /**
     * Its content intent is carried into every rebuilt download notification. It must therefore be
     * built, by setManager or sendUpdateNotification, before sendDownloadNotification runs.
     */
    private Notification progressNotification = null;

    /**
     * The last type and param accepted by onNewState. onBusy and checkShowRemindNotification
     * replay them, and the IUIHelper getters return them.
     */
    private int layoutType = 0;
    private int layoutParam = 0;
    /**
     * Download progress as a whole percent from 0 to 100, recomputed in onProgress.
     */
    private int progress = 0;

    /**
     * The constructor is private, so the receiver is registered once per action, and only the
     * first time getInstance runs.
     */
    private UpdateUiHelper(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.leo.privacay.update");
        this.context.registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.leo.privacay.update.cancel");
        this.context.registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.leo.privacay.download");
        this.context.registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.leo.privacay.download.cancel");
        this.context.registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.leo.privacay.download.failed");
        this.context.registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.leo.privacay.download.failed.dismiss");
        this.context.registerReceiver(receiver, intentFilter);

    }

    /**
     * Intent equality ignores extras, so with request code 0 each action maps to one
     * PendingIntent. FLAG_UPDATE_CURRENT rewrites its extras with this instance's token, and
     * setPackage keeps the broadcast inside this app.
     */
    private PendingIntent createBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_BROADCAST_TOKEN, broadcastToken);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Synchronized so that two first callers cannot each build an instance and register the
     * receiver twice.
     */
    public static synchronized UpdateUiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateUiHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * "下载中"的通知 ID
     */
    private static final int NOTIFICATION_DOWNLOADING = 1001;

    /**
     * "有新版本"的通知 ID
     */
    private static final int NOTIFICATION_AVAILABLE = 1002;

    /**
     * "下载失败"的通知 ID
     */
    private static final int NOTIFICATION_DOWNLOAD_FAILED = 1003;

    @Override
    public void setManager(UpdateManager manager) {
        // notificationManager stays null until here, so every method that posts or cancels a
        // notification needs this call first.
        this.updateManager = manager;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String appName = context.getString(R.string.app_name);
        String msg = context.getString(2131099844, appName);
        // Tapping the first progress notification sends the download action, which reopens
        // UpdateActivity in state 2.
        PendingIntent pendingIntent = createBroadcast("com.leo.privacay.download");
        progressNotification = new NotificationCompat.Builder(context).setContentTitle(appName)
                .setContentText(msg).setContentIntent(pendingIntent)
                .setSmallIcon(2130837804).setWhen(System.currentTimeMillis()).build();
        NotificationUtils.applyIcon(progressNotification, 2130837805);
        // Assigning flags replaces any the builder set.
        progressNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
    }

    public void setListener(UpdateProgressListener listener) {
        this.listener = listener;
    }

    public void clearListener(Activity activity) {
        if (activity.equals(listener))
            listener = null;
    }

    /**
     * Rebuilt on each tick under one ID, so the notification updates in place. For example,
     * onProgress(512, 2048) arrives here as 25 and shows "25%".
     */
    public void sendDownloadNotification(int progress) {
        LogUtils.debug("UIHelper", "sendDownloadNotification called ");
        String appName = context.getString(R.string.app_name);
        String title = context.getString(2131099844, appName);
        String content = progress + "%";
        // Reuses the content intent of whichever notification last rebuilt progressNotification.
        // That may be the download or update intent, so tapping follows the most recent one.
        // Dismissing it cancels the download.
        progressNotification = new NotificationCompat.Builder(context).setContentTitle(title)
                .setContentText(content).setContentIntent(progressNotification.contentIntent)
                .setDeleteIntent(createBroadcast("com.leo.privacay.download.cancel"))
                .setSmallIcon(2130837804).setWhen(System.currentTimeMillis()).build();
        NotificationUtils.applyIcon(progressNotification, 2130837805);
        notificationManager.notify(NOTIFICATION_DOWNLOADING, progressNotification);
    }

    /**
     * Cancelling an ID with nothing posted does nothing.
     */
    public void cancelDownloadNotification() {
        notificationManager.cancel(NOTIFICATION_DOWNLOADING);
    }

    public void cancelUpdateNotification() {
        notificationManager.cancel(NOTIFICATION_AVAILABLE);
    }

    /**
     * Replaces the downloading notification with a failure notice. Tapping it reopens
     * UpdateActivity in state 8, and dismissing it cancels the download through the dismiss
     * action.
     */
    protected void showDownloadFailedNotification() {
        String appName = context.getString(R.string.app_name);
        String lblNotiMsg = context.getString(2131099840);

        PendingIntent pendingIntent = createBroadcast("com.leo.privacay.download.failed");

        PendingIntent dismissIntent = createBroadcast("com.leo.privacay.download.failed.dismiss");

        updateNotification = new NotificationCompat.Builder(context).setContentTitle(appName)
                .setContentText(lblNotiMsg).setContentIntent(pendingIntent)
                .setSmallIcon(2130837804).setWhen(System.currentTimeMillis()).build();

        updateNotification.deleteIntent = dismissIntent;
        NotificationUtils.applyIcon(updateNotification, 2130837805);
        // Assignment leaves only auto-cancel, so a tap removes the notice.
        updateNotification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.cancel(NOTIFICATION_DOWNLOADING);
        notificationManager.notify(NOTIFICATION_DOWNLOAD_FAILED, updateNotification);
    }

    /**
     * Also cancels the downloading notification, so opening the failure screen leaves no stale
     * progress row.
     */
    public void cancelDownloadFailedNotification() {
        LogUtils.info("UIHelper", "cancelDownloadFailedNotification called ...........");
        notificationManager.cancel(NOTIFICATION_DOWNLOADING);
        notificationManager.cancel(NOTIFICATION_DOWNLOAD_FAILED);
    }

    @Override
    public void onUpdateChannel(int param) {
        // Nothing to do.
    }

    /**
     * Filters a new state, then routes it. If an automatic check reports type 4 and the new
     * version name matches the installed one, ignoring case, the update is cancelled and the state
     * is not stored. Otherwise the state is stored and shown when the user asked, when param is 3,
     * or when enough time has passed since the last shown state. For example, a gap of 46,800,000
     * ms passes the 43,200,000 ms limit, but 40,000,000 ms does not.
     */
    @Override
    public void onNewState(int type, int param) {
        LogUtils.debug("UIHelper", "onNewState, type=" + type + "; param=" + param);
        if (4 == type && !updateManager.isFromUser()) {
            String currentVersionName = AppUtils.getVersionName(context);
            String newVersionName = updateManager.getVersion();
            LogUtils.debug("UIHelper", "currentVersionName=" + currentVersionName
                    + "; newVersionName=" + newVersionName);
            if (currentVersionName.equalsIgnoreCase(newVersionName)) {
                LogUtils.debug("UIHelper", "ignore this auto-check update");
                updateManager.onCancelUpdate();
                return;
            }
        }

        this.layoutType = type;
        this.layoutParam = param;
        // 用户主动检查、距上次提示超过 12 小时，或 param 为 3 时才提示
        if (updateManager.isFromUser()
                || new Date().getTime() - PreferenceUtils.getLong("update.show.time") > 43200000L
                || param == 3) {
            // An automatic type-4 result while unlocked becomes a notification. Every other case
            // that passes the gate goes through showUI.
            if (4 == type && !isLocked() && !updateManager.isFromUser())
                sendUpdateNotification();
            else
                showUI(type, param);
            // The timestamp is written only when the gate passed, so a state the gate skipped does
            // not restart the wait.
            PreferenceUtils.put("update.show.time", new Date().getTime());
        } else if (type == 0) {
            showUI(type, param);
        }

    }

    /**
     * Posts the new-version notice. A tap sends the update action, and a swipe sends
     * update.cancel, which calls onCancelUpdate.
     */
    private void sendUpdateNotification() {
        if (!updateManager.isFromUser())
            LogUtils.debug("UIHelper", "sendUpdateNotification");
        String appName = context.getString(R.string.app_name);
        String title = context.getString(2131100070, appName);
        String info = context.getString(2131100079, updateManager.getVersion());
        PendingIntent pendingIntent = createBroadcast("com.leo.privacay.update");
        PendingIntent cancelIntent = createBroadcast("com.leo.privacay.update.cancel");
        updateNotification = new NotificationCompat.Builder(context).setContentTitle(title)
                .setContentText(info).setDeleteIntent(cancelIntent)
                .setSmallIcon(2130837804).setWhen(System.currentTimeMillis())
                .setAutoCancel(true).setContentIntent(pendingIntent).build();
        // Built but not posted. It only seeds the content intent for later download notifications.
        progressNotification = new NotificationCompat.Builder(context).setContentTitle(title)
                .setContentText(info).setContentIntent(pendingIntent)
                .setSmallIcon(2130837804).setWhen(System.currentTimeMillis()).build();
        notificationManager.notify(NOTIFICATION_AVAILABLE, updateNotification);
    }

    private void checkShowRemindNotification() {
        LogUtils.debug("UIHelper", "checkShowRemindNotification");
        // Uses the stored state rather than any arguments of the call that led here.
        relaunchActivity(layoutType, layoutParam, true);
    }

    /**
     * Returns true only when the lock reports locked, the listener is an UpdateActivity, and the
     * app's last recorded activity name equals that listener's class name. Every other case
     * returns false.
     */
    @SuppressLint("NewApi")
    private boolean isActivityOnTop() {
        if (!isLocked())
            return false;

        if ((null == listener) || !(listener instanceof UpdateActivity)) {
            return false;
        }

        UpdateActivity curActivity = (UpdateActivity) listener;

        String lastActivityName = App.getInstance().getLastActivityName();
        LogUtils.debug("UIHelper", "lastActivityName = " + lastActivityName);

        return lastActivityName.equals(curActivity.getClass().getName());
    }

    private static boolean isLocked() {
        // Looked up on each call, so the result reflects the lock state at that moment.
        LockManager lock = (LockManager) ServiceRegistry.getManager("mgr_lock");
        return lock.isLocked();
    }

    /**
     * The percent from the latest onProgress, or 0 before the first call.
     */
    public int getProgress() {
        return progress;
    }

    public int getTotalSize() {
        // Delegates to the manager, so setManager must have run.
        return updateManager.getTotalSize();
    }

    /**
     * Computes the percent in long, so progress 30,000,000 of 60,000,000 gives 3,000,000,000 /
     * 60,000,000 = 50 without overflowing int. A zero total yields 0. Below 100, the notification
     * is shown unless the activity is on top, and the listener gets the raw counts. At exactly
     * 100, the notification is removed and the listener gets state 100.
     */
    @Override
    public void onProgress(int progress, int total) {
        this.progress = (total == 0 ? 0 : (int) (100L * progress / total));
        if (this.progress != 100) {
            if (!isActivityOnTop()) {
                LogUtils.debug("UIHelper", "sendDownloadNotification in onProgress of UIHelper");
                sendDownloadNotification(this.progress);
                if (listener != null)
                    listener.onDownloadNotificationShown();
            } else {
                // Removed while the activity is in front, and posted again on the next tick once
                // it is not.
                cancelDownloadNotification();
            }

            // The raw counts are forwarded, not the percent.
            if (listener != null)
                listener.onProgress(progress, total);
        } else {
            cancelDownloadNotification();
            if (listener != null)
                listener.onStateChanged(100, 0);
        }
    }

    /**
     * Has three routes. If the activity is on top and a listener exists, the state goes to the
     * listener, except that a user-started type 0 relaunches the activity. If locked or
     * user-started, the activity is relaunched with the stored state. Otherwise only type 4 and
     * type 8 post notifications, and other types are dropped, so an automatic type 8 while
     * unlocked posts the failure notice.
     */
    private void showUI(int type, int param) {
        LogUtils.debug("UIHelper", "showUI, type=" + type + "; param=" + param + "; listener="
                + listener);
        if (isActivityOnTop() && listener != null) {
            LogUtils.debug("UIHelper", "activity on top");
            if (0 == type && updateManager.isFromUser())
                checkShowRemindNotification();
            else
                listener.onStateChanged(type, param);
        } else if (isLocked()
                || updateManager.isFromUser()) {
            checkShowRemindNotification();
        } else {
            switch (type) {
                case 4:
                    sendUpdateNotification();
                    break;
                case 8:
                    showDownloadFailedNotification();
                    break;
            }
        }
    }

    /**
     * Starting from the application context requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP with
     * SINGLE_TOP brings an existing UpdateActivity forward with the new extras instead of stacking
     * a copy. showRemind only affects logging.
     */
    private void relaunchActivity(int type, int param, boolean showRemind) {
        LogUtils.debug("UIHelper", "relaunchActivity type=" + type + "; param=" + param);

        if (!updateManager.isFromUser() && showRemind) {
            LogUtils.debug("UIHelper", "relaunchActivity");
        }

        Intent intent = new Intent();
        intent.setClass(context, UpdateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("_layout_type_", type);
        intent.putExtra("_layout_param_", param);

        // The failure screen clears both download notifications before it opens.
        if (8 == type) {
            cancelDownloadFailedNotification();
        }

        context.startActivity(intent);
    }

    @Override
    public int getLayoutType() {
        return layoutType;
    }

    @Override
    public int getLayoutParam() {
        return layoutParam;
    }

    @Override
    public void onBusy() {
        // Replays the last stored state.
        showUI(layoutType, layoutParam);
    }

    /**
     * Handles the six notification actions, and intents without this instance's token return
     * before anything changes. Tapped notices record the state in the lock manager and reopen
     * UpdateActivity: update as type 4 and download as type 2, both with the release type, and
     * failed as type 8 with param 0. Update cancel, download cancel and failure dismiss cancel in
     * the manager and send the listener state 100.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.debug("UIHelper", "onReceive action =" + action);
            if (!broadcastToken.equals(intent.getStringExtra(EXTRA_BROADCAST_TOKEN))) {
                return;
            }
            LockManager lockManager = (LockManager) ServiceRegistry.getManager("mgr_lock");
            try {
                if (action.equals("com.leo.privacay.update")) {
                    notificationManager.cancel(NOTIFICATION_AVAILABLE);
                    LogUtils.debug("UIHelper", "recevie UPDATE_NOTIFICATION_ID");
                    lockManager.setUpdateState(4, updateManager.getReleaseType());
                    relaunchActivity(4, updateManager.getReleaseType(),
                            false);
                } else if (action.equals("com.leo.privacay.update.cancel")) {
                    updateManager.onCancelUpdate();
                    if (listener != null)
                        listener.onStateChanged(100, 0);
                } else if (action.equals("com.leo.privacay.download")) {
                    LogUtils.debug("UIHelper", "recevie UPDATE_NOTIFICATION_ID");
                    lockManager.setUpdateState(2, updateManager.getReleaseType());
                    relaunchActivity(2,
                            updateManager.getReleaseType(), false);
                } else if (action.equals("com.leo.privacay.download.cancel")) {
                    updateManager.onCancelDownload();
                    if (listener != null)
                        listener.onStateChanged(100, 0);
                } else if (action.equals("com.leo.privacay.download.failed")) {
                    lockManager.setUpdateState(8, 0);
                    relaunchActivity(8, 0, false);
                } else if (action.equals("com.leo.privacay.download.failed.dismiss")) {
                    updateManager.onCancelDownload();
                    if (listener != null)
                        listener.onStateChanged(100, 0);
                }
            } catch (NullPointerException e) {
                // Reached by a NullPointerException anywhere above, such as from updateManager
                // before setManager has run. The broadcast is then dropped.
                e.printStackTrace();
            }
        }
    };

}
