/*
 * Shows one shared base as a vertical feed and turns the taps its feed holders report into
 * opening, saving, liking, sharing, describing, reporting and moderating actions. Full loads
 * arrive in dataCallback. It replaces items and sets the empty view, join button and upload button
 * from the base's role. loadMoreCallback appends the pages that loadMoreListener requests. When
 * scrolling settles, playCenterItem picks the holder under the list's center, and a delayed
 * message adds its resource id to pendingFileIds for addFileViews to send. Results from child
 * activities come back through onActivityResult, whose request and result codes choose between
 * reloading, reusing BaseManager's cached base and saving a file into the local gallery.
 * shareBaseBean must be set before onCreateView runs, and indexes into items are passed to the
 * adapter, the viewer and BaseManager.
 */
package com.leo.privacyshare.basedetail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.leo.ad.loader.AdLoader;
import com.leo.ad.loader.AdLoaderFactory;
import com.leo.ad.loader.listener.SimpleAdListener;
import com.leo.ad.model.AdInfo;
import com.leo.ad.model.AdItem;
import com.leo.bus.EventBus;
import com.leo.bus.event.BaseChangedEvent;
import com.leo.bus.event.BaseDeletedEvent;
import com.leo.bus.event.BaseJoinEvent;
import com.leo.bus.event.SessionInvalidEvent;
import com.leo.imageloader.ImageLoader;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.model.MessageContent;
import com.leo.network.param.AddFileViewParam;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.LocalBaseManager;
import com.leo.privacyshare.R;
import com.leo.privacyshare.UploadTaskListener;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.BaseResourceModel;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.base.ContentDetailActivity;
import com.leo.privacyshare.base.ContentsDetailViewPager;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.base.UniqueStringCounter;
import com.leo.privacyshare.base.download.DownloadManager;
import com.leo.privacyshare.base.feed.DownloadCallback;
import com.leo.privacyshare.base.feed.FeedViewHolder;
import com.leo.privacyshare.base.holder.ImageHolder;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.message.MessageManager;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ServiceRegistry;
import com.leo.privacyshare.manager.share.ShareRecordManager;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.GalleryActivity;
import com.leo.privacyshare.ui.activity.SystemGalleryActivity;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.DisplayUtils;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.NetworkUtils;
import com.leo.privacyshare.utils.PreferenceUtils;
import com.leo.privacyshare.utils.StorageUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.videoplayer.VideoPlayer;
import com.leo.privacyshare.widget.ListPopup;
import com.leo.privacyshare.widget.SharePopup;
import com.leo.privacyshare.widget.UploadPopup;
import com.leo.privacyshare.widget.dialog.AdDialog;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.DescriptionDialog;
import com.leo.privacyshare.widget.dialog.InviteDialog;
import com.leo.privacyshare.widget.dialog.ProgressDialog;
import com.leo.privacyshare.widget.scroll.EndlessScrollListener;
import com.leo.privacyshare.widget.scroll.ScrollStateListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles clicks on its own buttons, the feed holders' callbacks, upload task changes from
 * LocalBaseManager, the upload popup's choices and the show and hide states reported by
 * loadMoreListener. Each of these is wired in onCreateView or where the popup is first built.
 */
