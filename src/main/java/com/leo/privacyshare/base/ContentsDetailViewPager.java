/*
 * Shows a base's files (images, GIFs and videos) as full-screen swipeable pages, with a title bar
 * and a bottom bar that show the current file's uploader, time, description and its like, save and
 * share counts. When the "from" extra is 0, the pages come from BaseManager's detail list and more
 * pages are fetched as the last one is reached; any other value loads one file by id through
 * MessageManager. items and imageUrls stay index-aligned: the adapter counts imageUrls, the pages
 * and bindCurrentItem read items, and position is the page on screen. Video pages register a
 * ViewHolder in holders, which DownloadListener updates while BaseManager downloads the file, and
 * preloadNext starts the next video on Wi-Fi. Removed or missing files set resultDeleted and
 * load-more sets resultChanged, which applyResult turns into result code 3002 or 3003 when the
 * screen closes.
 */
package com.leo.privacyshare.base;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.leo.bus.RxBus;
import com.leo.bus.event.BaseDeletedEvent;
import com.leo.imageloader.DisplayImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FadeInBitmapDisplayer;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadingListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.MessageContent;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.MainThreadHelper;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.message.MessageManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ServiceRegistry;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.DisplayUtils;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.NetworkUtils;
import com.leo.privacyshare.utils.SizeFormatter;
import com.leo.privacyshare.utils.TimeUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.videoplayer.VideoPlayer;
import com.leo.privacyshare.widget.ActionMenu;
import com.leo.privacyshare.widget.LeoViewPager;
import com.leo.privacyshare.widget.RoundProgressBar;
import com.leo.privacyshare.widget.SharePopup;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.InviteDialog;
import com.leo.privacyshare.widget.dialog.ListDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;

public class ContentsDetailViewPager extends BaseActivity implements View.OnClickListener {
    final String tag = ContentsDetailViewPager.class.getSimpleName();
    /**
     * The "from" extra value that selects list mode. It is also the default when the extra is
     * absent, so a plain launch opens list mode. Any other value opens a single file by id.
     */
    private final int defaultFrom = 0;
    LeoViewPager viewPager;
    ContentsPagerAdapter pagerAdapter;
    /**
     * Index of the page on screen, into both items and imageUrls. onCreate clamps it,
     * onPageSelected sets it, and postDeleteCheck moves it back when the last page is removed.
     */
    int position = 0;
    /**
     * One URL per item at the same index: the thumbnail for a video and the file itself otherwise.
     * Its size is the adapter's page count.
     */
    ArrayList<String> imageUrls = new ArrayList<>();
    List<BaseItem> items = new ArrayList<>();
    /**
     * Holder of the page that instantiateItem built most recently. Because the pager builds
     * neighbours too, this is not always the page on screen.
     */
    private ViewHolder currentHolder;
    RelativeLayout bottomBar;
    ImageView backButton;
    ImageView moreButton;
    TextView descriptionText;
    TextView captionText;
    private TextView timeText;
    TextView likeCountText;
    private TextView collectCountText;
    private TextView shareCountText;
    private TextView authorNameText;
    private ImageView authorAvatarImage;
    ImageView likeAnimIcon;
    ImageView likeIcon;
    private RelativeLayout shareButton;
    private RelativeLayout chatButton;
    private RelativeLayout titleBar;
    private RelativeLayout likeButton;
    private RelativeLayout collectButton;
    private View currentPageView;
    private AnimationDrawable likeAnimation;
    private Animation enterAnimation;
    private ActionMenu popupMenu;
    private ConfirmDialog confirmDialog;
    private InviteDialog likePromptDialog;
    private ListDialog reportDialog;
    private ListDialog muteDialog;
    Animation moveAnimation;
    Animation fadeAnimation;
    AnimationSet moveFadeAnimation;
    private ScaleAnimation scaleAnimation;
    private SharePopup sharePopup;

    private Subscription deletedSubscription;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private View anchorView;

    private Intent launchIntent;

    private GifDrawable currentGif;
    /**
     * Written by getVideoFile each time it resolves an item's video path.
     */
    private String videoFileName = "";
    /**
     * Result of the last downloadFile call made by loadCurrent.
     */
    private boolean downloading = false;

    /**
     * Decoded GIFs keyed by image URI. They are held through soft references so the collector can
     * free them under memory pressure, and onDestroy recycles any that are still reachable.
     */
    private HashMap<String, SoftReference<GifDrawable>> gifCache = new HashMap<>();

    private String baseName = "";
    String baseId = "";
    /**
     * Next detail page to fetch. An empty or null value means there are no more pages, and
     * loadMoreIfNeeded then stops.
     */
    private String nextPageUrl = "";
    private boolean isOwner = false;
    /**
     * True while a page request is in flight, so that loadMoreIfNeeded sends only one. It is also
     * set at start when the manager is already loading detail pages.
     */
    private boolean loadingMore = false;

    private List<String> menuItems = new ArrayList<>();
    /**
     * File URLs of video downloads in flight. The collect button refuses an item whose file is
     * listed here, and completion, error or cancel removes the URL.
     */
    private Set<String> downloadingIds = new HashSet<>();
    /**
     * Holders of video pages keyed by page index and filled by instantiateItem. Download callbacks
     * use the entry for their index to reach the page currently built for it, even when that page
     * was built after the download started.
     */
    private HashMap<Integer, ViewHolder> holders = new HashMap<>();
    private int fromType = 0;
    boolean resultDeleted = false;
    private boolean resultChanged = false;
    /**
     * Set once the single-file request has answered. From then on, onResume in single-file mode
     * may call loadCurrent because items holds that file.
     */
    boolean needsRefresh = false;
    /**
     * When set, onResume asks the lock manager for a check with request code 514. onActivityResult
     * finishes the screen with result 769 if that check does not return OK.
     */
    private boolean isPrivate = false;