public class BaseItemListFragment extends Fragment implements View.OnClickListener,
        FeedViewHolder.OnFeedActionListener, UploadTaskListener, UploadPopup.UploadPopupListener, ScrollStateListener {
    /**
     * Request code for the viewer, the video player and the detail screen. Under it,
     * onActivityResult reloads on result 3002, reuses the cached base on 3003, and passes 769 up
     * to the host before finishing it.
     */
    public static final int VIEWPAGER_RESULT = 3001;
    /**
     * Static, so the last newInstance call sets it for all instances in the process. When true,
     * each successful full load and each page writes the file count and role back through
     * BaseManager.updateLocalBase.
     */
    private static boolean needLocalUpdate = false;
    LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    BaseItemAdapter adapter;
    final String logTag = BaseItemListFragment.class.getSimpleName();

    View emptyView;
    private View coverView;
    private View uploadFab;
    private View joinButton;
    private ObjectAnimator translateAnimator;
    private TextView uploadCountText;
    private View uploadBadge;
    private ValueAnimator scaleAnimator;
    /**
     * Holds 4099 once the upload button has slid out and 4100 after it has slid back. The start
     * value 0 is treated like shown, so the first hide report starts the slide.
     */
    private int animState = 0;
    private boolean isAnimating = false;
    /**
     * Set by a failed full load and cleared by a successful one. A tap on the empty view reloads
     * with the loading tip only while it is set.
     */
    private boolean isLoadFailed = false;
    MyBaseBean shareBaseBean;
    /**
     * Feed rows in load order: replaced by each full load, extended by each page and shortened by
     * removeItemAt. Its indexes go to the viewer, BaseManager.removeDetailItem, the adapter and
     * the like and share callbacks, so it has to stay in step with the rows given to the adapter.
     */
    List<BaseItem> items = new ArrayList<BaseItem>();
    SwipeRefreshLayout refreshLayout;
    private UploadPopup uploadPopup;
    /**
     * Label of the report option chosen last. sendReportMessage copies it into the message, so the
     * click handler sets it before sending.
     */
    String reportReason;
    protected int position;
    /**
     * First visible positions already counted by base_content_show. Nothing removes entries, so
     * each position is counted once per fragment instance, even across reloads.
     */
    private Set<Integer> exposedPositions = new HashSet<>();
    /**
     * Read only in onCreateView. When set, the upload button is shown at the bottom and the join
     * button is hidden before the first load answers.
     */
    private boolean createMode = false;
    private boolean privateMode = false;
    /**
     * Whether this user has already shared the base; onContentClick skips the share gate when it
     * is true. setShareBaseBean and each full load recompute it, and a Facebook share sets it.
     */
    private boolean hasShared = false;
    /**
     * Guards onLoadMore so only one page request runs at a time; each result of loadMoreCallback
     * clears it again.
     */
    private boolean isLoadingMore = false;


    /**
     * Position goes into the arguments bundle, but the base bean and the create and private flags
     * are held only as fields. A fragment rebuilt from its arguments therefore has no
     * shareBaseBean, and onCreateView finishes the host in that case.
     */
    public static BaseItemListFragment newInstance(int position, MyBaseBean baseBean, boolean localUpdate,
                                                   boolean create, boolean privateMode) {
        BaseItemListFragment f = new BaseItemListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        f.setShareBaseBean(baseBean);
        // Static write: it changes the flag for instances already alive, not only for the one
        // returned.
        needLocalUpdate = localUpdate;
        f.setCreate(create);
        f.privateMode = privateMode;
        return f;
    }

    /**
     * The ad dialog needs the host activity, so it is built here rather than in the constructor,
     * where the listener that binds ads into it is set up. Each dismissal of the dialog calls
     * adLoader.release().
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adDialog = new AdDialog(getActivity());
        adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                adLoader.release();
            }
        });
    }

    // Check if share baseBean to enable the save photo/video function directly
    public void setHasShare(boolean isShared) {
        // shareCallback calls this with true after a Facebook share returns a result. From then
        // on, onContentClick opens the viewer directly.
        hasShared = isShared;
    }

    /**
     * Read only in onCreateView, so it has to be set before the view is created; newInstance does
     * that.
     */
    public void setCreate(boolean create) {
        createMode = create;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the callbacks, which run after this method returns and use it to finish the
        // host, cast it and start activities.
        hostActivity = getActivity();
        // The list position is the only value restored from the arguments bundle.
        position = getArguments().getInt("position");

        View contentView = inflater.inflate(R.layout.fragment_baseitem_list, container, false);
        // Without a base there is nothing to load, so the host finishes and the bare layout is
        // returned. The list, adapter and buttons stay unset, which is why onDetach checks adapter
        // for null.
        if (shareBaseBean == null) {
            hostActivity.finish();
            return contentView;
        }
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new BaseItemAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this);

        // Rows get 3 dp of spacing, converted for the screen density. The view cache keeps up to
        // 16 off-screen rows bound, so short scrolls back do not rebind them.
        recyclerView.addItemDecoration(new SpacingDecoration(DensityUtils.dp2px(App.getInstance().getApplicationContext(), 3f)));
        recyclerView.setItemViewCacheSize(16);

        // loadMoreListener handles paging and exposure and reports to onScrolling. The second
        // listener plays the center item when scrolling stops and stops playback on any other
        // state; image loading resumes and pauses with it.
        recyclerView.addOnScrollListener(loadMoreListener);
        loadMoreListener.setScrollStateListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().resume();
                    playCenterItem();
                } else {
                    ImageLoader.getInstance().pause();
                    stopPlaying();
                }
            }
        });
        emptyView = contentView.findViewById(R.id.empty_view);
        coverView = contentView.findViewById(R.id.cover_view);
        uploadFab = contentView.findViewById(R.id.upload_fab);
        uploadFab.setOnClickListener(this);
        joinButton = contentView.findViewById(R.id.join_btn);
        joinButton.setOnClickListener(this);
        uploadCountText = (TextView) contentView.findViewById(R.id.upload_count_text);
        uploadBadge = contentView.findViewById(R.id.upload_count_badge);
        uploadBadge.setOnClickListener(this);

        // The first load shows the loading tip; reloads started from callbacks mostly pass false.
        loadData(true);

        // Upload tasks queued before this fragment existed are shown now. Later changes come
        // through onChange once the listener below is added.
        int taskCount = LocalBaseManager.Instance.getTasks().size();
        if (taskCount > 0) {
            uploadBadge.setVisibility(View.VISIBLE);
            Analytics.onEvent("upl_toast_shw");
            uploadCountText.setText(String.format("%d", taskCount));
            updateUploadBadge(LocalBaseManager.Instance.isAllSucceeded());
        } else {
            uploadBadge.setVisibility(View.GONE);
        }
        // Paired with removeListener in onDestroy.
        LocalBaseManager.Instance.addListener(this);
        if (createMode) {
            // Create mode shows the upload button before any role is known; dataCallback may still
            // hide it when the load answers.
            adjustUploadButton();
        }
        return contentView;
    }


    /**
     * Besides storing the bean, this recomputes hasShared by asking UniqueStringCounter whether
     * this base id matches the current user id. The bean must not be null, because its id is read
     * at once.
     */
    public void setShareBaseBean(MyBaseBean shareBaseBean) {
        this.shareBaseBean = shareBaseBean;
        hasShared = UniqueStringCounter.isMatch(shareBaseBean.getId(),
                AccountManager.getInstance().getUserId());
    }


    /**
     * Must be set before a load finishes. Both load callbacks stop its spinner, and the share
     * popup and the item menus are anchored on its parent view.
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    /**
     * Driven by the list's scroll events and by both detail callbacks. It reports show and hide
     * states to onScrolling, counts exposures when the list settles and asks for the next page
     * through onLoadMore.
     */
    EndlessScrollListener<BaseItem> loadMoreListener = new EndlessScrollListener<BaseItem>() {

        @Override
        public void onLoadComplete() {
            setLoading(false);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Only the first visible row counts. Example: stopping at rows 0, 4 and then 0
                // again logs two events; the third stop is skipped because 0 is already in the
                // set.
                int firstIdx  = layoutManager.findFirstVisibleItemPosition();
                if (exposedPositions.contains(firstIdx)) {
                    return;
                }
                exposedPositions.add(firstIdx);
                Analytics.onEvent("base_content_show");
            }
        }

        @Override
        public void onLoadMore() {
            // A second end-of-list report during a running request returns here. loadMoreCallback
            // clears the flag on success and on failure.
            if (isLoadingMore) {
                return;
            }
            isLoadingMore = true;
            // An empty next URL or the literal text "null" both mean there are no more pages.
            // isLoadingMore is cleared on this path too, so a refresh that brings a next URL
            // back pages again.
            if (TextUtils.isEmpty(shareBaseBean.getNextUrl()) || shareBaseBean.getNextUrl().equals("null")) {
                isLoadingMore = false;
                setLoading(false);
                return;
            }
            Analytics.onEvent("base_content_loadmore");
            // The footer's spinner runs until loadMoreCallback stops it or removes the footer.
            adapter.startLoadingAnimation();
            BaseManager.getInstance().loadBaseDetail(shareBaseBean.getNextUrl(), loadMoreCallback);
        }
    };

    /**
     * Posts the load to the list's message queue, so it starts after the current click, dialog
     * cancel or result handler has returned.
     */
    private void reloadDelayed(final boolean needLoadingTip) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadData(needLoadingTip);
            }
        });
    }

    /**
     * Created on first need and reused by the save paths, so repeated taps without a network reuse
     * one toast.
     */
    Toast failToast;

    /**
     * Fetches the first page of the base for the current user and hands the answer to
     * dataCallback. makeTip is passed through as BaseManager's loading-tip flag. A missing base
     * finishes the host instead.
     */
    public void loadData(final boolean makeTip) {
        if (shareBaseBean == null) {
            hostActivity.finish();
            return;
        }
        BaseManager.getInstance().fetchBaseDetail(shareBaseBean.getId(),
                AccountManager.getInstance().getUserId(), makeTip, "", dataCallback);
    }

    /**
     * Handles full loads from onCreateView, reloads, onChange and onActivityResult's cached path.
     * Unlike loadMoreCallback, it replaces items instead of appending to them.
     */
    private BaseManager.DetailCallback dataCallback = new BaseManager.DetailCallback() {

        @Override
        public void onFailure(int reason) {
            Analytics.onEvent("base_fail");
            // Reason 2 is handled as an expired session and 410 as a deleted base. Both branches
            // only toast and post through EventBus, leaving the list, the empty view and the
            // refresh spinner as they were.
            if (reason == 2) {
                Toast.makeText(getActivity(), R.string.relogin, Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new SessionInvalidEvent());
            } else if (reason == 410) {
                ToastUtils.show(R.string.base_deleted);
                EventBus.getDefault().post(new BaseDeletedEvent(shareBaseBean.getId()));
            } else {
                // The error picture replaces only an empty list. Rows already shown stay, and only
                // the retry click wiring, the failure flag and the toast are added.
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    ((ImageView) emptyView.findViewById(R.id.empty_icon)).setImageResource(R.drawable.disconnect);
                    ((TextView) emptyView.findViewById(R.id.empty_tip)).setText(R.string.network_error);
                }
                emptyView.setOnClickListener(BaseItemListFragment.this);
                emptyView.findViewById(R.id.empty_tip_bottom).setOnClickListener(BaseItemListFragment.this);
                isLoadFailed = true;

                refreshLayout.setRefreshing(false);
                Toast.makeText(hostActivity, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSuccess(MyBaseBean baseBean, List<BaseItem> baseItems) {
            // Recomputed from the id the server returned, so a reload picks up a share recorded
            // since the last load.
            hasShared = UniqueStringCounter.isMatch(baseBean.getId(),
                    AccountManager.getInstance().getUserId());
            // items and the adapter both get baseItems, so a full load drops earlier pages instead
            // of merging them.
            items.clear();
            items.addAll(baseItems);
            isLoadFailed = false;
            // The role, upload and next-URL checks below read shareBaseBean, so the server's copy
            // is applied first.
            shareBaseBean.setBaseInfo(baseBean);

            if (baseItems.size() > 0) {
                emptyView.setVisibility(View.GONE);
                adapter.setItems(baseItems);
                // The footer that carries the paging spinner is added only when the same next-page
                // test used by onLoadMore finds another page.
                if (!TextUtils.isEmpty(shareBaseBean.getNextUrl())
                        && !shareBaseBean.getNextUrl().equals("null")) {
                    View footerView = View.inflate(App.getInstance(), R.layout.item_baseitem_footer, null);
                    adapter.addFooter(footerView);
                }
                // Waits 200 ms so the new rows are laid out before playCenterItem looks for the
                // center holder; the runnable then removes itself from the queue.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playCenterItem();
                        recyclerView.removeCallbacks(this);
                    }
                }, 200);

            } else {
                // No item, show hint; the rows of an earlier load go too
                adapter.setItems(baseItems);
                emptyView.setVisibility(View.VISIBLE);
                ((ImageView) emptyView.findViewById(R.id.empty_icon)).setImageResource(R.drawable.emptylist);
                ((TextView) emptyView.findViewById(R.id.empty_tip)).setText(R.string.empty_album);
                emptyView.findViewById(R.id.empty_tip_bottom).setVisibility(View.GONE);
                emptyView.findViewById(R.id.empty_tip_bottom).setOnClickListener(BaseItemListFragment.this);
                emptyView.setOnClickListener(BaseItemListFragment.this);
            }

            refreshLayout.setRefreshing(false);

            // Roles 1 and 2 hide the join button and pin the upload button to the bottom. Any
            // other role logs the join-button exposure and shows the join button. The next check
            // can still hide the upload button.
            if (shareBaseBean.getAuthRole() == 1 || shareBaseBean.getAuthRole() == 2) {
                joinButton.setVisibility(View.GONE);
                uploadFab.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) uploadFab.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                Analytics.onEvent("base_joinshw");
                joinButton.setVisibility(View.VISIBLE);
            }
            // The upload button stays only when the user is logged in, the role is not 0, and
            // either uploads are allowed or the role is 2. Example: role 1 with uploads off hides
            // it; role 2 with uploads off shows it.
            if (((!shareBaseBean.isAuthUpload() && shareBaseBean.getAuthRole() != 2)) || (!AccountManager.getInstance().isLoggedIn())
                    || shareBaseBean.getAuthRole() == 0) {
                uploadFab.setVisibility(View.GONE);
            } else {
                uploadFab.setVisibility(View.VISIBLE);
            }
            ((BaseDetailActivity) hostActivity).setBaseInfo(shareBaseBean);
            // Keeps BaseManager's local copy in step with the server's file count and role.
            if (needLocalUpdate) {
                BaseManager.getInstance().updateLocalBase(baseBean.getShareBaseFileCount(), shareBaseBean.getId(),
                        baseBean.getAuthRole());
            }

            // With mode 1, a user still at role 0 is joined without tapping. joinBase sets the
            // role to 1 on success, so later passes skip this unless a reload reports role 0
            // again.
            if (shareBaseBean.getMode() == 1 && shareBaseBean.getAuthRole() == 0) {
                joinBase(shareBaseBean.getId(), false);
            }
        }
    };

    /**
     * Appends one page. Only the description, visitors, the two counts and the next URL are copied
     * from the page's base, so role and share state keep the values from the last full load.
     */
    private BaseManager.DetailCallback loadMoreCallback = new BaseManager.DetailCallback() {
        @Override
        public void onSuccess(MyBaseBean baseBean, List<BaseItem> baseItems) {
            items.addAll(baseItems);
            shareBaseBean.setDescription(baseBean.getDescription());
            shareBaseBean.setVisitors(baseBean.getVisitors());
            shareBaseBean.setShareBaseFileCount(baseBean.getShareBaseFileCount());
            shareBaseBean.setShareBaseUserCount(baseBean.getShareBaseUserCount());
            shareBaseBean.setNextUrl(baseBean.getNextUrl());
            if (needLocalUpdate) {
                BaseManager.getInstance().updateLocalBase(baseBean.getShareBaseFileCount(), shareBaseBean.getId(),
                        shareBaseBean.getAuthRole());
            }
            recyclerView.stopScroll();
            // Without a further page the footer is removed. Otherwise only its spinner stops, and
            // the next onLoadMore starts it again.
            if (TextUtils.isEmpty(shareBaseBean.getNextUrl()) || shareBaseBean.getNextUrl().equals("null")) {
                adapter.removeFooter();
            } else {
                adapter.stopLoadingAnimation();
            }
            if (baseItems.size() > 0) {
                emptyView.setVisibility(View.GONE);
                adapter.addItems(baseItems);
            }
            // Both results end by clearing the listener's loading state and isLoadingMore; without
            // that, no further page would be requested.
            loadMoreListener.onLoadComplete();
            isLoadingMore = false;
        }

        @Override
        public void onFailure(int reason) {
            // Here reason 4 marks a deleted base, a different code from the 410 handled by the
            // full load.
            switch (reason) {
                case 4:
                    ToastUtils.show(R.string.base_deleted);
                    EventBus.getDefault().post(new BaseDeletedEvent(shareBaseBean.getId()));
                    break;
                default:
                    break;
            }
            // After a failed page, a visible footer is scrolled back by 50 dp.
            if (adapter.isFooterShown()) {
                recyclerView.smoothScrollBy(0, -DensityUtils.dp2px(App.getInstance(), 50f));
            }
            loadMoreListener.onLoadComplete();
            isLoadingMore = false;
        }
    };

    // Starts the item in the middle of the visible list area
    private void playCenterItem() {
        // The center point is the middle of the list's on-screen rectangle in screen coordinates:
        // x is half the width, and y is rect.top plus half the height. Example: a list 1080 wide
        // drawn from y 200 to 1000 gives (540, 600).
        Rect rect = new Rect();
        recyclerView.getGlobalVisibleRect(rect);
        LogUtils.info("AbstractBaseHolder", "l1 = " + rect.left, "r = " + rect.right, "t = " + rect.top, "b = " + rect.bottom);
        int centerX = rect.width() / 2;
        int centerY = rect.height() / 2;
        int[] centerPoint = {centerX, rect.top + centerY};
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // Only visible positions are checked, and the loop stops at the first feed holder whose
        // on-screen rectangle contains the point. Other holder types, such as the footer, are
        // skipped.
        for (int i = first; i <= last; i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder instanceof FeedViewHolder) {
                FeedViewHolder feedHolder = (FeedViewHolder) holder;
                Rect itemRect = new Rect();
                feedHolder.itemView.getGlobalVisibleRect(itemRect);
                if (itemRect.contains(centerPoint[0], centerPoint[1])) {
                    // Message 1 fires after 1.2 s. If playingHolder has loaded by then,
                    // MessageHandler records its resource id as viewed. A scroll before that calls
                    // stopPlaying, which removes the message.
                    messageHandler.sendEmptyMessageDelayed(1, 1200);
                    // Image holders only become playingHolder. Other holders that are already
                    // downloaded are selected at once, and the rest start downloading on Wi-Fi
                    // only. On other networks, playingHolder keeps its previous value.
                    if (feedHolder instanceof ImageHolder) {
                        playingHolder = feedHolder;
                    } else {
                        if (feedHolder.isDownloaded()) {
                            playingHolder = feedHolder;
                            feedHolder.select();
                        } else {
                            if (NetworkUtils.isWifi()) {
                                playingHolder = feedHolder;
                                feedHolder.startDownload();
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Cancels the pending view message, then stops the current holder: a playing one is
     * deselected, and a downloading one has its download cancelled. playingHolder keeps its
     * reference, so stopPlay and startPlay still reach it.
     */
    private void stopPlaying() {
        messageHandler.removeMessages(1);
        if (playingHolder != null) {
            if (playingHolder.isPlaying()) {
                playingHolder.deselect();
            } else if (playingHolder.isDownloading()) {
                playingHolder.cancelDownload();
            }
        } else {
            playingHolder = null;
        }
    }

    /**
     * Set when the share dialog's confirm is tapped, so its dismiss listener can tell a share from
     * a close. The listener resets it on each dismiss.
     */
    boolean hasPendingAction = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A Facebook share's result reaches shareCallback through the callback manager.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Any return from a child activity replays the center item after 200 ms, whatever the
        // codes.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                playCenterItem();
                recyclerView.removeCallbacks(this);
            }
        }, 200);

        // 10001 is the request code of each login start in this class. The list reloads quietly
        // only if the user did log in.
        if (requestCode == 10001) {
            if (AccountManager.getInstance().isLoggedIn()) {
                reloadDelayed(false);
            }
        } else if (requestCode == VIEWPAGER_RESULT) {
            if (resultCode == 3002) {
                reloadDelayed(false);
            } else if (resultCode == 3003) {

                // Result 3003 reuses the base and items BaseManager already holds and runs them
                // through dataCallback as if they had just loaded. shareBaseBean is replaced by
                // the cached object, and nothing happens when the base is not cached.
                MyBaseBean cachedBase = BaseManager.getInstance().findCachedBase(shareBaseBean.getId());
                if (cachedBase != null) {
                    shareBaseBean = cachedBase;
                    dataCallback.onSuccess(cachedBase, BaseManager.getInstance().getDetailItems());
                }
            }
        }
        // 18 is the upload list opened from the badge; its toFresh extra asks for a quiet reload.
        if (resultCode == Activity.RESULT_OK && requestCode == 18) {
            if (data.getBooleanExtra("toFresh", false)) {
                loadData(false);
                Analytics.onEvent("base_refresh");
            }
        }

        // Result 2003 comes back from the classify chooser started by onDownloadClick. With
        // have_hide false and need_download true, the file is downloaded here. With have_hide
        // false and no download, only the count, prompts and ad follow. With have_hide true, only
        // the ad is shown. With no data, the save is logged as cancelled.
        if (resultCode == 2003) {
            if (data != null && (!data.getBooleanExtra("have_hide", false))) {
                preloadAd();

                if (data.getBooleanExtra("need_download", false)) {
                    String classifyName = data.getStringExtra("classify_name");
                    BaseItem baseItem = (BaseItem) data.getSerializableExtra("base_resource");
                    downloadContent(baseItem, classifyName);
                    // The progress dialog opens at once unless the invite dialog is showing or a
                    // progress dialog already exists; in those cases onProgress shows it later.
                    if ((inviteDialogRef == null || !inviteDialogRef.isShowing()) && progressDialogRef == null) {
                        progressDialogRef = new ProgressDialog(getActivity());
                        progressDialogRef.setTitleText(getString(R.string.saving));
                        progressDialogRef.setCanceledOnTouchOutside(false);
                        progressDialogRef.setBackCancelable(true);
                        progressDialogRef.setProgress(0);
                        progressDialogRef.show();
                    }
                } else {
                    // position is the index the chooser received as pos. A missing extra gives -1,
                    // which skips the count, the prompts and the row refresh but not the ad.
                    int position = data.getIntExtra("position", -1);
                    if (position >= 0) {
                        items.get(position).saveCount += 1;
                        adapter.notifyItemChanged(clickedPosition);
                        checkAppVersion();
                        checkInviteDialog();
                    }

                    showAd();
                }

            } else if (data != null && data.getBooleanExtra("have_hide", false)) {
                preloadAd();
                showAd();
            } else {
                Analytics.onEvent("base_content_save_cancel");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Result 769 from the viewer is passed up as the host's own result, and the host is
        // finished.
        if (requestCode == VIEWPAGER_RESULT && resultCode == 769) {
            getActivity().setResult(769);
            getActivity().finish();
        }
    }

    Activity hostActivity;

    /**
     * Row index of the last save tap, set by onDownloadClick before its checks; both save paths
     * refresh or raise the count on the row at this index.
     */
    private int clickedPosition = 0;

    /**
     * Downloads item.file into CACHE_DIR under its hash and shows progress in progressDialogRef.
     * On success the file is moved into SAVE_DIR, imported into the chosen classify folder,
     * counted on the row and reported to the server. On failure, a retry dialog can call this
     * method again with the same arguments.
     */
    private void downloadContent(final BaseItem item, final String classifyName) {
        downloadCancelled = false;
        DownloadManager.getInstance().download(item.file, item.hash, AppPaths.CACHE_DIR, new DownloadCallback() {
            @Override
            public void onProgress(final int progress) {
                // The cancel stops, and logs, the same address that was requested.
                final String url = item.file;
                LogUtils.info(logTag, "progress = " + progress);
                // downloadCancelled is only read here. Cancelling stops the download and keeps
                // progress updates from reopening the dialog.
                if (!downloadCancelled
                        && (inviteDialogRef == null || !inviteDialogRef
                        .isShowing())) {
                    if (progressDialogRef == null) {
                        progressDialogRef = new ProgressDialog(getActivity());
                        progressDialogRef.setTitleText(getString(R.string.saving));
                        progressDialogRef.setCanceledOnTouchOutside(false);
                        progressDialogRef.setBackCancelable(true);
                    }
                    // The cancel listener is set again on each progress call. Cancelling reloads
                    // the list with the tip, stops the download, and resets and closes the dialog.
                    progressDialogRef.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            downloadCancelled = true;
                            LogUtils.debug(logTag, "download cancelled: " + url);
                            reloadDelayed(true);
                            DownloadManager.getInstance().cancel(url);
                            progressDialogRef.setProgress(0);
                            progressDialogRef.dismiss();
                        }
                    });

                    // The first call only shows the dialog; later calls set the progress, and only
                    // when it is above 0.
                    if (!progressDialogRef.isShowing()) {
                        progressDialogRef.show();
                    } else if (progress > 0) {
                        progressDialogRef.setProgress(progress);
                    }
                }
            }

            @Override
            public void onFailed() {
                // The progress dialog and any earlier failure dialog are closed before a new one
                // is built, so only the latest failure dialog is left open.
                Analytics.onEvent("base_content_save_fail");
                if (progressDialogRef != null && progressDialogRef.isShowing()) {
                    progressDialogRef.dismiss();
                }
                if (saveFailDialogRef != null && saveFailDialogRef.isShowing()) {
                    saveFailDialogRef.dismiss();
                }
                saveFailDialogRef = new ConfirmDialog(getActivity());
                saveFailDialogRef.setTitleText(getString(R.string.save_fail));
                saveFailDialogRef.setConfirmText(getString(R.string.try_again));
                saveFailDialogRef.setCancelText(getString(R.string.cancel));
                saveFailDialogRef.setCanceledOnTouchOutside(false);
                saveFailDialogRef.setBackCancelable(true);
                saveFailDialogRef.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onClick(int which) {
                        // which 1 is the retry button: it retries only with a network and toasts
                        // otherwise. Any button closes the dialog.
                        if (which == 1) {
                            if (NetworkUtils.isNetworkAvailable()) {
                                downloadContent(item, classifyName);
                                if (progressDialogRef != null && !progressDialogRef.isShowing()) {
                                    progressDialogRef.show();
                                    progressDialogRef.setProgress(0);
                                }
                            } else {
                                if (failToast == null) {
                                    failToast = Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT);
                                }
                                failToast.show();
                            }
                        }
                        saveFailDialogRef.dismiss();
                    }
                });
                saveFailDialogRef.show();
            }

            @Override
            public void onSuccess() {
                // The downloader was given CACHE_DIR and the hash, so the finished file is looked
                // for under that name.
                final File srcFile = new File(AppPaths.CACHE_DIR + item.hash);

                String path;
                // Example: with hash ab12, a video becomes ab12.mp4.xtmv in SAVE_DIR, a GIF
                // becomes ab12.gif.xtmi, and any other type becomes ab12.png.xtmi.
                if (item.type == BaseItem.ItemType.VIDEO) {
                    tempFileName = item.hash + ".mp4.xtmv";
                    path = renameDownloadedFile(srcFile, AppPaths.SAVE_DIR + tempFileName);
                } else {
                    String extension = item.type == BaseItem.ItemType.GIF ? ".gif" : ".png";
                    String destFileName = item.hash + extension + ".xtmi";
                    path = renameDownloadedFile(srcFile, AppPaths.SAVE_DIR + destFileName);
                }
                // A file that could not be moved into the save folder is not saved: the save fails.
                if (TextUtils.isEmpty(path)) {
                    onFailed();
                    return;
                }
                // Imports the moved file under the chosen classify name, then refreshes the local
                // privacy manager.
                addToLocalGallery(new File(path), classifyName);
                // The ad follows only when the progress dialog is showing at this point.
                if (progressDialogRef != null && progressDialogRef.isShowing()) {
                    progressDialogRef.setProgress(0);
                    progressDialogRef.dismiss();
                    showAd();
                }

                // The count is raised on the row at clickedPosition, and the whole adapter is
                // refreshed.
                items.get(clickedPosition).saveCount++;
                adapter.notifyDataSetChanged();
                // The server is told after the local save. An error only toasts, leaving the saved
                // file and the raised count in place; an ok answer logs the save by type.
                BaseManager.getInstance().saveFile(
                        item.resourceId,
                        shareBaseBean.getId(),
                        item.ownerId,
                        new XbaseSubscriber<OkJson<String>>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                ToastUtils.show(R.string.share_fail);
                            }

                            @Override
                            public void onNext(OkJson<String> response) {
                                super.onNext(response);
                                LogUtils.info(logTag, "response ok == " + response.ok);
                                if (response.ok) {
                                    if (item.type == BaseItem.ItemType.VIDEO) {
                                        Analytics.onEvent("video");
                                    } else {
                                        Analytics.onEvent("photo");
                                    }
                                }
                            }

                            @Override
                            public void onAccountSessionInvalid() {
                                super.onAccountSessionInvalid();
                                Toast.makeText(getActivity(), R.string.relogin, Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new SessionInvalidEvent());
                            }
                        });
            }
        });
    }

    boolean downloadCancelled;
    /**
     * Built on first need by onActivityResult or onProgress and reused across saves; its cancel
     * listener is replaced on each progress call.
     */
    ProgressDialog progressDialogRef;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Receives Facebook link-share results through callbackManager. A non-null result records the
     * share for this base and user in ShareRecordManager and sets hasShared.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Analytics.onEvent("base_content_share_fb_suc");
            if (result != null) {
                ShareRecordManager.Instance.recordShare(shareBaseBean.getId(),
                        AccountManager.getInstance().getUserId());
                setHasShare(true);
            }
        }

        @Override
        public void onCancel() {
            Analytics.onEvent("base_content_share_fb_fail");
        }
    };
    ListPopup contentMenu;
    ListPopup ownerMenu;
    private ConfirmDialog confirmDialogRef;
    private InviteDialog inviteDialogRef;
    SharePopup sharePopup;
    private ConfirmDialog saveFailDialogRef;
    private String tempFileName;
    private DescriptionDialog descriptionDialogRef;

    /**
     * Lets the host pause the current holder without touching the pending view message; startPlay
     * below selects it again.
     */
    public void stopPlay() {
        if (playingHolder != null) {
            playingHolder.deselect();
        }
    }

    public void startPlay() {
        if (playingHolder != null) {
            playingHolder.select();
        }
    }

    private AdDialog adDialog;
    private AdLoader adLoader = AdLoaderFactory.create(4);
    private AdItem adItem;

    /**
     * Asks for an ad only when the stored ad.download.result preference is 1; showAd uses the same
     * check. The loader's listener binds the result into adDialog only when it is this adItem.
     */
    private void preloadAd() {
        if (PreferenceUtils.getInt("ad.download.result") == 1) {
            adItem = adLoader.loadAd();
        }
    }

    /**
     * The ad listener binds only the ad this fragment asked for (adItem == item). adDialog is created
     * in onActivityCreated and must exist before that ad loads.
     */
    public BaseItemListFragment() {
        adLoader.setAdListener(new SimpleAdListener() {
            @Override
            public void onAdLoaded(AdItem item, AdInfo info) {
                super.onAdLoaded(item, info);
                if (adItem == item) {
                    adLoader.bindAd(adItem, adDialog.getAdContainer());
                }
            }
        });

        // The handler is created on the thread that constructs the fragment and uses that thread's
        // Looper. The WeakReference lets a queued message run after the fragment is gone without
        // keeping it alive.
        messageHandler = new MessageHandler(new WeakReference<BaseItemListFragment>(this));
    }

    /**
     * Dispatches clicks from the empty view, its bottom tip, the join button, the upload button
     * and the upload badge.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.empty_view:
            case R.id.empty_tip_bottom:
                // After a failed load the retry shows the loading tip; after an empty result it
                // reloads quietly.
                if (isLoadFailed) {
                    reloadDelayed(true);
                } else {
                    reloadDelayed(false);
                }
                break;
            case R.id.join_btn:
                // Logged-in users join at once. Others go to login with request 10001, whose
                // result reloads the list.
                if (AccountManager.getInstance().isLoggedIn()) {
                    joinBase(shareBaseBean.getId(), false);
                } else {
                    startActivityForResult(new Intent(hostActivity,
                            LoginSignupGuidActivity.class), 10001);
                    getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold_still);
                }
                Analytics.onEvent("base_joincli");
                break;
            case R.id.upload_fab:
                // Collect upload counts
                Analytics.onEvent("base_upload");
                if (AccountManager.getInstance().isLoggedIn()) {
                    // The popup is built once. Its choices return through firstItemAction and
                    // secondItemAction, and its showing and closing through onDisplay and
                    // onDismiss.
                    if (uploadPopup == null) {
                        uploadPopup = new UploadPopup();
                        uploadPopup.setListener(this);
                    }
                    uploadPopup.show(getActivity(), getView(), uploadFab, R.layout.popup_upload, 88);
                } else {
                    startActivityForResult(new Intent(hostActivity,
                            LoginSignupGuidActivity.class), 10001);
                    getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold_still);
                }
                break;
            case R.id.upload_count_badge:
                // Opens the upload list for this base with request 18, whose toFresh result
                // reloads the list.
                Intent intent = new Intent(hostActivity, UploadActivity.class);
                intent.putExtra("base_id", shareBaseBean.getId());
                startActivityForResult(intent, 18);
                break;
        }
    }


    /**
     * Static, so it holds no implicit reference to the fragment. Message 1 adds the resource id of
     * a loaded playingHolder to pendingFileIds; a gone fragment or an unloaded holder records
     * nothing.
     */
    private static final class MessageHandler extends Handler {
        WeakReference<BaseItemListFragment> fragmentRef;

        public MessageHandler(WeakReference<BaseItemListFragment> fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both the reference and its target are checked, because the fragment may have been
            // collected while the message waited.
            if (msg.what == 1 && fragmentRef != null && fragmentRef.get() != null) {
                BaseItemListFragment fragment = fragmentRef.get();
                if (fragment.playingHolder != null && fragment.playingHolder.isLoaded()) {
                    LogUtils.info(fragment.logTag, "id = " + fragment.playingHolder.getItem().resourceId);
                    fragment.pendingFileIds.add(fragment.playingHolder.getItem().resourceId);
                }
            }
        }
    }

    /**
     * Resource ids of items watched long enough. It is a HashSet, so a file watched twice is sent
     * once by addFileViews.
     */
    private Set<String> pendingFileIds = new HashSet<>();
    MessageHandler messageHandler;

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBaseManager.Instance.removeListener(this);
        if (descriptionDialogRef != null && descriptionDialogRef.isShowing()) {
            descriptionDialogRef.dismiss();
            descriptionDialogRef = null;
        }
    }

    /**
     * Holder chosen by playCenterItem. MessageHandler reads it 1.2 s later, and stopPlaying,
     * stopPlay and startPlay act on it.
     */
    FeedViewHolder playingHolder;

    /**
     * Uses the same preference check as preloadAd, so the dialog only shows when an ad could have
     * been requested.
     */
    private void showAd() {
        if (PreferenceUtils.getInt("ad.download.result") == 1) {
            adDialog.showAd(5000L);
        }
    }

    /**
     * StorageUtils.importFile receives the file's path, the classify name and the activity, with
     * null for its last argument.
     */
    private void addToLocalGallery(File file, String classifyName) {
        LogUtils.debug(logTag, "classifyName : " + classifyName);
        StorageUtils.importFile(file.getPath(), classifyName, getActivity(), null);
        ((LocalPrivacyManager) ServiceRegistry.getManager("mgr_local_privacy")).refresh();
    }

    /**
     * Creates the download gallery folder under the storage root if it is missing, then moves
     * srcFile to destName with File.renameTo. Returns the new absolute path, or an empty string
     * when the move fails, which onSuccess handles as a failed save. renameTo moves rather than
     * copies, so it can fail when source and target sit on different file systems.
     */
    private String renameDownloadedFile(File srcFile, String destName) {
        String PICTURES_DIR = StorageUtils.getRootPath() + "/.XBaseGallery/Download/";
        File destFile = new File(PICTURES_DIR);
        if (!destFile.exists()) {
            destFile.mkdirs();
        }

        File newFile = new File(destName);
        boolean result = srcFile.renameTo(newFile);
        LogUtils.debug(logTag, "renameTo success :" + result);
        if (result) {
            return newFile.getAbsolutePath();
        } else {
            return "";
        }
    }

    @Override
    public void onChange() {
        // The badge is changed through runOnUiThread, so this callback may be called from any
        // thread. The scale animator is built once and shared by showing (0 to 1) and hiding
        // (reversed).
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scaleAnimator == null) {
                    scaleAnimator = ValueAnimator.ofFloat(0f, 1f);
                    scaleAnimator.setDuration(500);
                    scaleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float v = (Float) animation.getAnimatedValue();
                            uploadBadge.setScaleX(v);
                            uploadBadge.setScaleY(v);
                        }
                    });
                }

                // A non-zero count updates the number and look and pops a hidden badge in. Zero
                // shrinks a visible badge away, after which the badge is hidden and the list
                // reloads.
                int size = LocalBaseManager.Instance.getTasks().size();
                if (size > 0) {
                    uploadCountText.setText(String.format("%d", size));
                    updateUploadBadge(LocalBaseManager.Instance.isAllSucceeded());
                    if (uploadBadge.getVisibility() != View.VISIBLE) {
                        uploadBadge.setVisibility(View.VISIBLE);
                        Analytics.onEvent("upl_toast_shw");
                        scaleAnimator.start();
                        // Clears the end listener an earlier hide added; without this, the end of
                        // the show would hide the badge and reload the list.
                        scaleAnimator.removeAllListeners();
                    }
                } else {

                    if (uploadBadge.getVisibility() == View.VISIBLE) {
                        // The animation reverses from 1 to 0. When it ends, the badge is hidden
                        // and the list reloads, because the upload task count has dropped to zero.
                        // The listener comes first: a reverse before the first frame ends at once.
                        scaleAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                uploadBadge.setVisibility(View.GONE);
                                loadData(false);
                            }
                        });
                        scaleAnimator.reverse();
                    }
                }
            }
        });
    }

    /**
     * isOk comes from LocalBaseManager.isAllSucceeded(). True gives the progress icon, the good
     * background and white text; false gives the fail icon, the bad background and red text.
     * setBounds is needed because setCompoundDrawables draws with the bounds the drawable already
     * has.
     */
    private void updateUploadBadge(boolean isOk) {
        if (isOk) {
            Drawable drawable = getResources().getDrawable(R.drawable.progress);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            uploadCountText.setCompoundDrawables(null, null, null, drawable);
            uploadBadge.setBackgroundResource(R.drawable.bg_upload_text_good);
            uploadCountText.setTextColor(getResources().getColor(R.color.textColorWhiteNormal));
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.fail);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            uploadCountText.setCompoundDrawables(null, null, null, drawable);
            uploadBadge.setBackgroundResource(R.drawable.bg_upload_text_bad);
            uploadCountText.setTextColor(getResources().getColor(R.color.textColorWhiteRed));
        }
    }

    /**
     * Needs the views from onCreateView. onCreateView calls it in create mode, and dataCallback
     * repeats the same layout change for roles 1 and 2.
     */
    public void adjustUploadButton() {
        joinButton.setVisibility(View.GONE);
        uploadFab.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams) uploadFab.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * On an ok answer it posts BaseChangedEvent, plus a BaseJoinEvent with the owner's details
     * when baseType is above 0. Then, if the host is not finishing, it sets the role to 1, adds
     * one member, pins the upload button to the bottom and tells the host. back only picks which
     * failure event is logged.
     */
    public void joinBase(String baseId, final boolean back) {
        BaseManager.getInstance().joinBase(baseId, new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
            @Override
            public void onNext(OkJson<JSONMyBaseBean> response) {
                super.onNext(response);
                if (response.ok) {

                    EventBus.getDefault().post(new BaseChangedEvent());
                    if (shareBaseBean.getBaseType() > 0) {
                        BaseJoinEvent joinEvent = new BaseJoinEvent();
                        joinEvent.setOwnerId(shareBaseBean.getOwnerId());
                        joinEvent.setNickName(shareBaseBean.getNickName());
                        joinEvent.setAvatar(shareBaseBean.getAvatar());
                        joinEvent.setBaseType(shareBaseBean.getBaseType());
                        EventBus.getDefault().post(joinEvent);
                    }
                    if (!hostActivity.isFinishing()) {
                        joinButton.setVisibility(View.GONE);
                        shareBaseBean.setAuthRole(1);
                        shareBaseBean.setShareBaseUserCount(shareBaseBean
                                .getShareBaseUserCount() + 1);
                        ((RelativeLayout.LayoutParams) uploadFab.getLayoutParams()).
                                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        ((BaseDetailActivity) getActivity()).onBaseJoined();
                        // The role was just set to 1, so this test reduces to whether uploads are
                        // allowed. This block shows the button but does not hide it.
                        if ((shareBaseBean.isAuthUpload()
                                || shareBaseBean.getAuthRole() == 2) && (shareBaseBean.getAuthRole() != 0)) {
                            uploadFab.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    ToastUtils.show(R.string.join_fail);
                    if (back) {
                        Analytics.onEvent("base_back_join_fail");
                    } else {
                        Analytics.onEvent("base_join_fail");
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                ToastUtils.show(R.string.join_fail);
                if (back) {
                    Analytics.onEvent("base_back_join_fail");
                } else {
                    Analytics.onEvent("base_join_fail");
                }
            }

            @Override
            public void onAccountSessionInvalid() {
                super.onAccountSessionInvalid();
                ToastUtils.show(R.string.relogin);
                if (back) {
                    Analytics.onEvent("base_back_join_fail");
                } else {
                    Analytics.onEvent("base_join_fail");
                }
            }
        });
    }

    /**
     * First upload popup choice: the system gallery picker for this base, with extra_admin added
     * for role 2.
     */
    @Override
    public void firstItemAction() {
        Intent intent = new Intent(hostActivity, SystemGalleryActivity.class);
        intent.putExtra("base_id", shareBaseBean.getId());
        if (shareBaseBean.getAuthRole() == 2) {
            intent.putExtra("extra_admin", true);
        }
        startActivity(intent);
        Analytics.onEvent("base_upload_sys");
    }

    /**
     * Second choice: the app's own gallery, with privateMode passed as isPrivate and extra_admin
     * added for role 2.
     */
    @Override
    public void secondItemAction() {
        Intent intent = new Intent(hostActivity, GalleryActivity.class);
        intent.putExtra("base_id", shareBaseBean.getId());
        intent.putExtra("isPrivate", privateMode);
        if (shareBaseBean.getAuthRole() == 2) {
            intent.putExtra("extra_admin", true);
        }
        startActivity(intent);
        Analytics.onEvent("base_upload_glry");
    }

    @Override
    public void thirdItemAction() {
    }

    /**
     * coverView covers the list while the upload popup is open; the host is told both when it
     * shows and when it closes.
     */
    @Override
    public void onDisplay() {
        ((BaseDetailActivity) getActivity()).onUploadPopupShow();
        coverView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss() {
        ((BaseDetailActivity) getActivity()).onUploadPopupDismiss();
        coverView.setVisibility(View.GONE);
    }

    /**
     * Slides the upload button out on hide reports and back on show reports, using animState so
     * each direction runs once per change. Hide reports also preload thumbnails.
     */
    @Override
    public void onScrolling(int newState) {
        if (uploadFab.getVisibility() == View.VISIBLE) {
            if (!isAnimating) {
                if (translateAnimator == null) {
                    // The distance is measured once, on first use: parent height minus the
                    // button's top, so the button ends just below the parent. Example: a parent
                    // 1600 px tall with the button at 1400 gives 200 px.
                    int slideDistance = ((RelativeLayout) uploadFab.getParent()).getHeight() - (int) uploadFab.getY();
                    translateAnimator = ObjectAnimator.ofFloat(uploadFab, "translationY", 0, slideDistance);
                    translateAnimator.setInterpolator(new AccelerateInterpolator(1));
                    translateAnimator.setDuration(300);
                }

                if (newState == EndlessScrollListener.STATE_SHOW) {

                    if (animState == 4099) {
                        translateAnimator.reverse();
                        animState = 4100;
                    }
                } else if (newState == EndlessScrollListener.STATE_HIDE) {
                    if (animState != 4099) {
                        animState = 4099;
                        translateAnimator.start();
                    }
                }
            }
        }

        // Each hide report calls preloadThumbnails(3). When the last visible position is a
        // multiple of 10, a second call passes that position plus 3. Example: last visible 20
        // gives preloadThumbnails(23); 21 gives only the first call.
        if (newState == EndlessScrollListener.STATE_HIDE) {
            adapter.preloadThumbnails(3);
            if (layoutManager.findLastVisibleItemPosition() % 10 == 0) {
                adapter.preloadThumbnails(layoutManager.findLastVisibleItemPosition() + 3);
            }
        }
    }

    @Override
    public void onAccountClick(View anchor, BaseItem baseItem) {
        // Builds a member bean from the item's owner fields and opens that member's page for this
        // base; isadmin is true for role 2.
        BaseMemberBean user = new BaseMemberBean();
        user.uid = baseItem.ownerId;
        user.name = baseItem.owner;
        user.avatar = baseItem.avatar;
        Intent intent = new Intent(getActivity(), MembersAccountActivity.class);
        intent.putExtra("bean", user);
        intent.putExtra("base_id", shareBaseBean.getId());
        intent.putExtra("basename", shareBaseBean.getShareBaseName());
        intent.putExtra("isadmin", shareBaseBean.getAuthRole() == 2);
        startActivity(intent);
        Analytics.onEvent("base_autor_cli");
    }

    int optionPosition = 0;

    @Override
    public void onOptionClick(View anchor, final BaseItem baseItem) {
        // Another user's item: its menu opens only when the server still has the item.
        if (AccountManager.getInstance().isLoggedIn() && !baseItem.ownerId.equals(AccountManager.getInstance().getUserId())) {
            // loadFileDetail is used only to see whether the file still exists; a not-ok answer
            // leaves the menu closed.
            MessageManager.Instance.loadFileDetail(baseItem.resourceId, new XbaseSubscriber<OkJson<BaseResourceModel>>() {
                @Override
                public void onNext(OkJson<BaseResourceModel> response) {
                    super.onNext(response);
                    // The item menu opens only on success and only for items the current
                    // user does not own.
                    if (response.ok && !baseItem.ownerId.equals(AccountManager.getInstance().getUserId())) {
                        openItemMenu(baseItem);
                    }
                }
            });
        } else {
            openItemMenu(baseItem);
        }
    }

    /***
     * 点作者设置按钮
     */
    private void openItemMenu(final BaseItem baseItem) {
        // Three paths: own items get a delete confirmation; other users' items get the moderation
        // menu for role 2 and the report menu for everyone else. Logged-out users go to login.
        if (AccountManager.getInstance().isLoggedIn()) {
            // The index at tap time; the delete callback later removes the row at this index.
            final int position = items.indexOf(baseItem);
            if (baseItem.ownerId.equals(AccountManager.getInstance().getUserId())) {
                final ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 1) {
                            deleteContent(baseItem.resourceId, -1, shareBaseBean.getId(), baseItem.ownerId, position);
                            Analytics.onEvent("base_content_dele");
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setCanceledOnTouchOutside(true);
                dialog.setBackCancelable(false);
                dialog.setTitleText(getString(R.string.del));
                dialog.setConfirmText(getString(R.string.delete));
                dialog.setCancelText(getString(R.string.delete_cancel));
                dialog.show();
            } else {
                if (shareBaseBean.getAuthRole() == 2) {
                    Analytics.onEvent("base_content_frib");
                    if (ownerMenu == null) {
                        // The order of these entries fixes the which values handled in the click
                        // switch; inserting one shifts every later case.
                        List<String> options = new ArrayList<>();
                        options.add(getString(R.string.menu_delete));
                        options.add(getString(R.string.feed_menu_message));
                        options.add(getString(R.string.ban_title));
                        options.add(getString(R.string.ban_month));
                        options.add(getString(R.string.ban_and_del));
                        options.add(getString(R.string.menu_cancel));


                        View view = (View) refreshLayout.getParent();
                        ownerMenu = new ListPopup(view, options);
                        ownerMenu.setTitle(getString(R.string.choose_action));
                        ownerMenu.setOnItemClickListener(new ListPopup.ItemClickListener() {
                            @Override
                            public void onItemClick(ListPopup popup, View v, int which) {
                                // which follows the order of the options list: 0 delete, 1
                                // openChat, 2 to 4 delete and mute the owner for 7 days, 30 days
                                // or for good (0), with a ban message. Other choices only close
                                // the popup.
                                BaseItem target = items.get(optionPosition);
                                switch (which) {
                                    case 0: {
                                        deleteContent(target.resourceId, -1, shareBaseBean.getId(), target.ownerId, optionPosition);
                                        Analytics.onEvent("base_content_dele");
                                        break;
                                    }
                                    case 1:
                                        openChat(optionPosition);
                                        Analytics.onEvent("content_message");
                                        break;
                                    case 2:
                                        setExpire(target, 7, "7");
                                        break;
                                    case 3:
                                        setExpire(target, 30, "30");
                                        break;
                                    case 4:
                                        setExpire(target, 0, "forever");
                                        break;
                                    default:
                                        break;
                                }
                                popup.dismiss();
                            }
                        });
                    }
                    // ownerMenu and its listener are built once too, so the current index goes
                    // through optionPosition before each show.
                    optionPosition = position;
                    ownerMenu.show();
                } else {
                    if (contentMenu == null) {
                        // Adding a reason before the cancel entry gives it the next letter code,
                        // D, without further changes.
                        final List<String> options = new ArrayList<>();
                        options.add(getString(R.string.report_pos));
                        options.add(getString(R.string.report_vio));
                        options.add(getString(R.string.block_base));
                        options.add(getString(R.string.report_cancel));
                        View view = (View) refreshLayout.getParent();
                        contentMenu = new ListPopup(view, options);
                        contentMenu.setTitle(getString(R.string.choose_report_type));
                        contentMenu.setOnItemClickListener(new ListPopup.ItemClickListener() {

                            @Override
                            public void onItemClick(ListPopup popup, View v, int which) {
                                // The last option is cancel, so only the reasons before it are
                                // sent. With four options, which 0 to 2 report and 3 closes. The
                                // chosen label becomes reportReason, and its position the report
                                // code: 0 is "A", 1 "B" and so on.
                                if (which < options.size() - 1) {
                                    LogUtils.debug(logTag, "report " + options.get(which));
                                    String code = String.valueOf((char) ('A' + which));
                                    reportReason = options.get(which);
                                    Analytics.onEvent("base_content_report", code);
                                    // optionPosition holds the row the menu was last opened for,
                                    // set just before show.
                                    final BaseItem target = items.get(optionPosition);
                                    BaseManager.getInstance().submitReport(target.resourceId, shareBaseBean.getId(), code,
                                            target.ownerId, new XbaseSubscriber<OkJson<String>>() {
                                                @Override
                                                public void onNext(OkJson<String> response) {
                                                    super.onNext(response);
                                                    // The item is marked reported only when the
                                                    // server answers ok.
                                                    if (response.ok) {
                                                        markReported(target);
                                                    }
                                                }
                                            });
                                    // The message to the base owner goes out at once, not after
                                    // the report succeeds, and carries the reportReason just set.
                                    sendReportMessage(target);
                                }
                                popup.dismiss();
                            }
                        });
                    }
                    optionPosition = position;
                    contentMenu.show();
                }
            }
        } else {
            gotoLogin();
        }
    }

    /**
     * Deletes the item and mutes its owner for that many days (0: for good), telling the owner.
     */
    private void setExpire(BaseItem item, int days, String label) {
        // optionPosition, the row the moderation menu was opened for, is the index removed on
        // success; label is used only for analytics.
        deleteContent(item.resourceId, days, shareBaseBean.getId(), item.ownerId, optionPosition);
        sendBanMessage(item);
        Analytics.onEvent("content_fribi", label);
    }

    /**
     * The server took the report: the item is flagged and the user told.
     */
    private void markReported(BaseItem item) {
        // Only the shared BaseItem object is changed; no row refresh is requested here.
        item.flagged = true;
        ToastUtils.show(R.string.item_reported);
    }

    /**
     * muteDays: -1 deletes only, 7 or 30 also mutes the owner for that many days, 0 for
     * good. The row is removed only after the server answers, at the index captured when the user
     * tapped.
     */
    private void deleteContent(String fileId, int muteDays, String baseId, String ownerId, final int position) {
        BaseManager.getInstance().deleteFile(fileId, muteDays, baseId, ownerId, new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> response) {
                super.onNext(response);
                // A "404" reason (already gone) removes the row like success. "401" and any other
                // failure keep it and tell which.
                if (response.ok) {
                    removeItemAt(position);
                } else if ("401".equals(response.reason)) {
                    ToastUtils.show(R.string.i_error_removing);
                } else if ("404".equals(response.reason)) {
                    removeItemAt(position);
                } else {
                    ToastUtils.show(R.string.delete_fail);
                }
            }
        });
    }

    private void removeItemAt(int index) {
        // A detached fragment skips the removal. Otherwise the row is removed from items, from
        // BaseManager's cached detail list at the same index and from the adapter by object. The
        // empty view shows when nothing is left, and listeners and the host refresh their counts.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            BaseItem item = items.get(index);
            items.remove(index);
            // BaseManager's cached list must keep the same indexes as items, because
            // onActivityResult's 3003 path feeds it back through dataCallback.
            BaseManager.getInstance().removeDetailItem(index);
            adapter.removeItem(item);
            if (items.size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
            EventBus.getDefault().post(new BaseChangedEvent());
            ((BaseDetailActivity) activity).refreshBaseInfo();
        }
    }

    /**
     * This opens a chat with the item's owner about this base. extra_from is 3 and
     * extra_is_report is false.
     */
    private void openChat(int index) {
        // The instanceof check opens no chat for anything that is not a BaseItem.
        Object entity = items.get(index);
        if (entity instanceof BaseItem) {
            BaseItem item = (BaseItem) entity;
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            intent.putExtra("extra_uid", item.ownerId);
            intent.putExtra("extra_nickname", item.owner);
            intent.putExtra("extra_avatar", item.avatar);
            intent.putExtra("extra_base_id", shareBaseBean.getId());
            intent.putExtra("extra_base_name", shareBaseBean.getShareBaseName());
            intent.putExtra("extra_from", 3);
            intent.putExtra("extra_is_report", false);
            intent.putExtra("extra_is_file_id", item.resourceId);
            startActivity(intent);
        }
    }

    private void sendBanMessage(BaseItem item) {
        // Sends message type 2 to the item's owner from the current user, naming the base and the
        // file. Asset type is 0 for images, 1 for videos and 3 for anything else. The plain
        // subscriber ignores the answer.
        SendMessageParam param = new SendMessageParam();
        param.mUid = item.ownerId;
        param.mTs = new Date().getTime();
        param.mMessageType = 2;
        MessageContent content = new MessageContent();
        content.mUid = AccountManager.getInstance().getUserId();
        content.mName = AccountManager.getInstance().getNickName();
        content.mAvatar = AccountManager.getInstance().getAvatar();
        content.mThumb = item.thumbnail;
        content.mBaseId = shareBaseBean.getId();
        content.mBaseName = shareBaseBean.getShareBaseName();
        content.mAssetType = item.type == BaseItem.ItemType.IMAGE ? 0 : (item.type == BaseItem.ItemType.VIDEO ? 1 : 3);
        content.mFileId = item.resourceId;
        param.mContent = content;
        MessageManager.Instance.sendMessage(param, new XbaseSubscriber<OkJson<String>>());
    }

    private void sendReportMessage(BaseItem item) {
        // Same shape as sendBanMessage, but type 3, sent to the base owner and carrying
        // reportReason. assetType starts at 3 and is lowered for images and videos.
        int assetType = 3;
        SendMessageParam param = new SendMessageParam();
        param.mUid = shareBaseBean.getOwnerId();
        param.mTs = new Date().getTime();
        param.mMessageType = 3;
        MessageContent content = new MessageContent();
        content.mUid = AccountManager.getInstance().getUserId();
        content.mName = AccountManager.getInstance().getNickName();
        content.mAvatar = AccountManager.getInstance().getAvatar();
        content.mThumb = item.thumbnail;
        content.mBaseName = shareBaseBean.getShareBaseName();
        content.mBaseId = shareBaseBean.getId();
        content.mReportReason = reportReason;
        if (item.type == BaseItem.ItemType.IMAGE) {
            assetType = 0;
        } else if (item.type == BaseItem.ItemType.VIDEO) {
            assetType = 1;
        }
        content.mAssetType = assetType;
        content.mFileId = item.resourceId;
        param.mContent = content;
        MessageManager.Instance.sendMessage(param, new XbaseSubscriber<OkJson<String>>());
    }


    /**
     * Bases that need sharing gate users who are not role 2 and have not shared. Below shareGate's
     * limit, each file opened is counted and opened alone; at the limit, a dialog asks the user to
     * share first. Everyone else gets the viewer at this row.
     */
    @Override
    public void onContentClick(View anchor, final BaseItem baseItem) {
        Analytics.onEvent("base_content_cli");
        final int position = items.indexOf(baseItem);
        if (shareBaseBean.isNeedShare() && shareBaseBean.getAuthRole() != 2
                && !hasShared) {
            if (shareGate.isLimitReached()) {
                Analytics.onEvent("base_share_dialog_show");
                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.setTitleText(getString(R.string.base_item_dialog_title));
                dialog.setContentText(getString(R.string.base_item_dialog_hint));
                dialog.setConfirmText(getString(R.string.base_item_dialog_share));
                dialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onClick(int which) {
                        // which 1 is the share button. It opens the share popup and sets
                        // hasPendingAction, so the dismiss listener does not log a close.
                        if (which == 1) {
                            showSharePopup();
                            hasPendingAction = true;
                            Analytics.onEvent("base_share_dialog_share");
                        }
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!hasPendingAction) {
                            Analytics.onEvent("base_share_dialog_close");
                        }
                        hasPendingAction = false;
                    }
                });
                dialog.show();
            } else {
                openContent(baseItem);
                shareGate.add(baseItem.resourceId);
            }
        } else {
            openViewer(position);
        }
    }

    /**
     * Reuses sharePopup and replaces its ShareListener. Each of the three choices closes the popup
     * and shares the fixed base text through shareToAllMedia.
     */
    private void showSharePopup() {
        if (sharePopup == null) {
            View view = (View) refreshLayout.getParent();
            sharePopup = new SharePopup(view);
        }
        sharePopup.setShareListener(new SharePopup.ShareListener() {
            @Override
            public void shareToFacebook() {
                sharePopup.dismiss();
                shareToAllMedia();
            }

            @Override
            public void shareToWhatsapp() {
                sharePopup.dismiss();
                shareToAllMedia();
            }

            @Override
            public void shareToMore() {
                sharePopup.dismiss();
                shareToAllMedia();
            }
        });
        sharePopup.show();
    }

    /**
     * Shares the base itself from the host's menu. Both share options build the same invitation
     * text, and that text embeds the base code twice.
     */
    public void shareBase() {
        if (sharePopup == null) {
            View view = (View) refreshLayout.getParent();
            sharePopup = new SharePopup(view);
        }
        // This sets SharePopup.Listener, while item shares set ShareListener on the same popup
        // object.
        sharePopup.setListener(new SharePopup.Listener() {
            @Override
            public void onClose() {
                ((BaseDetailActivity) hostActivity).closeShareMenu();
                sharePopup.dismiss();
            }

            @Override
            public void onShareSystem() {
                // Passes request code 10002, the same as the item's more-share.
                AppUtils.shareText(getActivity(), inviteText(), 10002);
            }

            @Override
            public void onShareLink() {
                ((BaseDetailActivity) hostActivity).shareText(inviteText());
                sharePopup.dismiss();
            }
        });
        sharePopup.show();
    }

    private String inviteText() {
        // Reads getCode() on each call, so a code changed by a reload is used.
        return "Hello friends, I have found a secret album in this fantastic app called Secret Base! Wanna see what's inside? Remember my invitation code: 【" + shareBaseBean.getCode() + "】 Download here:\nhttp://invite.example/bases/web?code=" + shareBaseBean.getCode();
    }

    /**
     * The viewer of the base's files from this one on, for those who open directly: swiping would
     * pass the share gate, which counts each file opened through openContent.
     */
    private void openViewer(int position) {
        Intent intent = new Intent(hostActivity, ContentsDetailViewPager.class);
        // The viewer gets the start index and the next URL so it can page further; it returns
        // under VIEWPAGER_RESULT.
        intent.putExtra("pos", position);
        intent.putExtra("base_name", shareBaseBean.getShareBaseName());
        intent.putExtra("base_id", shareBaseBean.getId());
        intent.putExtra("base_next_url", shareBaseBean.getNextUrl());
        intent.putExtra("isOwner", shareBaseBean.getAuthRole() == 2);
        intent.putExtra("isPrivate", privateMode);
        startActivityForResult(intent, VIEWPAGER_RESULT);
        getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold_still);
    }

    private void openContent(BaseItem baseItem) {
        // Videos open in VideoPlayer with extra_from 1, and other types in ContentDetailActivity
        // with the base attached. Both return under VIEWPAGER_RESULT, so their results are handled
        // like the viewer's.
        if (baseItem.type == BaseItem.ItemType.VIDEO) {
            Intent intent = new Intent(hostActivity, VideoPlayer.class);
            intent.putExtra("extra_base_resource", baseItem);
            intent.putExtra("extra_from", 1);
            startActivityForResult(intent, VIEWPAGER_RESULT);
            getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold_still);
        } else {
            Intent intent = new Intent(hostActivity, ContentDetailActivity.class);
            intent.putExtra("extra_base_resource", baseItem);
            intent.putExtra("extra_share_base", shareBaseBean);
            startActivityForResult(intent, VIEWPAGER_RESULT);
            getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold_still);
        }
    }


    @Override
    public void onAddDescriptionClick(View anchor, final BaseItem baseItem) {
        // The index is taken now so the row can be refreshed when the server answers. The dialog
        // is built once; its edit box is cleared and limited to 140 characters on each open.
        final int index = items.indexOf(baseItem);
        if (descriptionDialogRef == null) {
            descriptionDialogRef = new DescriptionDialog(hostActivity);
            descriptionDialogRef.setTitleText(getString(R.string.description_title));
        }
        descriptionDialogRef.setEditHeight(DensityUtils.dp2px(hostActivity, 97));
        descriptionDialogRef.setHintRes(R.string.description_title_hint);
        final EditText editText = descriptionDialogRef.getEditText();
        editText.setSingleLine(false);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        editText.setText("");
        descriptionDialogRef.setCanceledOnTouchOutside(false);
        descriptionDialogRef.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested once the dialog is shown, when the edit box is
                // attached to a window.
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        });
        descriptionDialogRef.setOnActionListener(new DescriptionDialog.OnActionListener() {
            @Override
            public void onSelect(int which) {
                // which 1 saves and 0 cancels. Empty text closes the dialog without a request.
                // Without a network, the dialog stays open with a toast. Otherwise it closes at
                // once, and the row updates later, only on an ok answer.
                switch (which) {
                    case 1: {
                        final String text = descriptionDialogRef.getEditText().getText().toString().trim();
                        if (!TextUtils.isEmpty(text)) {
                            if (NetworkUtils.isNetworkAvailable()) {
                                BaseManager.getInstance().updateFileInfo(baseItem.resourceId, baseItem.name, text, new XbaseSubscriber<OkJson<String>>() {
                                    @Override
                                    public void onNext(OkJson<String> response) {
                                        super.onNext(response);
                                        if (response.ok) {
                                            baseItem.description = text;
                                            adapter.notifyItemChanged(index);
                                        } else {
                                            // A failure reason of 2 toasts relogin, and any other
                                            // reason toasts a network error. The reason is parsed
                                            // with Integer.parseInt, so it has to be numeric text.
                                            if (Integer.parseInt(response.reason) == 2) {
                                                ToastUtils.show(R.string.relogin);
                                            } else {
                                                ToastUtils.show(R.string.network_error);
                                            }
                                        }
                                    }
                                });
                            } else {
                                ToastUtils.show(R.string.network_error);
                                return;
                            }
                        }
                        descriptionDialogRef.dismiss();
                    }
                    break;

                    case 0:
                        descriptionDialogRef.dismiss();
                        break;
                }
            }
        });
        descriptionDialogRef.show();
        Analytics.onEvent("base_adddes_cli");
    }

    /**
     * clickedPosition is set before any check. Network, login and pinned state (toasted as
     * deleted) are checked before the classify chooser opens with request 2003, whose result
     * returns to onActivityResult.
     */
    @Override
    public void onDownloadClick(View anchor, BaseItem baseItem, int position) {
        clickedPosition = position;
        if (NetworkUtils.isNetworkAvailable()) {
            Analytics.onEvent("base_content_save");
            if (AccountManager.getInstance().isLoggedIn()) {
                if (baseItem.pinned) {
                    ToastUtils.show(R.string.deleted_2);
                } else {
                    Intent intent = new Intent(getActivity(),
                            ChooseClassifyActivity.class);
                    LogUtils.debug(logTag, "isPrivate == "
                            + privateMode);
                    intent.putExtra("base_name", shareBaseBean.getShareBaseName());
                    intent.putExtra("pos", items.indexOf(baseItem));
                    intent.putExtra("base_id", shareBaseBean.getId());
                    intent.putExtra("isPrivate", privateMode);
                    intent.putExtra("resource", baseItem);
                    startActivityForResult(intent, 2003);
                }
            } else {
                gotoLogin();
            }
        } else {
            if (failToast == null) {
                failToast = Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT);
            }
            failToast.show();
        }
    }

    /**
     * The Facebook helpers are created on the first item share, whoever created sharePopup. The
     * link carries the base id as bid and the item's resourceId as fid.
     */
    @Override
    public void onShareClick(View anchor, BaseItem baseItem) {
        Analytics.onEvent("base_share_cli");
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
            callbackManager = CallbackManager.Factory.create();
            shareDialog.registerCallback(callbackManager, shareCallback);
        }
        if (sharePopup == null) {
            View view = (View) refreshLayout.getParent();
            sharePopup = new SharePopup(view);
        }
        String fileId = baseItem.resourceId;
        String shareUrl = "http://api.share.example/files/web?bid=" + shareBaseBean.getId() + "&fid=" + fileId;
        // A new ShareCallback is installed on each tap, bound to this item, its link and its
        // current index.
        sharePopup.setShareListener(new ShareCallback(baseItem, shareUrl, items.indexOf(baseItem)));
        if (baseItem.pinned) {
            ToastUtils.show(R.string.deleted_2);
            Toast.makeText(getActivity(), "File is Deleted", Toast.LENGTH_SHORT).show();
        } else {
            // A second tap while the popup is open closes it.
            if (sharePopup.isShowing()) {
                sharePopup.dismiss();
            } else {
                sharePopup.show();
            }
        }
    }

    Toast likeToast = null;

    /**
     * hidden acts as an in-flight flag: it is set when a like request goes out and cleared by
     * updateLike on either answer, and taps while it is set are ignored. The count text and icon
     * change at once and liked flips now, but likeCount itself changes only when the server
     * answers ok.
     */
    @Override
    public void onLikeClick(final View anchor, final BaseItem baseItem) {
        Analytics.onEvent("base_content_like");
        BitmapDrawable drawable;
        if (!baseItem.hidden) {
            // The rating prompt logic runs on each new like tap, before the pinned, network and
            // login checks.
            if (!baseItem.liked) {
                checkAppVersion();
                checkInviteDialog();
            }
            if (baseItem.pinned) {
                if (likeToast == null) {
                    likeToast = Toast.makeText(getActivity(), R.string.deleted_2, Toast.LENGTH_SHORT);
                }
                likeToast.show();
            } else {
                if (NetworkUtils.isNetworkAvailable()) {
                    if (AccountManager.getInstance().isLoggedIn()) {
                        if (baseItem.liked) {
                            // Example: with likeCount 5 and liked set, the text shows 4 at once;
                            // the field becomes 4 when the server answers ok.
                            long likeCount = baseItem.likeCount - 1;
                            ((TextView) anchor).setText(DisplayUtils.formatCount(likeCount));
                            drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.like);
                            drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
                            ((TextView) anchor).setCompoundDrawables(drawable, null, null, null);
                            baseItem.hidden = true;
                            updateLike(baseItem.resourceId, -1, shareBaseBean.getId(), baseItem.ownerId, items.indexOf(baseItem));
                            baseItem.liked = false;
                        } else {
                            long likeCount = baseItem.likeCount + 1;
                            ((TextView) anchor).setText(DisplayUtils.formatCount(likeCount));
                            drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.liked);
                            drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
                            ((TextView) anchor).setCompoundDrawables(drawable, null, null, null);
                            baseItem.hidden = true;
                            updateLike(baseItem.resourceId, 1, shareBaseBean.getId(), baseItem.ownerId, items.indexOf(baseItem));
                            baseItem.liked = true;
                        }
                    } else {
                        gotoLogin();
                        anchor.setSelected(false);
                    }
                } else {
                    ToastUtils.show(R.string.network_error);
                    anchor.setSelected(false);
                }
            }
        }
    }

    private void updateLike(String resourceId, final int like, String shareBaseId, String ownerId, final int position) {
        // like is -1 or 1. On ok, the change is applied to the item at position, and hidden and
        // pinned are cleared. On failure, liked goes back to its value before the tap and hidden
        // is cleared.
        BaseManager.getInstance().likeFile(resourceId, like, shareBaseId, ownerId, new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> stringOkJson) {
                super.onNext(stringOkJson);
                if (stringOkJson.ok) {
                    switch (like) {

                        case -1: {
                            // position was taken with indexOf at tap time.
                            Object bean = items.get(position);
                            if (bean instanceof BaseItem) {
                                BaseItem item = (BaseItem) bean;
                                item.likeCount = item.likeCount - 1;
                                item.liked = false;
                                item.hidden = false;
                                item.pinned = false;
                            }
                            break;
                        }
                        case 1: {
                            Object bean = items.get(position);
                            if (bean instanceof BaseItem) {
                                final BaseItem item = (BaseItem) bean;
                                item.likeCount = item.likeCount + 1;
                                item.liked = true;
                                item.hidden = false;
                                item.pinned = false;
                                // This notifies the owner at most once per item while a message is
                                // pending, and never for the viewer's own items. On a send error or
                                // refusal, pending is cleared so a later like can notify again.
                                if (!(item.pending || item.ownerId
                                        .equals(AccountManager.getInstance()
                                                .getUserId()))) {
                                    item.pending = true;
                                    SendMessageParam param = new SendMessageParam();
                                    param.mUid = item.ownerId;
                                    param.mTs = new Date().getTime();
                                    param.mMessageType = 1;
                                    MessageContent content = new MessageContent();
                                    content.mUid = AccountManager.getInstance().getUserId();
                                    content.mName = AccountManager.getInstance().getNickName();
                                    content.mAvatar = AccountManager.getInstance().getAvatar();
                                    content.mBaseId = shareBaseBean.getId();
                                    content.mThumb = item.thumbnail;
                                    content.mBaseName = shareBaseBean.getShareBaseName();
                                    content.isOwner = (shareBaseBean
                                            .getAuthRole() == 2);
                                    content.mAssetType = item.type == BaseItem.ItemType.IMAGE ? 0 : (item.type == BaseItem.ItemType.VIDEO ? 1 : 3);
                                    content.mFileId = item.resourceId;
                                    param.mContent = content;
                                    MessageManager.Instance
                                            .sendMessage(param,
                                                    new XbaseSubscriber<OkJson<String>>() {
                                                        @Override
                                                        public void onError(Throwable e) {
                                                            super.onError(e);
                                                            item.pending = false;
                                                        }

                                                        @Override
                                                        public void onNext(OkJson<String> okJson) {
                                                            super.onNext(okJson);
                                                            if (!okJson.ok) {
                                                                item.pending = false;
                                                            }
                                                        }
                                                    });
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    switch (like) {

                        case -1: {
                            Object bean = items.get(position);
                            if (bean instanceof BaseItem) {
                                BaseItem item = (BaseItem) bean;
                                item.liked = true;
                                item.hidden = false;
                            }
                            break;
                        }
                        case 1: {
                            Analytics.onEvent("base_content_like_fail");
                            Object bean = items.get(position);
                            if (bean instanceof BaseItem) {
                                BaseItem item = (BaseItem) bean;
                                item.liked = false;
                                item.hidden = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        });
    }

    private void checkAppVersion() {
        // Stores the current version code the first time. When the installed version differs from
        // the stored one, the like and invite counters reset and the new code is stored. Example:
        // stored 0 and current 41 stores 41 without a reset; stored 41 and current 42 resets both
        // counters and stores 42.
        int current = AppUtils.getVersionCode(getActivity());
        if (AppSettings.getInstance().getVersionCode() == 0) {
            AppSettings.getInstance().setVersionCode(current);
        }

        int stored = AppSettings.getInstance().getVersionCode();
        if (current != stored) {
            AppSettings.getInstance().setLikeCount(0);
            AppSettings.getInstance().setInviteCount(0);
            AppSettings.getInstance().setVersionCode(current);
        }
    }

    private void checkInviteDialog() {
        // Until the user rates the app, and for at most three prompts, each call counts one like
        // and shows the invite dialog on the 1st, 10th and 20th. Example: counts 1, 10 and 20
        // raise inviteCount to 1, 2 and 3; after that, inviteCount 3 stops the counting.
        if (!AppSettings.getInstance().isRated()) {
            int inviteCount = AppSettings.getInstance().getInviteCount();
            LogUtils.debug(logTag, "inviteCount == " + inviteCount);
            if (inviteCount < 3) {
                int likeCount = AppSettings.getInstance().getLikeCount() + 1;
                LogUtils.debug(logTag, "likeCount == " + likeCount);
                AppSettings.getInstance().setLikeCount(likeCount);
                if (likeCount == 1 || likeCount == 10 || likeCount == 20) {
                    if (inviteDialogRef == null) {
                        inviteDialogRef = new InviteDialog(getActivity());
                    }
                    inviteDialogRef.setTitleText(getResources().getString(R.string.like_title));
                    inviteDialogRef.setContentText(getResources().getString(R.string.like_content));
                    inviteDialogRef.setButtonListeners(laterListener, rateListener);
                    inviteDialogRef.show();
                    AppSettings.getInstance().setInviteCount(inviteCount + 1);
                }
            }
        }
    }

    /**
     * 点击弹窗的后一步
     */
    private View.OnClickListener followListener = new View.OnClickListener() {
        // skipNextLock is called before leaving for another app. It tries the Facebook app when
        // installed and the web page otherwise, and a failed start is ignored.
        @Override
        public void onClick(View view) {
            ((LockManager) ServiceRegistry.getManager("mgr_lock")).skipNextLock();
            Intent intent;
            if (AppUtils.isAppInstalled(getActivity(), "com.facebook.katana")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("fb://page/1000000000000000/?fref=ts"));
                intent.setComponent(new ComponentName(
                        "com.facebook.katana",
                        "com.facebook.katana.IntentUriHandler"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {

                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("https://www.facebook.com/Example-Page-1000000000000000/?fref=ts"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
            LogUtils.debug(logTag, "facebook, url: " + intent.toURI());
            // This runs from the confirm dialog that laterListener opens, so that dialog is closed
            // here.
            if (confirmDialogRef != null && confirmDialogRef.isShowing()) {
                confirmDialogRef.dismiss();
            }
        }
    };
    /**
     * 点击好评的后一步
     */
    private View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the invite dialog and opens the store page for this package through a market:
            // URI, falling back to the https store page. It then marks the app rated, so
            // checkInviteDialog stops prompting.
            if (inviteDialogRef != null && inviteDialogRef.isShowing()) {
                inviteDialogRef.dismiss();
            }
            ((LockManager) ServiceRegistry.getManager("mgr_lock")).skipNextLock();
            String packageName = getActivity().getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            AppSettings.getInstance().setRated(true);
        }
    };

    /**
     * 点击无所谓
     */
    private View.OnClickListener laterListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the invite dialog and asks through a confirm dialog whether to follow the
            // page; confirm runs followListener. Rated is set either way, so checkInviteDialog
            // shows no more prompts.
            if (inviteDialogRef != null && inviteDialogRef.isShowing()) {
                inviteDialogRef.dismiss();
            }
            if (confirmDialogRef == null) {
                confirmDialogRef = new ConfirmDialog(getActivity());
            }
            confirmDialogRef.setTitleText(getString(R.string.invite_f_not));
            confirmDialogRef.setContentText(getString(R.string.back_f));
            confirmDialogRef.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onClick(int which) {
                    if (which == 1) {
                        followListener.onClick(null);
                    }
                }
            });
            confirmDialogRef.show();
            AppSettings.getInstance().setRated(true);
        }
    };

    /**
     * Holds one item's share link and index for the three share targets. The Facebook choice and
     * the package-targeted send raise the item's shareCount locally and report the share to the
     * server without waiting. The more choice only opens the system share with request 10002.
     */
    private final class ShareCallback implements SharePopup.ShareListener {

        String shareUrl;
        BaseItem baseItem;
        int clickPosition;

        public ShareCallback(BaseItem baseItem, String shareUrl, int clickPosition) {
            this.baseItem = baseItem;
            this.shareUrl = shareUrl;
            this.clickPosition = clickPosition;
        }

        @Override
        public void shareToFacebook() {
            Analytics.onEvent("base_content_share_fb");
            ShareLinkContent shareContent = new ShareLinkContent.Builder()
                    .setContentTitle("Secret Base")
                    .setContentDescription("Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic app called Secret Base! Want discover more? Check here:")
                    .setContentUrl(Uri.parse(shareUrl)).build();

            shareDialog.show(shareContent);
            shareDialog.registerCallback(callbackManager, shareCallback);

            sharePopup.dismiss();

            // clickPosition is the index at tap time; the instanceof check guards the increment.
            Object entity = items.get(clickPosition);
            if (entity instanceof BaseItem) {
                ((BaseItem) entity).shareCount += 1;
            }

            BaseManager.getInstance().shareFile(baseItem.resourceId, shareBaseBean.getId(), baseItem.ownerId,
                    new XbaseSubscriber<OkJson<String>>());
        }

        @Override
        public void shareToWhatsapp() {
            Analytics.onEvent("base_content_share_wp");
            ((LockManager) ServiceRegistry.getManager("mgr_lock")).skipNextLock();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_TEXT, "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic" +
                    " app called Secret Base! Want discover more? Check here:\n" + shareUrl);
            startActivity(Intent.createChooser(intent, "Share with"));

            sharePopup.dismiss();

            Object entity = items.get(clickPosition);
            if (entity instanceof BaseItem) {
                ((BaseItem) entity).shareCount += 1;
            }

            BaseManager.getInstance().shareFile(baseItem.resourceId, shareBaseBean.getId(), baseItem.ownerId,
                    new XbaseSubscriber<OkJson<String>>());
        }

        @Override
        public void shareToMore() {
            String content = "Hello friends, check this out! I have \"liked\" some excellent contents in this fantastic" +
                    " app called Secret Base! Want discover more? Check here:\n" + shareUrl;
            AppUtils.shareText(getActivity(), content, 10002);

            Analytics.onEvent("base_content_share_more");
        }
    }

    private void gotoLogin() {
        // Uses request 10001, so a successful login reloads the list in onActivityResult.
        startActivityForResult(new Intent(getActivity(), LoginSignupGuidActivity.class), 10001);
        getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold_still);
    }

    private void shareToAllMedia() {
        // Shares a fixed string resource with request code 0.
        AppUtils.shareText(getActivity(), getActivity().getResources().getString(R.string.sam_share_base_content), 0);
        Analytics.onEvent("base_share_dialog_pick");
    }

    /**
     * For share dialog
     */
    private UniqueStringCounter shareGate = new UniqueStringCounter();

    @Override
    public void onDetach() {
        super.onDetach();
        if (adapter != null) {
            adapter.destroyAds();
        }
    }

    public void addFileViews() {
        // Does nothing when no ids are pending. Otherwise it copies the set into a list and posts
        // it on the io scheduler with the shared headers, observing the answer on the main thread.
        // The subscriber adds nothing to the default handling.
        if (pendingFileIds.isEmpty()) {
            return;
        }
        List<String> fileIds = new ArrayList<>();
        Iterator<String> iterator = pendingFileIds.iterator();
        while (iterator.hasNext()) {
            fileIds.add(iterator.next());
        }
        AddFileViewParam param = new AddFileViewParam();
        param.fileIds = fileIds;
        XbaseRequestClient.Instance.getTestApiService()
                .addFileViews(XBaseHeader.Instance.getHeadersMap(), param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber<OkJson<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }
}