    /**
     * Builds new options on each call: a drawable shown while loading, caching in memory and on
     * disk, a 500 ms fade-in, EXIF orientation, and RGB_565 bitmaps, which use 2 bytes per pixel
     * instead of 4.
     */
    private DisplayImageOptions displayOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(2130838003)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * The bottom bar's visibility is the toggle state for all four views. Showing sets each view
     * visible and animates its alpha to 1. Hiding starts the alpha animations, then sets all four
     * GONE in the same pass. Both branches remove any pending hideBarsRunnable so that a delayed
     * hide cannot undo the toggle.
     */
    private void toggleBars() {
        if (bottomBar.getVisibility() != View.VISIBLE) {
            // 显示
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.animate().alpha(1).setDuration(300).start();
            backButton.setVisibility(View.VISIBLE);
            backButton.animate().alpha(1).setDuration(300).start();
            moreButton.setVisibility(View.VISIBLE);
            moreButton.animate().alpha(1).setDuration(300).start();
            titleBar.setVisibility(View.VISIBLE);
            titleBar.animate().alpha(1).setDuration(300).start();
            handler.removeCallbacks(hideBarsRunnable);
        } else if (bottomBar.getVisibility() == View.VISIBLE) {
            // 隐藏
            handler.removeCallbacks(hideBarsRunnable);
            bottomBar.animate().alpha(0).setDuration(300).start();
            backButton.animate().alpha(0).setDuration(300).start();
            moreButton.animate().alpha(0).setDuration(300).start();
            backButton.setVisibility(View.GONE);
            titleBar.animate().alpha(0).setDuration(300).start();
            titleBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Read by onPageSelected and adHeadClickListener. toggleBars and hideBars do not change it.
     */
    private boolean barsHidden = false;

    /**
     * Changes only the flag and touches no views.
     */
    private void setBarsHiddenFlag(boolean hidden) {
        barsHidden = hidden;
    }

    /**
     * The back button is always shown. hidden decides whether the bottom bar and the more button
     * are removed or faded back in. The title bar is left as it is.
     */
    private void setBarsHidden(boolean hidden) {
        barsHidden = hidden;
        backButton.setVisibility(View.VISIBLE);
        backButton.animate().alpha(1).setDuration(300).start();
        if (hidden) {
            bottomBar.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.animate().alpha(1).setDuration(300).start();
            moreButton.setVisibility(View.VISIBLE);
            moreButton.animate().alpha(1).setDuration(300).start();
        }
    }

    /**
     * Opens this app's store page by its package name, first through the market: scheme. Only when
     * no activity handles that scheme does it fall back to the web page. Like the other methods
     * here that leave for another app, it first calls the lock manager's skipNextLock.
     */
    private void openRatingPage() {
        ((LockManager) ServiceRegistry.getManager("mgr_lock")).skipNextLock();
        String appPackage = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }

    /**
     * One ConfirmDialog is reused across calls, and its title, text and listener are reset each
     * time. Only a click reported as which == 1 acts. That click goes to facebookPageListener,
     * which opens the page and dismisses this dialog.
     */
    private void showFeedbackDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
        }
        confirmDialog.setTitleText(getString(2131100054));
        confirmDialog.setContentText(getString(2131100053));
        confirmDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onClick(int which) {
                if (which == 1) {
                    facebookPageListener.onClick(null);
                }
            }
        });
        confirmDialog.show();
    }


    /**
     * Opens a fixed page instead of sharing content. When the app package is installed, the intent
     * targets its URI handler component explicitly. Otherwise the page's web address is opened in
     * any handler. A failure to start is swallowed in both branches. intent is set in both
     * branches, so the final log line always has a value to print.
     */
    private void shareToFacebook() {
        ((LockManager) ServiceRegistry.getManager("mgr_lock")).skipNextLock();
        boolean whetherInstalled = AppUtils.isAppInstalled(ContentsDetailViewPager.this, "com.facebook.katana");
        Intent intent = null;
        if (whetherInstalled) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("fb://page/1000000000000000/?fref=ts"));
            intent.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.IntentUriHandler"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.facebook.com/Example-Page-1000000000000000/?fref=ts"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
            }
        }
        LogUtils.debug(tag, "facebook, url: " + intent.toURI());
    }


    /**
     * Sends url as plain text to the WhatsApp package, through the system chooser.
     */
    private void shareToWhatsApp(String url) {
        ((LockManager) ServiceRegistry.getManager("mgr_lock")).skipNextLock();

        Intent wp = new Intent(Intent.ACTION_SEND);
        wp.setType("text/plain");
        wp.setPackage("com.whatsapp");
        wp.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(wp, "Share with"));
    }

    /**
     * timeToMute is passed through unchanged: -1 from the plain delete, and 7, 30 or 0 from the
     * mute menu. Both ok and reason "404" end in postDeleteCheck, which removes the page at
     * position when the reply arrives. "401" and every other failure only show a toast and keep
     * the page.
     */
    private void deleteFile(String fileId, int timeToMute, String baseId, String fileOwnerId) {
        BaseManager.getInstance().deleteFile(fileId, timeToMute, baseId, fileOwnerId, new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> okJson) {
                super.onNext(okJson);
                if (okJson.ok) {
                    postDeleteCheck();
                } else if ("401".equals(okJson.reason)) {
                    ToastUtils.show(2131099734);
                } else if ("404".equals(okJson.reason)) {
                    postDeleteCheck();
                } else {
                    ToastUtils.show(2131099825);
                }
            }
        });
    }

    /**
     * Follows one BaseManager download for the item at position. holder is the page's holder when
     * the download starts, or null if that page was not built yet. The completed and progress
     * branches look in holders again, so a page built later still shows the result.
     */
    final class DownloadListener implements DownloadTask.DownloadListener {
        private int position;
        private ViewHolder holder;

        public DownloadListener(ViewHolder holder, int position) {
            this.position = position;
            this.holder = holder;
        }

        /**
         * Each branch compares task's URL with the file of the item now at position. The list can
         * be rebuilt by load-more or deletion while a download runs, so the index alone does not
         * identify the file.
         */
        @Override
        public void onDownloadUpdate(DownloadTask task) {
            if (task.getStatus() == DownloadTask.Status.COMPLETED) {
                // Only a video whose file still matches is finished here. A completion for a file
                // that has moved to another index is ignored.
                if (items.get(position).type == BaseItem.ItemType.VIDEO && items.get(position).file.equals(task.getUrl())) {
                    // The page may have been created, or rebuilt by a load-more, since the download
                    // started: the shown page's holder is looked up in holders (video pages only).
                    if (holders.get(position) != null) {
                        holder = holders.get(position);
                    }
                    if (holder != null) {
                        holder.progressBar.setProgress(100);
                        holder.progressBar.setVisibility(View.INVISIBLE);
                        holder.downloadButton.setVisibility(View.VISIBLE);
                    }
                    // Completion releases the manager's download slot and drops the URL before
                    // preloadNext starts the next video. Doing it in this order lets the next
                    // download start.
                    BaseManager.getInstance().releaseDownload();
                    downloadingIds.remove(items.get(position).file);
                    preloadNext();
                }
            } else if (task.getStatus() == DownloadTask.Status.DOWNLOADING) {
                // A task that still reports while the manager counts no downloads is cancelled.
                // The rest of this update still runs.
                if (BaseManager.getInstance().getDownloadingCount() == 0) {
                    task.cancel();
                }
                // Updates with zero sizes are skipped. This avoids dividing by zero and leaves the
                // bar alone until the task knows both lengths. An update for a file that no longer
                // sits at position is also skipped.
                if (task.getDownloadedSize() == 0 || task.getTotalSize() == 0 || !(items.get(position).file.equals(task.getUrl()))) {
                    return;
                }
                // Whole percent. For example, 3,500,000 of 7,000,000 bytes gives 3,500,000 * 100 /
                // 7,000,000 = 50.
                long progress = task.getDownloadedSize() * 100 / task.getTotalSize();
                LogUtils.debug(tag, "progress == " + progress);

                // A holder given at creation is kept here. Only a null one is looked up in
                // holders, unlike the completed branch, which prefers the holders entry.
                if (holder == null) {
                    holder = holders.get(position);
                }
                if (holder != null && holder.progressBar != null) {
                    holder.progressBar.setProgress((int) progress);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            } else if (task.getStatus() == DownloadTask.Status.ERROR) {
                // When the failed URL is this item's file, the bar is hidden and the error icon
                // shown. Otherwise the bar is made visible again and the icon removed.
                if (items.get(position).file.equals(task.getUrl())) {
                    if (holder != null) {
                        holder.progressBar.setVisibility(View.INVISIBLE);
                        holder.errorIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder != null) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.errorIcon.setVisibility(View.GONE);
                    }
                }
                // Both error branches release the manager's download slot and drop the URL from
                // the in-flight list, so the item can be collected or downloaded again.
                BaseManager.getInstance().releaseDownload();
                downloadingIds.remove(task.getUrl());
            }
        }
    }

    /**
     * Views of one page that download progress and the play button change. Image pages fill a
     * holder as well, but only video pages store theirs in holders.
     */
    final class ViewHolder {
        RoundProgressBar progressBar;
        View downloadButton;
        View errorIcon;
        View durationLayout;
        TextView durationText;
        TextView sizeText;
    }

    /**
     * List mode copies BaseManager's detail items. It finishes when there are none, and otherwise
     * reads the base extras, clamps position and builds the views at once. Single-file mode builds
     * the views only when loadFileDetail answers, so until then no views are bound and onResume
     * waits on needsRefresh. Both modes subscribe to BaseDeletedEvent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2130903096);
        // Loaded and given a linear interpolator, so its progress is even over its whole duration.
        enterAnimation = AnimationUtils.loadAnimation(this, 2130968588);
        LinearInterpolator lin = new LinearInterpolator();
        enterAnimation.setInterpolator(lin);
        launchIntent = getIntent();
        fromType = launchIntent.getIntExtra("from", defaultFrom);
        if (fromType == defaultFrom) {
            // If the manager is still fetching detail pages, loadingMore is set so that
            // loadMoreIfNeeded does not start a second request for the same page.
            synchronized (this) {
                if (BaseManager.getInstance().isLoadingDetail()) {
                    loadingMore = true;
                }
            }
            if (launchIntent != null) {
                List<BaseItem> info = BaseManager.getInstance().getDetailItems();
                setItems(info);
                if (items.size() == 0) {
                    finishActivity();
                } else {
                    // max is the last page index, and a larger "pos" extra is clamped to it. For
                    // example, pos 12 with 10 items gives position 9.
                    int max = imageUrls.size() - 1;
                    position = launchIntent.getIntExtra("pos", 0);
                    baseName = launchIntent.getStringExtra("base_name");
                    baseId = launchIntent.getStringExtra("base_id");
                    nextPageUrl = launchIntent.getStringExtra("base_next_url");
                    isOwner = launchIntent.getBooleanExtra("isOwner", false);
                    isPrivate = launchIntent.getBooleanExtra("isPrivate", false);
                    if (position >= max) {
                        position = max;
                    }
                    // initViews must run before bindCurrentItem, because bindCurrentItem writes
                    // into the views that initViews finds.
                    initViews();
                    bindCurrentItem();
                    if (items.get(position).type == BaseItem.ItemType.VIDEO) {
                        LogUtils.debug(tag, "this is vid");
                    } else if (items.get(position).type == BaseItem.ItemType.IMAGE) {
                        LogUtils.debug(tag, "this is pic");
                    }
                }
            }
        } else {
            // Single-file mode reads extras under other names ("fileid", "basename", "baseid")
            // than list mode does.
            String fileId = launchIntent.getStringExtra("fileid");
            LogUtils.debug(tag, "fileid = " + fileId);
            baseName = launchIntent.getStringExtra("basename");
            baseId = launchIntent.getStringExtra("baseid");
            MessageManager.Instance.loadFileDetail(fileId, new XbaseSubscriber<OkJson<BaseResourceModel>>() {

                // On success the file becomes the only item, and the avatar shown is the signed-in
                // account's. On failure an empty item marked pinned with an empty URL is used
                // instead. instantiateItem draws it with the deleted-file layout, and share, like
                // and collect refuse it.
                @Override
                public void onNext(OkJson<BaseResourceModel> modelOkJson) {
                    super.onNext(modelOkJson);
                    if (modelOkJson.ok && modelOkJson.data != null) {
                        BaseItem item = new BaseItem(modelOkJson.data);
                        String avatar = AccountManager.getInstance().getAvatar();
                        item.avatar = avatar;
                        items.clear();
                        items.add(item);
                        if (item.type == BaseItem.ItemType.VIDEO) {
                            LogUtils.debug(tag, "this is vid");
                        } else if (item.type == BaseItem.ItemType.IMAGE) {
                            LogUtils.debug(tag, "this is pic");
                        }
                        // Picks the page URL the same way setItems does: the thumbnail for a video
                        // and the file otherwise.
                        if (items.get(0).type == BaseItem.ItemType.VIDEO) {
                            imageUrls.add(items.get(0).thumbnail);
                        } else {
                            imageUrls.add(items.get(0).file);
                        }
                        initViews();
                        bindCurrentItem();
                    } else {
                        BaseItem item = new BaseItem();
                        item.pinned = true;
                        item.file = "";
                        imageUrls.add("");
                        items.add(item);
                        initViews();
                        bindCurrentItem();
                    }
                    // needsRefresh lets later onResume calls run loadCurrent. loadCurrent also
                    // runs here because onResume has usually already passed by the time the reply
                    // arrives.
                    needsRefresh = true;
                    loadCurrent();
                }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    // a failed request shows the same placeholder as a failed reply
                    onNext(new OkJson<BaseResourceModel>());
                }
            });
        }

        Analytics.onEvent("content_show");
        // Deletion events are delivered on the main thread. Only an event whose base id equals
        // this screen's baseId closes the screen. onDestroy unsubscribes.
        deletedSubscription = RxBus.getInstance()
                .ofType(BaseDeletedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseDeletedEvent>() {
                    @Override
                    public void call(BaseDeletedEvent event) {
                        if (event.getBaseId().equals(baseId)) {
                            ContentsDetailViewPager.this.finish();
                        }
                    }
                });
    }

    /**
     * Rebuilds the more-menu titles and a new SharePopup for the item at position. In list mode
     * with auth role 2 on the first cached base: if the base owner differs from the file owner,
     * the menu offers message, delete and mute; otherwise only delete. With other roles, the
     * file's own uploader gets delete, and other users and guests get report. Single-file mode
     * offers only delete.
     */
    private void setupMenus(final View anchorView) {
        menuItems.clear();
        // Captured once, so the share actions below act on the item that was bound even after a
        // swipe. The next bindCurrentItem rebuilds them for the new page.
        final int positionInBase = position;
        if (fromType == defaultFrom) {
            // The role and owner come from the first cached base, not from a lookup by baseId.
            MyBaseBean bean = BaseManager.getInstance().getCachedBases().get(0);
            if (bean.getAuthRole() == 2) {
                if (!bean.getOwnerId().equals(items.get(positionInBase).ownerId)) {
                    menuItems.add(getString(2131100021));
                    menuItems.add(getString(2131099822));
                    menuItems.add(getString(2131099824));
                } else {
                    menuItems.add(getString(2131099822));
                }
            } else {
                if (AccountManager.getInstance().isLoggedIn()) {
                    if (!AccountManager.getInstance().getAccountInfo().getUserId().equals(items.get(positionInBase).ownerId)) {
                        menuItems.add(getString(2131099993));
                    } else {
                        menuItems.add(getString(2131099822));
                    }
                } else {
                    menuItems.add(getString(2131099993));
                }

            }
        } else {
            menuItems.add(getString(2131099822));
        }
        // The ActionMenu is built once with the first anchor view. Later calls only replace its
        // entries.
        if (popupMenu == null) {
            popupMenu = new ActionMenu(anchorView, this);
        }
        List<ActionMenu.ActionMenuItem> entries = new ArrayList<>();
        for (String title : menuItems) {
            ActionMenu.ActionMenuItem entry = new ActionMenu.ActionMenuItem();
            entry.title = title;
            entries.add(entry);
        }
        // Each entry's title tells its action: message the uploader, delete, delete and mute, or
        // report (which asks a guest to log in first).
        popupMenu.setItems(entries, new AdapterView.OnItemClickListener() {
            // The chosen title is compared with the same string resources, so the order of
            // menuItems does not matter. Any title that matches none of the three checks goes to
            // report.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                popupMenu.dismiss();
                String title = menuItems.get(which);
                if (title.equals(getString(2131100021))) {
                    messageClickListener.onClick(view);
                } else if (title.equals(getString(2131099822))) {
                    deleteClickListener.onClick(view);
                } else if (title.equals(getString(2131099824))) {
                    muteClickListener.onClick(view);
                } else {
                    reportClickListener.onClick(view);
                }
            }
        });
        // A new popup is made on every call, so the share button always shows the popup for the
        // item that was bound last.
        sharePopup = new SharePopup(anchorView);
        String fileId = "";
        // If position is past the list, fileId stays empty and the link carries an empty fid.
        if (items != null && items.size() > positionInBase) {
            fileId = items.get(positionInBase).resourceId;
        }
        // The query carries bid set to baseId and fid set to the file's resource id. For example,
        // base b1 and file f9 give bid=b1&fid=f9.
        final String shareUrl = "http://api.share.example/files/web?bid=" + baseId + "&fid=" + fileId;

        sharePopup.setShareListener(new SharePopup.ShareListener() {
            // Shows the SDK share dialog with a link card, then dismisses the popup, raises the
            // local share count and reports the share to the server. The server's reply is not
            // read. shareDialog is created at the end of initViews, after the first setupMenus,
            // and it exists before any tap can reach this.
            @Override
            public void shareToFacebook() {
                String description = "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:";
                String quote = "Secret Base";
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentTitle(quote)
                        .setContentDescription(description)
                        .setContentUrl(Uri.parse(shareUrl))
                        .build();
                shareDialog.show(content);
                sharePopup.dismiss();
                incrementShareCount();
                BaseManager.getInstance().shareFile(
                        items.get(positionInBase).resourceId,
                        baseId,
                        items.get(positionInBase).ownerId,
                        new XbaseSubscriber<OkJson<String>>());
            }

            // Sends the text followed by the link on a new line. Afterwards it counts and reports
            // the share the same way as the Facebook action.
            @Override
            public void shareToWhatsapp() {
                String messageInfo = "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:\n";
                shareToWhatsApp(messageInfo + shareUrl);
                sharePopup.dismiss();
                incrementShareCount();
                BaseManager.getInstance().shareFile(
                        items.get(positionInBase).resourceId,
                        baseId,
                        items.get(positionInBase).ownerId,
                        new XbaseSubscriber<OkJson<String>>());
            }

            @Override
            public void shareToMore() {

            }
        });
    }

    /**
     * For a video, BaseManager is asked to download the current file. When a download is running,
     * the file is recorded in downloadingIds. When downloadFile returns false, the play button is
     * shown and the next video is preloaded right away. An image page goes straight to
     * preloadNext. The holder may be null while the page is not built; the listener then finds it
     * in holders later.
     */
    final void loadCurrent() {
        final int pos = position;

        if (items.get(pos).type == BaseItem.ItemType.VIDEO) {
            ViewHolder holder = holders.get(pos);

            downloading = BaseManager.getInstance().downloadFile(
                    ContentsDetailViewPager.this,
                    items.get(pos),
                    new DownloadListener(holder, pos),
                    false, pos);
            if (!downloading) {
                if (holder != null) {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                } else {
                    LogUtils.debug(tag, "isDownloading = false  viewHolder == null");
                }
                preloadNext();
            } else {
                downloadingIds.add(items.get(pos).file);
            }
        } else {
            preloadNext();
        }
    }

    /**
     * The result must be set before super finishes the activity, because a result set after finish
     * would not reach the caller.
     */
    @Override
    public void onBackPressed() {
        applyResult();
        super.onBackPressed();
    }

    /**
     * Deletion takes priority: 3002 if any file was removed or found missing, otherwise 3003 if
     * load-more added items. When neither happened, no result is set.
     */
    private void applyResult() {
        if (resultDeleted) {
            setResult(3002);
        } else if (resultChanged) {
            setResult(3003);
        }
    }

    final void finishActivity() {
        applyResult();
        finish();
    }

    /**
     * Acts only when position is the last page, a next-page URL exists and no request is in
     * flight. If BaseManager already holds more items than this screen, for example 20 against 15,
     * and the base is cached, items 15 to 19 go straight to loadMoreCallback without a request.
     * Otherwise the next page is requested.
     */
    private void loadMoreIfNeeded(int position) {
        if (loadingMore
                || TextUtils.isEmpty(nextPageUrl)
                || position + 1 != pagerAdapter.getCount()) {
            return;
        }
        List<BaseItem> managerItems = BaseManager.getInstance().getDetailItems();
        if (items.size() < managerItems.size()) {
            MyBaseBean bean = BaseManager.getInstance().findCachedBase(baseId);
            if (bean != null) {
                // Only the items past this screen's end are handed on, as a loaded page would be.
                loadMoreCallback.onSuccess(bean, managerItems.subList(items.size(), managerItems.size()));
                return;
            }
        }
        LogUtils.debug(tag, "loadMore");
        // Set before the request, so that another page change before the reply does not send the
        // request twice.
        loadingMore = true;
        BaseManager.getInstance().loadBaseDetail(nextPageUrl, loadMoreCallback);
    }

    /**
     * Both the network request and the cached shortcut in loadMoreIfNeeded end here.
     */
    BaseManager.DetailCallback loadMoreCallback = new BaseManager.DetailCallback() {
        // Appends the new items, then rebuilds both lists from a copy. setItems clears items
        // before copying from its argument, so passing items itself would leave it empty. The next
        // URL from the reply replaces nextPageUrl; an empty value stops further loading.
        @Override
        public void onSuccess(MyBaseBean info, List<BaseItem> items) {
            LogUtils.debug(tag, "load more loadSuccess");
            loadingMore = false;
            resultChanged = true;
            nextPageUrl = info.getNextUrl();
            ContentsDetailViewPager.this.items.addAll(items);
            List<BaseItem> collection = new ArrayList<>();
            collection.addAll(ContentsDetailViewPager.this.items);
            setItems(collection);
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page currently
            // alive, so the new last page gets its URL.
            pagerAdapter.notifyDataSetChanged();
        }

        // Code 410 means the base is gone: a toast is shown, then a BaseDeletedEvent is posted,
        // which this screen's own subscription answers by finishing. loadingMore stays set in that
        // case, so no further request is sent. Any other code clears it, and the next arrival at
        // the last page tries again.
        @Override
        public void onFailure(int code) {
            if (code == 410) {
                ToastUtils.show(2131099779);
                RxBus.getInstance().post(new BaseDeletedEvent(baseId));
            } else {
                loadingMore = false;
            }
        }

    };

    private BaseManager.DeleteCallback deleteCallback = new BaseManager.DeleteCallback() {
        @Override
        public void onResult(boolean success) {
            postDeleteCheck();
        }

        @Override
        public void onError(int code) {
        }
    };

    /**
     * Replaces both lists and rebuilds imageUrls index by index, so the two stay aligned. The
     * argument must not be items itself, because items is cleared before copying.
     */
    private void setItems(List<BaseItem> files) {
        items.clear();
        imageUrls.clear();
        items.addAll(files);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == BaseItem.ItemType.VIDEO) {
                imageUrls.add(items.get(i).thumbnail);
            } else {
                imageUrls.add(items.get(i).file);
            }
        }
    }

    /**
     * Finds the views, sets the listeners and attaches a new adapter. It must run before
     * bindCurrentItem, loadCurrent and the menus use these fields. The adapter is set before
     * setCurrentItem so that the pager can open on position. In list mode, load-more is checked at
     * once in case the first page shown is already the last.
     */
    final void initViews() {
        anchorView = findViewById(2131493083);
        backButton = (ImageView) findViewById(2131493026);
        titleBar = (RelativeLayout) findViewById(R.id.title);
        backButton.setOnClickListener(this);
        moreButton = (ImageView) findViewById(2131493029);
        moreButton.setOnClickListener(this);
        shareButton = (RelativeLayout) findViewById(2131493091);
        likeIcon = (ImageView) findViewById(2131493087);
        likeAnimIcon = (ImageView) findViewById(2131493088);
        shareButton.setOnClickListener(this);
        likeButton = (RelativeLayout) findViewById(2131493086);
        collectCountText = (TextView) findViewById(2131493090);
        shareCountText = (TextView) findViewById(2131493217);
        likeButton.setOnClickListener(this);
        likeCountText = (TextView) findViewById(2131493089);
        bottomBar = (RelativeLayout) findViewById(2131493092);
        chatButton = (RelativeLayout) findViewById(2131493209);
        collectButton = (RelativeLayout) findViewById(2131493058);
        collectButton.setOnClickListener(this);
        authorNameText = (TextView) findViewById(2131493212);
        authorAvatarImage = (ImageView) findViewById(2131493211);
        authorNameText.setOnClickListener(this);
        authorAvatarImage.setOnClickListener(this);
        timeText = (TextView) findViewById(R.id.time);
        descriptionText = (TextView) findViewById(2131493215);
        captionText = (TextView) findViewById(2131493214);
        viewPager = (LeoViewPager) findViewById(2131493084);
        pagerAdapter = new ContentsPagerAdapter();
        Intent intent = getIntent();
        if (intent != null) {
            intent.getBooleanExtra("need_ad", true);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        viewPager.setOnClickListener(this);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // The chat button only opens the login screen, whether or not a user is signed in.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
        if (fromType == defaultFrom) {
            loadMoreIfNeeded(position);
        }
        setupMenus(anchorView);
        // Results from the share dialog reach facebookListener through this callback manager.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, facebookListener);
    }


    /**
     * Leaving the screen cancels at most one nearby download, as cancelDownload describes.
     * onResume starts the current page's download again through loadCurrent.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelDownload();
    }

    /**
     * Clears the image loader's whole memory cache, not only this screen's images. It then
     * recycles each cached GIF that is still reachable; a reference cleared by the collector
     * returns null and is skipped. The RxBus subscription is dropped so that a later deletion
     * event does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().clearMemoryCache();
        for (String key : gifCache.keySet()) {
            SoftReference<GifDrawable> ref = gifCache.get(key);
            GifDrawable gifDrawable = ref.get();
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                gifDrawable.recycle();
            }
        }
        RxBus.getInstance().unsubscribe(deletedSubscription);
    }

    private void cancelDownload() {
        // This starts one below the current page and checks position-1, position+1 and position+2
        // in that order. With position 5 that is 4, 6, then 7. Only the first task found is
        // cancelled and released, and its URL leaves the in-flight list, as a cancelled task
        // reports nothing.
        int pos = position - 1;
        LogUtils.debug(tag, "cancelDownload  pos == " + pos);
        if (BaseManager.getInstance().getDownloadTask(pos) != null) {
            downloadingIds.remove(BaseManager.getInstance().getDownloadTask(pos).getUrl());
            BaseManager.getInstance().getDownloadTask(pos).cancel();
            BaseManager.getInstance().releaseDownload();
        } else if (BaseManager.getInstance().getDownloadTask(pos + 2) != null) {
            downloadingIds.remove(BaseManager.getInstance().getDownloadTask(pos + 2).getUrl());
            BaseManager.getInstance().getDownloadTask(pos + 2).cancel();
            BaseManager.getInstance().releaseDownload();
        } else if (BaseManager.getInstance().getDownloadTask(pos + 3) != null) {
            downloadingIds.remove(BaseManager.getInstance().getDownloadTask(pos + 3).getUrl());
            BaseManager.getInstance().getDownloadTask(pos + 3).cancel();
            BaseManager.getInstance().releaseDownload();
        }
    }

    /**
     * List mode always restarts the current page's download. Single-file mode waits for
     * needsRefresh, because items is empty until the file request answers. The condition works out
     * to fromType == defaultFrom || needsRefresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (fromType == defaultFrom || fromType != defaultFrom && needsRefresh) {
            loadCurrent();
        }
        if (isPrivate) {
            ((LockManager) ServiceRegistry.getManager("mgr_lock")).checkLock(this, 514);
        }
    }

    /**
     * The switch reads resultCode, not requestCode. 2003 is the result the collect screen returns,
     * matching the request code used to start it. Only in that case is the extras intent read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        switch (resultCode) {
            case 2003:
                // A file saved already (have_hide) is not counted again.
                if (i.getBooleanExtra("have_hide", false)) {
                    break;
                }
                // Adds one to the stored save count and shows it, for example 4 becomes 5. The
                // saved count then feeds the same rating prompt as a like does.
                final long collectCount = items.get(position).saveCount + 1;
                items.get(position).saveCount = collectCount;
                collectCountText.setText(String.valueOf(DisplayUtils.formatCount(collectCount)));
                checkVersionReset();
                showInvitePrompt();
                break;
        }
        super.onActivityResult(requestCode, resultCode, i);
        // A lock check started by onResume with request 514 that does not come back as RESULT_OK
        // (-1) closes this screen with result 769.
        if (requestCode == 514 && resultCode != -1) {
            setResult(769);
            finish();
        }
    }

    /**
     * Dispatches on view id, matching the views that initViews registers: back, more, share, like,
     * collect, and the author's avatar or name.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back button: sets the result, then finishes.
            case 2131493026:
                finishActivity();
                break;
            // More button: opens or closes the action menu built by setupMenus.
            case 2131493029:
                popupMenu.toggle();
                break;
            // Share button. A pinned item, marked by a failed image load or a failed single-file
            // request, cannot be shared.
            case 2131493091:
                if (!items.get(position).pinned) {
                    if (sharePopup.isShowing()) {
                        sharePopup.dismiss();
                    } else {
                        sharePopup.show();
                    }
                } else {
                    Toast.makeText(ContentsDetailViewPager.this, "File is Deleted", Toast.LENGTH_SHORT).show();
                }
                break;
            // The like button's selected state works as a busy flag: a tap while it is selected
            // does nothing. The flag is cleared on refusal in this block, or when the server
            // answers in updateLikeState.
            case 2131493086:
                if (!likeButton.isSelected()) {
                    likeButton.setSelected(true);
                    // The rating prompt counts only taps on an item not yet liked, and it counts
                    // them before the pinned, network and login checks below.
                    if (!items.get(position).liked) {
                        checkVersionReset();
                        showInvitePrompt();
                    }

                    // Pinned items refuse a like with a toast and release the busy flag.
                    if (items.get(position).pinned) {
                        Toast.makeText(ContentsDetailViewPager.this, 2131099856, Toast.LENGTH_SHORT).show();
                        likeButton.setSelected(false);
                    } else if (NetworkUtils.isNetworkAvailable()) {
                        // Guests are sent to login. The flag is released so that the button works
                        // again when they come back.
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            openLogin();
                            likeButton.setSelected(false);
                            return;
                        }

                        // Shows the overlay icon that both the like and the unlike animation use.
                        likeAnimIcon.setVisibility(View.VISIBLE);

                        // 从赞变成取消赞
                        if (items.get(position).liked) {
                            // Unlike: the main icon switches to not-liked and liked is cleared at
                            // once. The frame animation plays for 100 ms before the delayed step
                            // runs.
                            likeIcon.setImageResource(2130837845);
                            likeAnimIcon.setImageResource(2130837798);
                            likeAnimation = (AnimationDrawable) likeAnimIcon.getDrawable();
                            likeAnimation.start();
                            items.get(position).liked = false;
                            // Captured so that the delayed step updates the item that was tapped,
                            // even after a swipe during the 100 ms delay.
                            final int positionEx = position;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    likeAnimIcon.setImageResource(2130837797);

                                    // The three animations are built on first use and reused for
                                    // later unlikes. The set moves the icon down 100 px over 400
                                    // ms while it fades out over 250 ms. When the set ends, the
                                    // icon is hidden.
                                    if (moveAnimation == null) {
                                        moveAnimation = new TranslateAnimation(0, 0, 0, 100);
                                        moveAnimation.setDuration(400);
                                    }
                                    if (fadeAnimation == null) {
                                        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                                        fadeAnimation.setDuration(250);
                                    }
                                    if (moveFadeAnimation == null) {
                                        moveFadeAnimation = new AnimationSet(true);
                                        moveFadeAnimation.addAnimation(moveAnimation);
                                        moveFadeAnimation.addAnimation(fadeAnimation);
                                        moveFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                likeAnimIcon.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }
                                        });
                                    }
                                    likeAnimIcon.startAnimation(moveFadeAnimation);
                                    // Shows the stored count minus one, for example 8 becomes 7.
                                    // items keeps 8 until updateLikeState records the change on
                                    // success.
                                    long likeCount = items.get(positionEx).likeCount - 1;
                                    likeCountText.setText(String.valueOf(DisplayUtils.formatCount(likeCount)));

                                    updateLikeState(
                                            items.get(positionEx).resourceId,
                                            -1,
                                            baseId,
                                            items.get(positionEx).ownerId, positionEx);
                                }
                            }, 100);

                            // Returns so that the like steps below do not run after an unlike.
                            return;
                        }
                        // Like: the icon grows from nothing to full size around its centre in 200
                        // ms. When the animation ends, the main icon shows liked and the overlay
                        // is hidden. It is built on first use and reused.
                        if (scaleAnimation == null) {
                            scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation.setDuration(200);
                            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    likeIcon.setImageResource(2130837846);
                                    likeAnimIcon.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                        ScaleAnimation animation = scaleAnimation;
                        likeAnimIcon.setImageResource(2130837846);
                        likeAnimIcon.startAnimation(animation);
                        // The shown count is the stored count plus one, while the stored value
                        // waits for the server. liked is set only after the request has been sent.
                        long likeCount = items.get(position).likeCount + 1;
                        likeCountText.setText(String.valueOf(DisplayUtils.formatCount(likeCount)));
                        updateLikeState(items.get(position).resourceId, 1, baseId, items.get(position).ownerId, position);
                        items.get(position).liked = true;
                    } else {
                        // Without a network, a toast is shown and the busy flag is released.
                        ToastUtils.show(2131099947);
                        likeButton.setSelected(false);
                    }
                }
                break;
            // Collect needs login. A video whose file is still downloading, or a pinned item, is
            // refused with a toast.
            case 2131493058:
                if (AccountManager.getInstance().isLoggedIn()) {
                    if (downloadingIds.contains(items.get(position).file)) {
                        Toast.makeText(ContentsDetailViewPager.this, getString(2131099845), Toast.LENGTH_SHORT).show();
                    } else if (items.get(position).pinned) {
                        Toast.makeText(ContentsDetailViewPager.this, 2131099856, Toast.LENGTH_SHORT).show();
                    } else {
                        // In single-file mode the only item is added to BaseManager's pending
                        // items before the collect screen opens. In list mode only pos identifies
                        // it.
                        if (fromType != defaultFrom) {
                            BaseManager.getInstance().getPendingItems().add(items.get(0));
                        }
                        Intent intent = new Intent(ContentsDetailViewPager.this, ChooseClassifyActivity.class);
                        LogUtils.debug(tag, "isPrivate == " + isPrivate);
                        intent.putExtra("base_name", baseName);
                        intent.putExtra("pos", position);
                        intent.putExtra("base_id", baseId);
                        intent.putExtra("isPrivate", isPrivate);
                        // Request code 2003 matches the result code that onActivityResult handles.
                        startActivityForResult(intent, 2003);
                    }
                } else {
                    openLogin();
                }
                break;
            // The author's avatar or name opens the member page. It is built from the item's
            // uploader id, name and avatar, and isOwner is sent as the admin flag.
            case 2131493211:
            case 2131493212:
                Analytics.onEvent("content_autor_cli");
                Intent intent = new Intent(ContentsDetailViewPager.this, MembersAccountActivity.class);
                BaseMemberBean memberInfo = new BaseMemberBean();
                BaseItem item = items.get(position);
                memberInfo.uid = item.ownerId;
                memberInfo.name = item.owner;
                memberInfo.avatar = item.avatar;
                intent.putExtra("bean", memberInfo);
                intent.putExtra("basename", baseName);
                intent.putExtra("base_id", baseId);
                intent.putExtra("isadmin", isOwner);
                startActivity(intent);
                Analytics.onEvent("content_autor_cli");
                break;
        }
    }

    /**
     * Opens the login screen for a result with request code 10001, using its own enter and exit
     * transitions.
     */
    private void openLogin() {
        startActivityForResult(new Intent(ContentsDetailViewPager.this, LoginSignupGuidActivity.class), 10001);
        overridePendingTransition(2130968606, 2130968607);
    }

    /**
     * type is 1 for like and -1 for unlike. On success the stored count moves by one and, for a
     * like, a message may be sent to the owner. On failure liked goes back to its previous value;
     * both outcomes clear the like button's busy flag. position is the item's page when the request
     * was made, so a reply after a swipe still updates that item.
     */
    final void updateLikeState(String id, final int type, String baseId, String ownerId, final int position) {
        BaseManager.getInstance().likeFile(id, type, baseId, ownerId, new XbaseSubscriber<OkJson<String>>() {
            // On success the stored liked flag is set again to match the request, and the busy
            // flag is cleared in every branch. A like also sends a message to the uploader, which
            // sendLikeMessage skips for the user's own files.
            @Override
            public void onNext(OkJson<String> stringOkJson) {
                super.onNext(stringOkJson);
                if (stringOkJson.ok) {
                    switch (type) {
                        case -1:
                            long likeCount = items.get(position).likeCount - 1;
                            items.get(position).likeCount = likeCount;
                            items.get(position).liked = false;
                            likeButton.setSelected(false);
                            break;

                        case 1:
                            likeCount = items.get(position).likeCount + 1;
                            items.get(position).likeCount = likeCount;
                            items.get(position).liked = true;
                            likeButton.setSelected(false);
                            sendLikeMessage(position);
                            break;
                    }
                } else {
                    // On failure only liked is set back. The count text keeps what the tap showed
                    // until bindCurrentItem redraws it from the stored count.
                    switch (type) {
                        case -1:
                            items.get(position).liked = true;
                            likeButton.setSelected(false);
                            break;
                        case 1:
                            items.get(position).liked = false;
                            likeButton.setSelected(false);
                    }
                }
            }
        });
    }

    /**
     * Runs only while the app is not marked rated and fewer than 3 prompts have been shown. Each
     * call adds one to the stored like count, and the prompt appears when that count reaches 1, 10
     * or 20. For example, the 10th counted action shows the second prompt and raises the invite
     * count from 1 to 2, so at most three prompts appear per stored version.
     */
    private void showInvitePrompt() {
        if (!AppSettings.getInstance().isRated()) {
            int inviteCount = AppSettings.getInstance().getInviteCount();
            LogUtils.debug(tag, "inviteCount == " + inviteCount);
            if (inviteCount < 3) {
                int likeCount = (AppSettings.getInstance().getLikeCount() + 1);
                LogUtils.debug(tag, "likeCount == " + likeCount);
                AppSettings.getInstance().setLikeCount(likeCount);

                // 点赞达到这些特定件数的时候，显示推荐界面
                if (likeCount == 1 || likeCount == 10 || likeCount == 20) {
                    if (likePromptDialog == null) {
                        likePromptDialog = new InviteDialog(ContentsDetailViewPager.this);
                    }
                    likePromptDialog.setTitleText(ContentsDetailViewPager.this.getResources().getString(2131099899));
                    likePromptDialog.setContentText(ContentsDetailViewPager.this.getResources().getString(2131099900));
                    // Both buttons mark the app rated, which ends the prompts for good.
                    likePromptDialog.setButtonListeners(feedbackListener, rateListener);
                    likePromptDialog.show();
                    AppSettings.getInstance().setInviteCount(inviteCount + 1);
                }
            }
        }
    }

    /**
     * On first use the stored version code is 0, so the running code is stored. After that, a
     * different running code resets both counters. For example, stored 41 and running 42 set the
     * like and invite counts to 0 and store 42, so the prompts start over for the new version.
     */
    private void checkVersionReset() {
        int nowVersionCode = AppUtils.getVersionCode(this);
        int versionCode = AppSettings.getInstance().getVersionCode();
        if (versionCode == 0) {
            AppSettings.getInstance().setVersionCode(nowVersionCode);
        }
        if (nowVersionCode != AppSettings.getInstance().getVersionCode()) {
            AppSettings.getInstance().setLikeCount(0);
            AppSettings.getInstance().setInviteCount(0);
            AppSettings.getInstance().setVersionCode(nowVersionCode);
        }
    }

    /**
     * Report needs login; a guest is sent to the login screen instead.
     */
    private View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AccountManager.getInstance().isLoggedIn()) {
                showReportMenu();
            } else {
                openLogin();
            }
        }
    };

    /**
     * Opens a chat with the uploader of the page shown when the menu entry is chosen.
     */
    private View.OnClickListener messageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int positionInBase = position;
            startChatForOwner(positionInBase);
            Analytics.onEvent("content_message");
        }
    };

    /**
     * A plain delete passes -1 as the mute time.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int positionInBase = position;
            if (items != null && items.size() > positionInBase) {
                deleteFile(items.get(positionInBase).resourceId, -1, baseId, items.get(positionInBase).ownerId); // 删除
            }
        }
    };

    /**
     * Opens the dialog that deletes the file and mutes its uploader.
     */
    private View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMuteMenu();
            Analytics.onEvent("content_fribi");
        }
    };


    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Order matters here. loadMoreIfNeeded gets the new index as its argument before position
        // is updated. cancelDownload then runs with the new position, so it looks around the new
        // page: moving from page 4 to page 5, it checks 4, 6 and then 7. bindCurrentItem then
        // reads the new item.
        @Override
        public void onPageSelected(final int position) {
            loadMoreIfNeeded(position);

            ContentsDetailViewPager.this.position = position;
            Analytics.onEvent("content_show");
            // After the bars were hidden through setBarsHidden, a new page brings them back.
            if (barsHidden) {
                setBarsHidden(false);
            }

            // 停止上一个的下载
            cancelDownload();

            bindCurrentItem();
            final int positionInBase = position;
            // Same as loadCurrent, but the holder's progress bar and error icon are also reset to
            // match the outcome.
            if (items.get(positionInBase).type == BaseItem.ItemType.VIDEO) {
                final BaseItem item = items.get(positionInBase);
                ViewHolder viewHolder = holders.get(positionInBase);

                if (!BaseManager.getInstance().downloadFile(
                        ContentsDetailViewPager.this,
                        item,
                        new DownloadListener(viewHolder, positionInBase),
                        false,
                        positionInBase)) {
                    if (viewHolder != null) {
                        viewHolder.downloadButton.setVisibility(View.VISIBLE);
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        viewHolder.errorIcon.setVisibility(View.GONE);
                    }
                    preloadNext();
                } else {
                    downloadingIds.add(items.get(positionInBase).file);
                    if (viewHolder != null) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                preloadNext();
                items.get(positionInBase);
            }
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Changes only the local count of the current page. shareFile tells the server separately.
     */
    private void incrementShareCount() {
        int positionInBase = position;
        items.get(positionInBase).shareCount = items.get(positionInBase).shareCount + 1;
        shareCountText.setText(String.valueOf(items.get(positionInBase).shareCount));
    }

    // Starts downloading the next video in advance when on Wi-Fi
    private void preloadNext() {
        // Only the page right after position is considered. For example, on page 3 it starts item
        // 4 if that item is a video; an image there starts nothing.
        final int pos = position;
        if (NetworkUtils.isWifi() && pos + 1 < items.size()
                && items.get(pos + 1).type == BaseItem.ItemType.VIDEO) {
            // May be null when page 4 has not been built; the listener then finds the holder in
            // holders once it has been built.
            ViewHolder viewHolder = holders.get(pos + 1);
            boolean isDownloading = BaseManager.getInstance().downloadFile(
                    ContentsDetailViewPager.this,
                    items.get(pos + 1),
                    new DownloadListener(viewHolder, pos + 1),
                    false, pos + 1);
            if (!isDownloading) {
                if (viewHolder != null) {
                    viewHolder.downloadButton.setVisibility(View.VISIBLE);
                } else {
                    LogUtils.debug(tag, "isDownloading = false  viewHolder == null");
                }
            } else {
                downloadingIds.add(items.get(pos + 1).file);
                if (viewHolder != null) {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Each page is inflated fresh for its index and never reused. POSITION_NONE makes every
     * notifyDataSetChanged destroy and rebuild all live pages, and that is how deletions and
     * load-more move content. Rebuilt video pages put their new holders into holders under the
     * same index.
     */
    final class ContentsPagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Counts imageUrls, which setItems and postDeleteCheck keep the same length as items.
         */
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        /**
         * The object returned by instantiateItem is the page view itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Builds one page. A PhotoView shows images and video thumbnails, a GifImageView shows
         * GIFs, and a holder's views handle video play, progress and duration. The image loader's
         * callbacks decide which of the two image views stays visible.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int positionInBase = position;
            View imageLayout = getLayoutInflater().inflate(2130903199, null);
            // A single file that could not be loaded gets the deleted-file layout, and tapping it
            // toggles the bars.
            if (fromType != defaultFrom && items.get(0).pinned) {
                View fileDeleteLayout = imageLayout.findViewById(2131493076);
                fileDeleteLayout.setVisibility(View.VISIBLE);
                fileDeleteLayout.setOnClickListener(toggleBarsListener);
                container.addView(imageLayout);
                return imageLayout;
            }
            // An index past either list gets a bare layout with no content.
            if (positionInBase >= items.size() || positionInBase >= imageUrls.size()) {
                return imageLayout;
            }
            // A new holder is made for each page. Only video pages keep theirs in holders.
            currentHolder = new ViewHolder();
            currentHolder.progressBar = (RoundProgressBar) imageLayout.findViewById(2131493493);
            currentHolder.errorIcon = imageLayout.findViewById(2131493492);
            currentHolder.downloadButton = imageLayout.findViewById(2131493074);
            currentHolder.durationLayout = imageLayout.findViewById(2131493494);
            currentHolder.durationText = (TextView) imageLayout.findViewById(2131493495);
            currentHolder.sizeText = (TextView) imageLayout.findViewById(2131493496);

            final GifImageView gifView = (GifImageView) imageLayout.findViewById(2131493073);

            final PhotoView photoView = (PhotoView) imageLayout.findViewById(2131493070);

            final ImageView loadingView = (ImageView) imageLayout
                    .findViewById(2131493075);

            // The play button plays this page's item by index, whatever page is shown at the time
            // of the tap.
            currentHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo(positionInBase);
                }
            });

            String imageUrl = imageUrls.get(positionInBase);
            // The part before the first colon is replaced with "networkcrypto", and the rest is
            // kept from the colon on. For example, abc:/p becomes networkcrypto:/p. Every URL must
            // contain a colon; otherwise indexOf gives -1 and substring throws.
            String url = "networkcrypto" + imageUrl.substring(imageUrl.indexOf(':'));

            // A video thumbnail cannot be zoomed. If the video file is already on disk, the play
            // button shows at once; otherwise the progress bar shows and DownloadListener fills
            // it.
            if (items.get(positionInBase).type == BaseItem.ItemType.VIDEO) {
                photoView.setZoomable(false);
                holders.put(positionInBase, currentHolder);
                if (getVideoFile(items.get(positionInBase)).exists()) {
                    currentHolder.downloadButton.setVisibility(View.VISIBLE);
                    currentHolder.progressBar.setVisibility(View.GONE);
                } else {
                    currentHolder.downloadButton.setVisibility(View.GONE);
                    currentHolder.progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                currentHolder.downloadButton.setVisibility(View.GONE);
                currentHolder.progressBar.setVisibility(View.GONE);
                photoView.setZoomable(true);
            }

            // A GIF page hides the photo view from the start and shows the GIF view instead.
            if (items.get(positionInBase).type == BaseItem.ItemType.GIF) {
                photoView.setVisibility(View.GONE);
            } else {
                photoView.setVisibility(View.VISIBLE);
            }

            ImageLoader.getInstance().displayImage(
                    url,
                    photoView,
                    displayOptions(),
                    new ImageLoadingListener() {

                        // The loading indicator and the GIF view show until the load ends.
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            loadingView.setVisibility(View.VISIBLE);
                            gifView.setVisibility(View.VISIBLE);
                        }

                        // A cancelled load shows the same drawable that is used while loading.
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            loadingView.setVisibility(View.GONE);
                            photoView.setImageResource(2130838003);
                        }

                        // The list may have shrunk while the image loaded, so indexes past its end
                        // are ignored.
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (positionInBase >= items.size()) {
                                return;
                            }
                            loadingView.setVisibility(View.GONE);
                            if (items.get(positionInBase).type == BaseItem.ItemType.GIF) {

                                // A GIF is decoded from the loader's disk-cache file so that it
                                // can play as an animation. Without that file, the loaded bitmap
                                // shows as a single still frame. Each decoded GIF is also kept in
                                // gifCache so that onDestroy can recycle it.
                                File gifFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
                                if (gifFile != null) {
                                    currentGif = GifLoader.load(gifFile);
                                    if (currentGif != null) {
                                        gifView.setImageDrawable(currentGif);
                                        gifCache.put(imageUri, new SoftReference<>(currentGif));
                                    }
                                } else {
                                    gifView.setImageBitmap(loadedImage);
                                }
                                gifView.setVisibility(View.VISIBLE);
                                photoView.setVisibility(View.GONE);

                            } else {
                                gifView.setVisibility(View.GONE);
                                photoView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A FileNotFoundException marks the item pinned and sets resultDeleted, so
                        // share, like and collect refuse it and applyResult reports 3002. Any
                        // failure shows the loading drawable instead of the image.
                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                      FailReason failReason) {
                            if (failReason.getCause() instanceof FileNotFoundException && positionInBase < items.size()) {
                                LogUtils.debug(tag, "FileNotFoundException; positionInBase =" + positionInBase);
                                items.get(positionInBase).pinned = true;
                                resultDeleted = true;
                            }

                            loadingView.setVisibility(View.GONE);

                            photoView.setImageResource(2130838003);
                        }

                    });

            BaseItem item = items.get(positionInBase);
            if (item.type == BaseItem.ItemType.VIDEO) {
                if (item.videoLength > 0) {
                    currentHolder.durationLayout.setVisibility(View.VISIBLE);
                    currentHolder.durationText.setText(TimeUtils.formatDuration(item.videoLength));
                    currentHolder.sizeText.setText(SizeFormatter
                            .format(item.length));
                } else {
                    currentHolder.durationLayout.setVisibility(View.GONE);
                }
            } else {
                currentHolder.durationLayout.setVisibility(View.GONE);
            }

            // Taps on the image, and clicks on either image view, toggle the bars.
            photoView.setOnPhotoTapListener(photoTapListener);

            photoView.setOnClickListener(toggleBarsListener);
            gifView.setOnClickListener(toggleBarsListener);

            container.addView(imageLayout);
            return imageLayout;
        }

        /**
         * Records the view of the page on screen in currentPageView.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            ContentsDetailViewPager.this.currentPageView = (View) object;
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Only the view is removed. The page's holders entry stays until a page built for the same
         * index replaces it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Taps inside a zoomable photo toggle the bars.
     */
    private OnPhotoTapListener photoTapListener = new OnPhotoTapListener() {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            toggleBars();
        }
    };

    private View.OnClickListener adHeadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.info(tag, "mOnADHeadViewClickListener");
            if (barsHidden) {
                backButton.setVisibility(View.GONE);
                setBarsHiddenFlag(false);
            } else {
                setBarsHidden(true);
            }

        }
    };

    private View.OnClickListener toggleBarsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleBars();
        }
    };

    /**
     * Created with the activity, on the main thread. It runs the delayed unlike step, and
     * toggleBars and hideBars cancel hideBarsRunnable on it.
     */
    private Handler handler = new Handler();
    /**
     * Hides the bars with a fade when it runs.
     */
    Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            hideBars(false);
        }
    };

    /**
     * Fades the bottom bar, back button and more button over 300 ms, and sets them GONE only after
     * those 300 ms, so the fade can be seen. The title bar is left alone, and nothing happens when
     * the bottom bar is already hidden.
     */
    private void hideBars(boolean hideImmediately) {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideBarsRunnable);
            bottomBar.animate().alpha(0).setDuration(300).start();
            backButton.animate().alpha(0).setDuration(300).start();
            moreButton.animate().alpha(0).setDuration(300).start();
            bottomBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                }
            }, 300);
        }
    }

    /**
     * Captures position at call time and does its work on the main thread, because deleteFile
     * calls it from a network reply. If the removed page was the last one, the page before it is
     * shown: removing index 4 of 5 leaves 4 pages and shows index 3. Removing the only page
     * finishes with result 3002.
     */
    private void postDeleteCheck() {
        final int positionInBase = position;
        MainThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                // items, imageUrls and, in list mode, the manager's list are all removed at the same
                // index so they stay aligned. The adapter counts imageUrls while pages read items.
                items.remove(positionInBase);
                imageUrls.remove(positionInBase);
                // In list mode the manager's detail list loses the same index, so that a later
                // load-more shortcut compares lists of matching length.
                if (fromType == defaultFrom) {
                    BaseManager.getInstance().removeDetailItem(positionInBase);
                }
                resultDeleted = true;
                if (items.size() == 0) {
                    finishActivity();
                } else {
                    if (positionInBase == imageUrls.size()) {
                        position = position - 1;
                    }
                    // The adapter rebuilds its pages before the pager moves to position, and
                    // bindCurrentItem fills the bars only after that.
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(position);
                    bindCurrentItem();
                }
            }
        });
    }

    /**
     * Fills the title and bottom bars from the item at position: uploader, time, description,
     * counts and the like icon. It then rebuilds the menus and share popup for that item. The
     * avatar loads only when its URL differs from the last one shown, so paging through one
     * uploader's files does not load it again. currentAvatarUrl is declared at the end of the
     * class and starts as "".
     */
    final void bindCurrentItem() {
        final int position = this.position;
        BaseItem item = items.get(position);
        authorNameText.setText(item.owner);
        if (!currentAvatarUrl.equals(item.avatar)) {
            currentAvatarUrl = item.avatar;
            ImageLoader.getInstance().displayImage(item.avatar, authorAvatarImage);
        }
        // A pinned item with no upload time hides the time text.
        if (item.pinned && item.uploadTime == 0) {
            timeText.setVisibility(View.GONE);
        }
        timeText.setText(TimeUtils.formatTime(item.uploadTime));
        // The description row is hidden when empty. The caption gets the same text either way.
        if (TextUtils.isEmpty(item.description)) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setVisibility(View.VISIBLE);
        }
        descriptionText.setText(item.description);
        captionText.setText(item.description);
        likeCountText.setText(String.valueOf(DisplayUtils.formatCount(item.likeCount)));
        collectCountText.setText(String.valueOf(DisplayUtils.formatCount(item.saveCount)));
        shareCountText.setText(String.valueOf(DisplayUtils.formatCount(item.shareCount)));
        final int positionInBase = this.position;
        if (items.get(positionInBase).liked) {
            likeIcon.setImageResource(2130837846);
        } else {
            likeIcon.setImageResource(2130837845);
        }
        setupMenus(anchorView);
    }

    /**
     * Does nothing for the user's own files. Otherwise it sends the uploader a message of type 1,
     * timestamped in milliseconds, carrying the liker's id, name and avatar with the file's
     * thumbnail, ids and base. The asset type is 0 for images, 1 for videos, and 3 for any other
     * type, GIFs included. The server's reply is not read.
     */
    private void sendLikeMessage(int position) {
        BaseItem item = items.get(position);
        if (item.ownerId.equals(AccountManager.getInstance().getAccountInfo().getUserId())) {
            return;
        }
        SendMessageParam sendMessageParam = new SendMessageParam();
        sendMessageParam.mUid = item.ownerId;
        sendMessageParam.mTs = new Date().getTime();
        sendMessageParam.mMessageType = 1;

        MessageContent content = new MessageContent();
        content.mUid = AccountManager.getInstance().getAccountInfo().getUserId();
        content.mName = AccountManager.getInstance().getAccountInfo().getNickName();
        content.mAvatar = AccountManager.getInstance().getAccountInfo().getAvatar();

        content.mThumb = item.thumbnail;
        content.mBaseId = baseId;
        content.mBaseName = baseName;
        content.isOwner = isOwner;
        if (item.type == BaseItem.ItemType.IMAGE) {
            content.mAssetType = 0;
        } else if (item.type == BaseItem.ItemType.VIDEO) {
            content.mAssetType = 1;
        } else {
            content.mAssetType = 3;
        }
        content.mFileId = item.resourceId;
        sendMessageParam.mContent = content;

        MessageManager.Instance.sendMessage(sendMessageParam, new XbaseSubscriber<OkJson<String>>());
    }

    /**
     * Addresses the file's uploader. The base id and name come from the first cached base, not
     * from a lookup by baseId.
     */
    private void startChatForOwner(int positionInBase) {
        MyBaseBean bean = BaseManager.getInstance().getCachedBases().get(0);
        Intent intent = new Intent(ContentsDetailViewPager.this, MessageActivity.class);
        intent.putExtra("extra_uid", items.get(positionInBase).ownerId);
        intent.putExtra("extra_nickname", items.get(positionInBase).owner);
        intent.putExtra("extra_avatar", items.get(positionInBase).avatar);
        intent.putExtra("extra_base_id", bean.getId());
        intent.putExtra("extra_base_name", bean.getShareBaseName());
        intent.putExtra("extra_from", 3);
        intent.putExtra("extra_is_report", false);
        intent.putExtra("extra_is_file_id", items.get(positionInBase).resourceId);
        startActivity(intent);
    }

    /**
     * This matches startChatForOwner, except the chat is addressed to the base owner (with the
     * owner's name and avatar) and the report flag is set.
     */
    private void startChatForReport(int positionInBase) {
        // The base details come from the first cached base, as in startChatForOwner.
        MyBaseBean bean = BaseManager.getInstance().getCachedBases().get(0);
        Intent intent = new Intent(ContentsDetailViewPager.this, MessageActivity.class);
        intent.putExtra("extra_uid", bean.getOwnerId());
        intent.putExtra("extra_nickname", bean.getNickName());
        intent.putExtra("extra_avatar", bean.getAvatar());
        intent.putExtra("extra_base_id", bean.getId());
        intent.putExtra("extra_base_name", bean.getShareBaseName());
        intent.putExtra("extra_from", 3);
        intent.putExtra("extra_is_report", true);
        intent.putExtra("extra_is_file_id", items.get(positionInBase).resourceId);
        startActivity(intent);
    }

    /**
     * Closes the prompt, opens the store page and marks the app rated.
     */
    private View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (likePromptDialog != null && likePromptDialog.isShowing()) {
                likePromptDialog.dismiss();
            }
            openRatingPage();
            AppSettings.getInstance().setRated(true);
        }
    };

    /**
     * Closes the prompt, opens the feedback dialog and marks the app rated. Either prompt button
     * therefore stops future prompts.
     */
    private View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (likePromptDialog != null && likePromptDialog.isShowing()) {
                likePromptDialog.dismiss();
            }
            showFeedbackDialog();
            AppSettings.getInstance().setRated(true);
        }
    };

    /**
     * Called from the feedback dialog with a null view. It opens the page and then closes that
     * dialog.
     */
    private View.OnClickListener facebookPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareToFacebook();
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }
    };

    /**
     * The cache folder is checked first for "<hash>", then the Download folder for
     * "<hash>.mp4.xtmv". For example, hash "abc" gives cache/abc, otherwise
     * Download/abc.mp4.xtmv. The Download path is returned even if neither file exists, so callers
     * check exists(). The method also sets videoFileName.
     */
    private File getVideoFile(BaseItem item) {
        String outPutFolder = AppPaths.CACHE_DIR;
        videoFileName = item.hash + ".mp4" + ".xtmv";
        File videoFile = new File(outPutFolder + item.hash);
        if (!videoFile.exists()) {
            outPutFolder = AppPaths.SAVE_DIR;
            videoFile = new File(outPutFolder + videoFileName);
        }
        return videoFile;
    }

    /**
     * The player gets the path from getVideoFile. Starting the player is wrapped in a try block,
     * and a failure is only printed.
     */
    private void playVideo(int position) {
        final BaseItem item = items.get(position);

        File videoFile = getVideoFile(item);
        String filepath = videoFile.getAbsolutePath();

        try {
            Intent intent = new Intent(this, VideoPlayer.class);
            intent.putExtra("filepath", filepath);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms a submitted report.
     */
    private void showToast() {
        Toast.makeText(this, 2131100004, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog and its reason list are built on the first call and reused. The click handler
     * reads position when clicked, so it reports the page shown at that moment. Reasons 0 to 3 map
     * to report types A to D. The report is sent without waiting for the server, and then a report
     * chat with the base owner opens.
     */
    @SuppressWarnings("deprecation")
    private void showReportMenu() {
        if (reportDialog == null) {
            final List<String> reasons = new ArrayList<>();
            reasons.add(getString(2131100000));
            reasons.add(getString(2131100001));
            reasons.add(getString(2131100002));
            reasons.add(getString(2131100003));
            reportDialog = new ListDialog(ContentsDetailViewPager.this, reasons);
            reportDialog.setTitleText(getString(2131099999));
            reportDialog.setOnItemClickListener(new ListDialog.OnItemClick() {
                @Override
                public void onItemClick(int which) {
                    final int positionInBase = position;
                    LogUtils.debug(tag, "report " + reasons.get(which));
                    showToast();
                    String type = "";
                    switch (which) {
                        case 0:
                            type = "A";
                            break;
                        case 1:
                            type = "B";
                            break;
                        case 2:
                            type = "C";
                            break;
                        case 3:
                            type = "D";
                            break;
                    }
                    BaseManager.getInstance().submitReport(
                            items.get(positionInBase).resourceId,
                            baseId,
                            type,
                            items.get(positionInBase).ownerId,
                            new XbaseSubscriber<OkJson<String>>()
                    );
                    startChatForReport(positionInBase);
                }
            });
        }
        reportDialog.show();
    }

    /**
     * Built on the first call and reused after that. Each choice reads position when clicked and
     * deletes that page's file with the matching mute time.
     */
    @SuppressWarnings("deprecation")
    private void showMuteMenu() {
        if (muteDialog == null) {
            final List<String> reasons = new ArrayList<>();
            reasons.add(getString(2131100035));
            reasons.add(getString(2131100056));
            reasons.add(getString(2131099771));

            muteDialog = new ListDialog(ContentsDetailViewPager.this, reasons);
            muteDialog.setTitleText(getString(2131099770));
            muteDialog.setOnItemClickListener(new ListDialog.OnItemClick() {
                @Override
                public void onItemClick(int which) {
                    LogUtils.debug(tag, "report " + reasons.get(which));
                    // The three feedback choices delete the file and mute its uploader for 7 days,
                    // 30 days or (0) forever.
                    switch (which) {
                        case 0:
                            final int positionOnFirst = position;
                            if (items != null && items.size() > positionOnFirst) {
                                deleteFile(items.get(positionOnFirst).resourceId, 7, baseId, items.get(positionOnFirst).ownerId);
                            }
                            break;
                        case 1:
                            final int positionOnSecond = position;
                            if (items != null && items.size() > positionOnSecond) {
                                deleteFile(items.get(positionOnSecond).resourceId, 30, baseId, items.get(positionOnSecond).ownerId);
                            }
                            break;
                        case 2:
                            final int positionOnThird = position;
                            if (items != null && items.size() > positionOnThird) {
                                deleteFile(items.get(positionOnThird).resourceId, 0, baseId, items.get(positionOnThird).ownerId);
                            }
                            break;
                    }
                }
            });
            muteDialog.show();
        }
        muteDialog.show();
    }

    /**
     * Share results from the dialog arrive here. Neither a cancel nor a success changes any state.
     */
    private FacebookCallback<Sharer.Result> facebookListener = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {

        }

        @Override
        public void onSuccess(Sharer.Result result) {
            if (result != null) {
                TextUtils.isEmpty(result.getPostId());
            }
        }

    };
    /**
     * URL of the avatar shown last, compared by bindCurrentItem before it loads an avatar.
     */
    private String currentAvatarUrl = "";

}
