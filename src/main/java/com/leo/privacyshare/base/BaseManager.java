/*
 * Holds the app's in-memory state for bases and runs the network calls that create, change, leave,
 * load and report bases and their files. The state covers the user's own and shared base lists, a
 * copy of the local database rows, the paged detail items of the open base and a per-id cache of
 * base info. Instance methods sign their headers with buildHeaders and usually add the user id
 * header, while every static helper takes XBaseHeader's shared headers and passes the result
 * straight to the caller's subscriber. Every request subscribes on the RxJava io scheduler and
 * delivers on the Android main thread, so results update the shared lists there before callbacks
 * fire. Detail loading allows one request at a time through loadingDetail, and video downloads are
 * registered by list position in downloadTasks.
 */
package com.leo.privacyshare.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONBaseItemBean;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.model.POSTBaseBean;
import com.leo.network.model.POSTBaseBeanWrap;
import com.leo.network.model.POSTDeleteBaseBean;
import com.leo.network.model.POSTReportBaseBean;
import com.leo.network.model.POSTReportBaseDataBean;
import com.leo.network.model.POSTUpdateBaseBean;
import com.leo.network.model.POSTUpdateBaseDataBean;
import com.leo.network.param.DeleteResourceParam;
import com.leo.network.param.LikeParam;
import com.leo.network.param.ReportParam;
import com.leo.network.param.SaveParam;
import com.leo.network.param.ShareFileParam;
import com.leo.network.param.UpdateFileParam;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.network.response.BaseMembersResponse;
import com.leo.network.response.MemberBasesResponse;
import com.leo.network.response.MyBaseDataResponse;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.database.LocalBaseDao;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.EncryptUtils;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.NetworkUtils;
import com.leo.privacyshare.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseManager {
    private static final String TAG = BaseManager.class.getSimpleName();

    // 管理我的组相关
    private List<MyBaseBean> myBases = new ArrayList<>();
    /**
     * Bases shared with the user, refilled by loadSharedBases; myBases above is the user's own
     * list, refilled by loadMyBases and trimmed by quitBase.
     */
    private List<MyBaseBean> sharedBases = new ArrayList<>();
    /**
     * Rows read from LocalBaseDao; loadLocalBases clears and refills this same list object and
     * returns it.
     */
    private List<MyBaseBean> localBases = new ArrayList<>();

    /**
     * Offline failures are posted here, so the callback runs on the main thread after the call
     * returns, as a network result would.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The task most recently started by downloadFile, for an image or a video.
     */
    private DownloadTask currentDownload = null;

    /**
     * Private so the only instance is the one made by SingletonHolder.
     */
    private BaseManager() {
    }

    /**
     * The holder class is initialized on the first getInstance call; the JVM's class
     * initialization makes that creation happen once even with concurrent callers.
     */
    private static final class SingletonHolder {
        private static BaseManager instance = new BaseManager();
    }

    public static BaseManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns a read-only view that reflects later changes to myBases; add or remove through it
     * throws UnsupportedOperationException. The synchronized wrapper locks on itself, not on this
     * manager.
     */
    public final List<MyBaseBean> getMyBases() {
        return Collections.synchronizedList(Collections.unmodifiableList(myBases));
    }

    /**
     * Same kind of read-only live view as getMyBases, over sharedBases.
     */
    public final List<MyBaseBean> getSharedBases() {
        return Collections.synchronizedList(Collections.unmodifiableList(sharedBases));
    }

    /**
     * Appends without a duplicate check and without syncing the stored file count.
     */
    public final void addSharedBase(MyBaseBean baseBean) {
        sharedBases.add(baseBean);
    }

    public final void addMyBase(MyBaseBean baseBean) {
        myBases.add(baseBean);
    }

    /**
     * Position is an index into myBases; an out-of-range value throws IndexOutOfBoundsException.
     */
    public final void removeMyBase(int position) {
        myBases.remove(position);
    }

    public final void removeSharedBase(int position) {
        sharedBases.remove(position);
    }

    /**
     * Changes the thumb of the bean held in myBases at that index, so every view of the list sees
     * it.
     */
    public final void setBaseThumb(int position, String thumbUrl) {
        myBases.get(position).setThumb(thumbUrl);
    }

    // 相册详情相关
    private List<BaseItem> detailItems = new ArrayList<>();
    /**
     * One entry per base id: putCachedBase replaces an older bean with the same id. The list is
     * cleared whenever a first detail page loads; detailItems above holds the items of all pages
     * loaded so far.
     */
    private List<MyBaseBean> cachedBases = new ArrayList<>();
    /**
     * Keyed by the caller's list position. Only video downloads are put here, so image downloads
     * never count in getDownloadingCount.
     */
    private HashMap<Integer, DownloadTask> downloadTasks = new HashMap<>();
    private List<BaseItem> pendingItems = new ArrayList<>();

    private boolean enabled = true;

    /**
     * Read-only live view; use getDetailItemList when the list itself must be changed.
     */
    public final List<BaseItem> getDetailItems() {
        return Collections.synchronizedList(Collections.unmodifiableList(detailItems));
    }

    /**
     * Returns the live list, so changes by the caller show up in the next getDetailItems view and
     * in the list handed to onSuccess.
     */
    public final List<BaseItem> getDetailItemList() {
        return detailItems;
    }

    /**
     * An index at or past the end is ignored rather than throwing.
     */
    public final void removeDetailItem(int index) {
        if (detailItems.size() > index) {
            detailItems.remove(index);
        }
    }

    /**
     * Drops the finished, failed and cancelled tasks, so only running downloads stay registered.
     */
    public final void releaseDownload() {
        // Removing through the iterator is what allows dropping entries during the loop without a
        // ConcurrentModificationException.
        for (Iterator<DownloadTask> it = downloadTasks.values().iterator(); it.hasNext(); ) {
            if (it.next().getStatus() != DownloadTask.Status.DOWNLOADING) {
                it.remove();
            }
        }
    }

    /**
     * Returns null when no task was registered for that position or it was dropped by
     * releaseDownload.
     */
    public final DownloadTask getDownloadTask(int index) {
        return downloadTasks.get(index);
    }

    /**
     * Counts only registered tasks still in DOWNLOADING; for example two running and one finished
     * gives 1.
     */
    public final int getDownloadingCount() {
        int count = 0;
        for (DownloadTask task : downloadTasks.values()) {
            if (task.getStatus() == DownloadTask.Status.DOWNLOADING) {
                count++;
            }
        }
        return count;
    }

    /**
     * Files picked for saving outside a base's list (a single file from a chat); callers add to it.
     */
    public final List<BaseItem> getPendingItems() {
        return pendingItems;
    }

    public final List<MyBaseBean> getCachedBases() {
        return Collections.synchronizedList(Collections.unmodifiableList(cachedBases));
    }

    /**
     * Matches by id with equals on the cached bean's id, so a cached bean with a null id would
     * throw here. Returns null when nothing matches.
     */
    public final MyBaseBean findCachedBase(String baseId) {
        synchronized (this) {
            for (MyBaseBean mb : cachedBases) {
                if (mb.getId().equals(baseId)) {
                    return mb;
                }
            }
        }
        return null;
    }

    /**
     * The nested findCachedBase call takes the same monitor again, which Java allows. The replaced
     * bean is removed and the new one appended, so the latest version sits at the end.
     */
    public final void putCachedBase(MyBaseBean newBase) {
        synchronized (this) {
            MyBaseBean mb = findCachedBase(newBase.getId());
            if (mb != null) {
                cachedBases.remove(mb); // remove old base
            }
            cachedBases.add(newBase); // always add latest
        }
    }

    private DetailCallback detailCallback = null;

    /**
     * Receives the loaded base info with either all items so far (first page) or just the new
     * page's items; status codes are listed on fetchBaseDetail.
     */
    public interface DetailCallback {
        void onSuccess(MyBaseBean base, List<BaseItem> items);

        void onFailure(int status);
    }

    /**
     * Sends the name, description and the two permission flags as a "new" operation. Offline, a
     * toast is shown and the callback gets false with reason "no network" and a Throwable, both on
     * the main thread.
     */
    public final void createBase(String name, String description, boolean raw, boolean publicBase, final CreateCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.getInstance().getApplicationContext(), R.string.network_off, Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onResult(false, "no network", null, new Throwable("no network"));
                    }
                }
            });
            return;
        }

        // The signed headers carry no user id, so it is added for every base operation.
        Map<String, String> headersMap = buildHeaders();
        String userId = AccountManager.getInstance().getAccountInfo().getUserId();
        headersMap.put("X-Leo-userid", userId);

        POSTBaseBean mPOSTBaseBean = new POSTBaseBean();
        mPOSTBaseBean.name = name;
        mPOSTBaseBean.desc = description;
        mPOSTBaseBean.authUpload = raw;
        mPOSTBaseBean.authPublic = publicBase;
        XbaseRequestClient.Instance.getTestApiService().getBaseOperation(headersMap, "new", new POSTBaseBeanWrap
                (mPOSTBaseBean)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new
                XbaseSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        // The callback receives the server's ok flag and reason together with the
                        // returned base wrapped as a MyBaseBean.
                        OkJson<JSONMyBaseBean> mOkJson = (OkJson<JSONMyBaseBean>) o;
                        super.onNext(mOkJson);
                        if (callback != null) {
                            callback.onResult(mOkJson.ok, mOkJson.reason, new MyBaseBean(mOkJson.data), null);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            callback.onResult(false, "request error", null, throwable);
                        }
                    }
                });
    }

    /**
     * Codes passed to onCode: 0 when offline, on a failed request or a response that is not ok,
     * and 2 when the session is invalid. The offline path calls the callback without a null check,
     * so it must be non-null then.
     */
    public final void updateBase(String bid, String name, String description, boolean rawAuth, boolean publicEnabled,
                                 final StatusCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onCode(0);
                }
            });
            return;
        }

        Map<String, String> headersMap = buildHeaders();
        String userId = AccountManager.getInstance().getAccountInfo().getUserId();
        headersMap.put("X-Leo-userid", userId);

        POSTUpdateBaseBean mPOSTUpdateBaseBean = new POSTUpdateBaseBean();
        mPOSTUpdateBaseBean.bid = bid;
        mPOSTUpdateBaseBean.data = new POSTUpdateBaseDataBean();
        mPOSTUpdateBaseBean.data.name = name;
        mPOSTUpdateBaseBean.data.desc = description;
        mPOSTUpdateBaseBean.data.authUpload = rawAuth;
        mPOSTUpdateBaseBean.data.authPublic = publicEnabled;
        // An "update" operation that sends the bid with a data object holding all four editable
        // fields.
        XbaseRequestClient.Instance.getTestApiService().getBaseOperation(headersMap, "update",
                mPOSTUpdateBaseBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber() {
            @Override
            public void onNext(Object o) {
                OkJson<JSONMyBaseBean> mOkJson = (OkJson<JSONMyBaseBean>) o;
                super.onNext(mOkJson);
                if (callback != null) {
                    if (mOkJson.ok) {
                        callback.onResult(true);
                    } else {
                        callback.onCode(0);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.onCode(0);
                }
            }

            @Override
            public void onAccountSessionInvalid() {
                if (callback != null) {
                    callback.onCode(2);
                }
            }
        });
    }

    /**
     * Fire-and-forget: no network check and no callback; only a request failure is recorded, as
     * the analytics event "info_report_fail".
     */
    public final void reportBase(String bid, String issue) {
        Map<String, String> headersMap = buildHeaders();
        String userId = AccountManager.getInstance().getAccountInfo().getUserId();
        headersMap.put("X-Leo-userid", userId);

        POSTReportBaseBean mPOSTReportBaseBean = new POSTReportBaseBean();
        mPOSTReportBaseBean.bid = bid;
        mPOSTReportBaseBean.data = new POSTReportBaseDataBean();
        mPOSTReportBaseBean.data.issue = issue;
        XbaseRequestClient.Instance.getTestApiService().getBaseOperation(headersMap, "report",
                mPOSTReportBaseBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new XbaseSubscriber<OkJson<JSONMyBaseBean>>() {
                    @Override
                    public void onError(Throwable throwable) {
                        Analytics.onEvent("info_report_fail");
                    }
                });
    }

    /**
     * Returns at once without a request when callback is null.
     */
    public final void setBasePrivate(String bid, boolean isPrivate, final StatusCallback callback) {
        if (callback == null) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onCode(0);
                }
            });
            return;
        }

        Map<String, String> headersMap = buildHeaders();
        String userId = AccountManager.getInstance().getAccountInfo().getUserId();
        headersMap.put("X-Leo-userid", userId);

        POSTUpdateBaseBean mPOSTUpdateBaseBean = new POSTUpdateBaseBean();
        mPOSTUpdateBaseBean.bid = bid;
        mPOSTUpdateBaseBean.data = new POSTUpdateBaseDataBean();
        // Only isPrivate is set on the data object; the other fields keep whatever defaults
        // POSTUpdateBaseDataBean gives them.
        mPOSTUpdateBaseBean.data.isPrivate = isPrivate;

        XbaseRequestClient.Instance.getTestApiService().getBaseOperation(headersMap, "update", mPOSTUpdateBaseBean).subscribeOn
                (Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber() {

            @Override
            public void onNext(Object o) {
                OkJson mOkJson = (OkJson) o;
                super.onNext(mOkJson);
                if (callback != null) {
                    if (mOkJson.ok) {
                        callback.onResult(true);
                    } else if ("463".equals(mOkJson.reason)) {
                        callback.onCode(2);
                    } else {
                        callback.onCode(0);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (callback != null) {
                    callback.onCode(0);
                }
            }
        });
    }

    /**
     * Offline, a toast is shown on the calling thread and the callback is never called. Otherwise
     * it receives the server's ok flag, or false on a request error after the subscriber's own
     * error handling has run.
     */
    public final void deleteBase(String bid, final BoolCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(App.getInstance(), R.string.network_off, Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> headersMap = buildHeaders();
        String userId = AccountManager.getInstance().getAccountInfo().getUserId();
        headersMap.put("X-Leo-userid", userId);

        POSTDeleteBaseBean mPOSTDeleteBaseBean = new POSTDeleteBaseBean();
        mPOSTDeleteBaseBean.bid = bid;
        XbaseRequestClient.Instance.getTestApiService().getBaseOperation(headersMap, "delete", mPOSTDeleteBaseBean).subscribeOn
                (Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber() {
            @Override
            public void onNext(Object o) {
                OkJson mOkJson = (OkJson) o;
                super.onNext(mOkJson);
                if (callback != null) {
                    callback.onResult(mOkJson.ok);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Codes passed to onCode: 0 offline or on a request error, 401 when the session is invalid,
     * and otherwise the server reason parsed as an integer. The offline path calls callback
     * without a null check.
     */
    public final void quitBase(final String bid, final StatusCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onCode(0);
                }
            });
            return;
        }

        Map<String, String> headersMap = buildHeaders();
        String userId = AccountManager.getInstance().getAccountInfo().getUserId();
        headersMap.put("X-Leo-userid", userId);
        POSTDeleteBaseBean mPOSTDeleteBaseBean = new POSTDeleteBaseBean();
        mPOSTDeleteBaseBean.bid = bid;
        XbaseRequestClient.Instance.getTestApiService().getBaseOperation(headersMap, "quit", mPOSTDeleteBaseBean).subscribeOn
                (Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber() {
            @Override
            public final void onNext(Object o) {
                OkJson mOkJson = (OkJson) o;
                super.onNext(mOkJson);
                if (callback != null) {
                    if (mOkJson.ok) {
                        // Keeps myBases in step with the server by removing the first entry with
                        // this id before reporting success; nothing is removed when no id matches.
                        for (int i = 0; i < myBases.size(); i++) {
                            if (myBases.get(i).getId().equals(bid)) {
                                myBases.remove(i);
                                break;
                            }
                        }
                        callback.onResult(true);
                    } else {
                        // reason is expected to be numeric here; Integer.parseInt throws
                        // NumberFormatException otherwise.
                        callback.onCode(Integer.parseInt(mOkJson.reason));
                    }
                }
            }

            @Override
            public final void onError(Throwable throwable) {
                if (callback != null) {
                    callback.onCode(0);
                }
            }

            @Override
            public final void onAccountSessionInvalid() {
                if (callback != null) {
                    callback.onCode(401);
                }
            }
        });
    }

    /**
     * Signs each request with a timestamp: seq is the current time in milliseconds and sign is the
     * MD5 digest of seq + "_" + session. For example seq "1000" and session "s" give the digest of
     * "1000_s"; when logged out the session part is empty, giving "1000_".
     */
    private Map<String, String> buildHeaders() {
        long now = System.currentTimeMillis();
        String seq = String.valueOf(now);
        String session = AccountManager.getInstance().isLoggedIn() ? AccountManager.getInstance().getAccountInfo().getSession() : "";
        String signSource = seq + "_" + session;
        String sign = "";
        try {
            // If digesting throws, the stack trace is printed and sign stays an empty string, so
            // the request still goes out.
            sign = EncryptUtils.digest(signSource, "MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HashMap<String, String> headersMap = new HashMap<String, String>();
        // The version header is the app's version code as a decimal string.
        headersMap.put("X-Leo-version", String.valueOf(AppUtils.getVersionCode(App.getInstance().getApplicationContext())));
        headersMap.put("X-Leo-seq", seq);
        headersMap.put("X-Leo-sign", sign);
        return headersMap;
    }

    /**
     * Static and uses XBaseHeader's shared headers. The code travels in the bid field of the
     * request bean. Offline, only a toast is shown and the subscriber is never notified.
     */
    public static void joinBase(String bcode, XbaseSubscriber<OkJson<JSONMyBaseBean>> subscriber) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.show(R.string.network_off);
            return;
        }
        POSTDeleteBaseBean mPOSTDeleteBaseBean = new POSTDeleteBaseBean();
        mPOSTDeleteBaseBean.bid = bcode;
        XbaseRequestClient.Instance.getTestApiService().getBaseOperation(XBaseHeader.Instance.getHeadersMap(), "join",
                mPOSTDeleteBaseBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * True while a fetchBaseDetail request is in flight; further calls during that time return
     * without a request or a callback.
     */
    private boolean loadingDetail = false;

    /**
     * Uses the signed-in user's id with no bcode and no visit flag, so it is meant for following a
     * non-empty nextUrl; an empty one starts a first-page request with a null bcode.
     */
    public final void loadBaseDetail(String nextUrl, DetailCallback callback) {
        fetchBaseDetail(null, AccountManager.getInstance().getUserId(), false, nextUrl, callback);
    }

    public final boolean isLoadingDetail() {
        return loadingDetail;
    }

    /**
     * Loads one page of a base's detail. A first page fetches by bcode, with visit sent as "1"
     * when requested; later pages follow the server's next url. onFailure receives 0 when offline,
     * 5 on a request failure, 2 on an invalid session, and otherwise the numeric reason.
     */
    public final void fetchBaseDetail(String bcode, String userId, boolean visit, final String nextUrl, final DetailCallback
            callback) {
        // Returns before loadingDetail is set, so a null callback leaves no request running.
        if (callback == null) {
            return;
        }

        // Unlike most methods here, the offline failure is delivered synchronously on the calling
        // thread.
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onFailure(0);
            return;
        }

        if (loadingDetail) {
            return;
        }
        loadingDetail = true;

        final String baseId;
        int page = 1;
        String key = null;
        Map<String, String> headersMap = buildHeaders();
        if (!TextUtils.isEmpty(userId)) {
            headersMap.put("X-Leo-userid", userId);
        }
        Observable<OkJson<BaseDetailDataResponse>> ob;
        final String targetUrl;
        // The literal string "null" counts as no next url, the same as null or empty.
        if (TextUtils.isEmpty(nextUrl) || nextUrl.equals("null")) {
            String mVisit = null;
            if (visit) {
                mVisit = "1";
            }
            ob = XbaseRequestClient.Instance.getTestApiService().getBaseDetailData(headersMap, bcode, mVisit);
            baseId = bcode;
            // This url is used only to tell first pages from later ones: it never equals nextUrl
            // on a first page, and targetUrl is nextUrl itself on later pages.
            targetUrl = "http://api.photoshare.example/bases/show?id=" + baseId + (visit ? "&visit=1" : "");

        } else {
            // For a next url shaped like "show?id=42&detail=3&p=abc", the id is "42", the page is
            // 3 and the key is "abc", read by the helpers below.
            baseId = getPathParam(nextUrl, "id=", "&detail");
            // When the detail parameter is missing, page keeps its default of 1.
            String pageParam = getPathParam(nextUrl, "detail=", "&p");
            if (pageParam != null) {
                page = Integer.valueOf(pageParam);
            }
            key = getPathTail(nextUrl, "&p=");
            ob = XbaseRequestClient.Instance.getXBaseApiService().getBaseDetailData(headersMap, baseId, page, key);
            targetUrl = nextUrl;
        }

        ob.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber() {

            @Override
            public void onNext(Object o) {
                OkJson<BaseDetailDataResponse> mOkJson = (OkJson<BaseDetailDataResponse>) o;
                super.onNext(mOkJson);
                if (mOkJson.ok) {
                    // first page: reset previously loaded detail data
                    if (!targetUrl.equals(nextUrl)) {
                        detailItems.clear();
                        cachedBases.clear();
                    }

                    // The base bean is cached before its next url is set; since the cache holds
                    // this same object, the later setNextUrl call is still visible through
                    // findCachedBase.
                    MyBaseBean mMyBaseBean = new MyBaseBean(mOkJson.data.info);
                    // parse detail items
                    List<BaseItem> moreItems = new ArrayList<>();
                    for (JSONBaseItemBean item : mOkJson.data.list) {
                        moreItems.add(new BaseItem(item));
                    }
                    detailItems.addAll(moreItems);
                    putCachedBase(mMyBaseBean);
                    // An empty next url marks the last page, so callers can tell there is nothing
                    // more to load.
                    if (!TextUtils.isEmpty(mOkJson.data.next)) {
                        mMyBaseBean.setNextUrl(mOkJson.data.next);
                    } else {
                        mMyBaseBean.setNextUrl("");
                    }

                    if (!targetUrl.equals(nextUrl)) {
                        // return the whole detail item list instead of the incremental list
                        callback.onSuccess(mMyBaseBean, detailItems);
                    } else {
                        callback.onSuccess(mMyBaseBean, moreItems);
                    }
                } else {
                    // reason must hold a numeric status here. It is passed straight to onFailure.
                    int status = Integer.valueOf(mOkJson.reason);
                    callback.onFailure(status);
                }
                // The flag is cleared only after the callback has run, so a fetchBaseDetail call
                // made from inside onSuccess or onFailure still finds it set and returns without
                // doing anything.
                loadingDetail = false;
            }

            @Override
            public final void onError(Throwable e) {
                if (callback != null) {
                    // The if is always true here, since callback was checked at the start of the
                    // method.
                    callback.onFailure(5);
                }
                loadingDetail = false;
            }

            @Override
            public final void onAccountSessionInvalid() {
                callback.onFailure(2);
            }
        });
    }

    /**
     * onResult reports the server's ok flag on success; onCode carries a numeric status whose
     * meaning is set by each method that uses it.
     */
    public interface StatusCallback {
        void onResult(boolean ok);

        void onCode(int status);
    }

    /**
     * Returns everything after paramName, as "abc" from "show?id=42&p=abc" with "&p=". A match at
     * index 0, no match, or nothing after the name gives null.
     */
    private static String getPathTail(String url, String paramName) {
        String val = null;
        int start = url.indexOf(paramName);
        if (start > 0) {
            start += paramName.length();
            if (start < url.length()) {
                val = url.substring(start);
            }
        }
        return val;
    }

    /**
     * Returns the text between paramName and the first occurrence of nextDelim. With
     * "show?id=42&detail=3" it gives "42" for "id=" and "&detail". A match at index 0, a missing
     * delimiter or a delimiter before the value gives null.
     */
    private static String getPathParam(String url, String paramName, String nextDelim) {
        String val = null;
        int start = url.indexOf(paramName);
        if (start > 0) {
            start += paramName.length();
            int end = url.indexOf(nextDelim);
            if (start < end) {
                val = url.substring(start, end);
            }
        }
        return val;
    }

    /**
     * callback is required, since it is called without a check. onFailure gets 0 when offline, 1 on
     * a request error, and otherwise the numeric reason. The user id header is added only when
     * userId is non-empty.
     */
    public final void loadBaseMembers(final String bid, String userId, final MembersCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onFailure(0);
                }
            });
            return;
        }

        Map<String, String> headersMap = buildHeaders();
        if (!TextUtils.isEmpty(userId)) {
            headersMap.put("X-Leo-userid", userId);
        }
        // Offline failures are posted to the main thread; results arrive on the main thread from
        // the scheduler.
        XbaseRequestClient.Instance.getTestApiService().getBaseMemberList(headersMap, bid).subscribeOn(Schedulers.io()).observeOn
                (AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber() {
                    @Override
                    public final void onNext(Object o) {
                        OkJson<BaseMembersResponse> mOkJson = (OkJson<BaseMembersResponse>) o;
                        super.onNext(mOkJson);
                        // On success the members are passed on as returned by the server, and only
                        // the base info is converted to a MyBaseBean.
                        if (mOkJson.ok) {
                            List<BaseMemberBean> items = mOkJson.data.list;
                            MyBaseBean mMyBaseBean = new MyBaseBean(mOkJson.data.info);
                            callback.onSuccess(mMyBaseBean, items);
                        } else {
                            int status = Integer.valueOf(mOkJson.reason);
                            callback.onFailure(status);
                        }
                    }

                    @Override
                    public final void onError(Throwable e) {
                        callback.onFailure(1);
                    }
                });
    }

    /**
     * Static pass-through with XBaseHeader's shared headers and no network check; the caller's
     * subscriber receives the result on the main thread.
     */
    public static void fetchBaseDetailByCode(String bcode, XbaseSubscriber<OkJson<BaseDetailDataResponse>> subscriber) {
        XbaseRequestClient.Instance.getTestApiService().getBaseDetailByCode(XBaseHeader.Instance.getHeadersMap(),
                bcode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Starts a download for an item unless its file already exists, and returns true only when a
     * download was started or is running for it. Images and GIFs go to .XBaseGallery/Download/ as
     * hash plus a type suffix; for example, hash "ab12" of a GIF becomes "ab12.gif.xtmi". Videos
     * go to .XBaseGallery/cache/ under the bare hash.
     */
    public final boolean downloadFile(Context context, BaseItem bi, DownloadTask.DownloadListener listener, boolean
            forceDownload, int position) {
        final String TypeImage = ".png.xtmi";
        final String TypeLiveImage = ".gif.xtmi";
        final String TypeVideo = ".mp4.xtmv";
        String extension = "";
        // Only videos take the cache branch below; every other type, GIF aside, is treated as a
        // plain image.
        boolean isCache = (bi.type == BaseItem.ItemType.VIDEO);
        if (isCache) {
            extension = TypeVideo;
        } else if (bi.type == BaseItem.ItemType.GIF) {
            extension = TypeLiveImage;
        } else {
            extension = TypeImage;
        }

        boolean ret = false;

        String stringDir;
        // The save directory is created even for videos, since the file check below always looks
        // there first.
        stringDir = AppPaths.SAVE_DIR;
        LogUtils.debug(TAG, "stringDir ==" + stringDir);
        File tmpFile = new File(stringDir);
        if (!tmpFile.exists()) {
            tmpFile.mkdirs();
        }
        String fileName = bi.hash + extension;
        LogUtils.debug(TAG, "fileName ==" + fileName);
        File targetFile = new File(stringDir + fileName);
        boolean download;
        // A file already at the save path means nothing is downloaded and false is returned, for
        // videos as well.
        if (!targetFile.exists()) {
            download = true;
        } else {
            download = false;
        }

        if (download) {
            if (isCache) {
                // videos are downloaded into the cache folder, keyed by hash
                stringDir = AppPaths.CACHE_DIR;
                LogUtils.debug(TAG, "stringDir ==" + stringDir);
                File cacheDir = new File(stringDir);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                File file = new File(stringDir + bi.hash);

                LogUtils.debug(TAG, "file path : " + file.getAbsolutePath());
                // A task registered at this list position, if any, possibly for a different item.
                DownloadTask running = downloadTasks.get(position);
                // Reuse needs all four: no cached file yet, a task at this position, still
                // downloading, and the same source url. A failed or finished task at the position
                // falls to the next branch and is replaced.
                if (!file.exists() && running != null && running.getStatus() == DownloadTask.Status.DOWNLOADING
                        && running.getUrl().equals(bi.file)) {
                    // this video is already on its way: the new listener follows the same task
                    running.setListener(listener);
                    ret = true;
                } else if (!file.exists()) {
                    // Replaces any task at this position in downloadTasks, and currentDownload now
                    // points at this one.
                    currentDownload = DownloadTask.create(bi.file, stringDir, file.getName());
                    downloadTasks.put(position, currentDownload);
                    currentDownload.setListener(listener);
                    currentDownload.start();

                    ret = true;
                }
            } else {
                // Image downloads are started without being registered in downloadTasks, so they
                // cannot be found by position.
                currentDownload = DownloadTask.create(bi.file, stringDir, fileName);
                currentDownload.setListener(listener);
                currentDownload.start();
                ret = true;
            }
        }
        // False when the file already exists in the save directory, or when a video's cached file
        // already exists.
        return ret;

    }

    /**
     * The list is cleared before the query, so a failing query leaves it empty rather than holding
     * the old rows.
     */
    public final List<MyBaseBean> loadLocalBases() {
        try {
            localBases.clear();
            localBases.addAll(LocalBaseDao.Instance.queryAll());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localBases;
    }

    /**
     * A null callback means no request at all. onCode gets 0 when offline and 1 on a request
     * error; otherwise onResult gets the server's ok flag.
     */
    public final void loadMyBases(final StatusCallback callback) {
        if (callback == null) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onCode(0);
                }
            });
            return;
        }

        Map<String, String> headersMap = buildHeaders();
        if (AccountManager.getInstance().isLoggedIn()) {
            String userId = AccountManager.getInstance().getAccountInfo().getUserId();
            headersMap.put("X-Leo-userid", userId);
        }
        // The second argument is 0 here and 1 in loadSharedBases. Because observeOn comes before
        // map, the mapping below runs on the main thread, where myBases is replaced.
        XbaseRequestClient.Instance.getTestApiService().getMyBaseList(headersMap, 0).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).map(new Func1() {
            @Override
            public final Object call(Object o) {
                OkJson<MyBaseDataResponse> orig = (OkJson<MyBaseDataResponse>) o;
                // myBases is replaced only when the response has a list; otherwise the old entries
                // stay.
                if (orig.data != null && orig.data.list != null) {
                    myBases.clear();
                    for (JSONMyBaseBean baseBean : orig.data.list) {
                        myBases.add(new MyBaseBean(baseBean));
                    }
                }

                OkJson<List<MyBaseBean>> ret = new OkJson<>();
                ret.ok = orig.ok;
                ret.reason = orig.reason;
                // The returned data is the live myBases list itself, not a copy.
                ret.data = myBases;
                // Runs on every response, so the stored count follows the list even when it was
                // left unchanged.
                syncMyCount();
                return ret;
            }
        }).subscribe(new XbaseSubscriber() {
            @Override
            public final void onNext(Object o) {
                OkJson<List<MyBaseBean>> okJson = (OkJson<List<MyBaseBean>>) o;
                super.onNext(okJson);
                callback.onResult(okJson.ok);
            }

            @Override
            public final void onError(Throwable e) {
                callback.onCode(1);
            }
        });
    }

    /**
     * Loads one page of another user's bases without touching myBases. The map runs before
     * subscribeOn, so it runs on the io thread, and the caller's subscriber receives a fresh list
     * on the main thread. There is no network check.
     */
    public final void loadMyBasesPage(String userId, int page, XbaseSubscriber<OkJson<List<MyBaseBean>>> subscriber) {
        Map<String, String> headersMap = buildHeaders();
        if (AccountManager.getInstance().isLoggedIn()) {
            String mine = AccountManager.getInstance().getAccountInfo().getUserId();
            headersMap.put("X-Leo-userid", mine);
        }
        XbaseRequestClient.Instance.getTestApiService().getMyBaseList(headersMap, userId, page).map(new Func1() {
            @Override
            public Object call(Object o) {
                OkJson<MyBaseDataResponse> orig = (OkJson<MyBaseDataResponse>) o;
                OkJson<List<MyBaseBean>> mOkJson = new OkJson<>();
                // data stays null when the response has no list.
                if (orig.data != null && orig.data.list != null) {
                    mOkJson.data = new ArrayList<MyBaseBean>(orig.data.list.size());
                    for (JSONMyBaseBean baseBean : orig.data.list) {
                        mOkJson.data.add(new MyBaseBean(baseBean));
                    }
                }
                mOkJson.ok = orig.ok;
                mOkJson.reason = orig.reason;
                return mOkJson;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Same flow as loadMyBases, but fills sharedBases and updates the shared file count.
     */
    public final void loadSharedBases(final StatusCallback callback) {
        if (callback == null) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onCode(0);
                }
            });
            return;
        }

        Map<String, String> headersMap = buildHeaders();
        if (AccountManager.getInstance().isLoggedIn()) {
            String userId = AccountManager.getInstance().getAccountInfo().getUserId();
            headersMap.put("X-Leo-userid", userId);
        }
        XbaseRequestClient.Instance.getTestApiService().getMyBaseList(headersMap, 1).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).map(new Func1() {
            @Override
            public final Object call(Object o) {
                OkJson<MyBaseDataResponse> orig = (OkJson<MyBaseDataResponse>) o;
                // sharedBases is replaced only when the response carries a list; otherwise the
                // previous entries remain.
                if (orig.data != null && orig.data.list != null) {
                    sharedBases.clear();
                    for (JSONMyBaseBean baseBean : orig.data.list) {
                        sharedBases.add(new MyBaseBean(baseBean));
                    }
                }

                OkJson<List<MyBaseBean>> ret = new OkJson<>();
                ret.ok = orig.ok;
                ret.reason = orig.reason;
                ret.data = sharedBases;
                syncSharedCount();
                return ret;
            }
        }).subscribe(new XbaseSubscriber() {
            @Override
            public final void onNext(Object o) {
                OkJson<List<MyBaseBean>> okJson = (OkJson<List<MyBaseBean>>) o;
                super.onNext(okJson);
                callback.onResult(okJson.ok);
            }

            @Override
            public final void onError(Throwable e) {
                callback.onCode(1);
            }
        });
    }

    /**
     * Returns true only when the DAO reports at least one changed row, after reloading localBases;
     * zero rows or an exception give false.
     */
    public final boolean updateLocalBase(int fileCount, String baseId, int authRole) {
        try {
            long ret = LocalBaseDao.Instance.update(fileCount, baseId, authRole);
            if (ret > 0) {
                loadLocalBases();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Static and without a network check; the new name and description go in the parameter's map
     * under "name" and "desc".
     */
    public static void updateFileInfo(String mFid, String name, String desc, XbaseSubscriber<OkJson<String>> subscriber) {
        UpdateFileParam mUpdateFileParam = new UpdateFileParam();
        mUpdateFileParam.mFid = mFid;
        mUpdateFileParam.mMap = new HashMap<>();
        mUpdateFileParam.mMap.put("name", name);
        mUpdateFileParam.mMap.put("desc", desc);
        XbaseRequestClient.Instance.getTestApiService().updateFile(XBaseHeader.Instance.getHeadersMap(),
                mUpdateFileParam).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Offline, only a toast is shown and the subscriber is never notified.
     */
    public static void deleteFile(String mFid, int timeToMute, String bid, String uid, XbaseSubscriber<OkJson<String>>
            subscriber) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.show(R.string.network_off);
            return;
        }

        DeleteResourceParam mDeleteResourceParam = new DeleteResourceParam();
        mDeleteResourceParam.mFileId = mFid;
        mDeleteResourceParam.mMap = new HashMap<>();
        mDeleteResourceParam.mMap.put("ownerId", uid);
        mDeleteResourceParam.mMap.put("bid", bid);
        // A negative timeToMute leaves the key out, so -1 sends only ownerId and bid, while 0
        // sends "0".
        if (timeToMute >= 0) {
            mDeleteResourceParam.mMap.put("timeToMute", String.valueOf(timeToMute));
        }
        XbaseRequestClient.Instance.getTestApiService().deleteFile(XBaseHeader.Instance.getHeadersMap(),
                mDeleteResourceParam).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Static pass-through with shared headers and no network check.
     */
    public static void likeFile(String mFid, int mLikeId, String mBaseId, String mUid, XbaseSubscriber<OkJson<String>>
            subscriber) {
        LikeParam mLikeParam = new LikeParam();
        mLikeParam.mFid = mFid;
        mLikeParam.mLikeId = mLikeId;
        mLikeParam.mBaseId = mBaseId;
        mLikeParam.mUid = mUid;
        XbaseRequestClient.Instance.getTestApiService().likeFile(XBaseHeader.Instance.getHeadersMap(),
                mLikeParam).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Static pass-through with shared headers and no network check.
     */
    public static void saveFile(String mFid, String mBaseId, String mUid, XbaseSubscriber<OkJson<String>> subscriber) {
        SaveParam mSaveBean = new SaveParam();
        mSaveBean.mFid = mFid;
        mSaveBean.mBaseId = mBaseId;
        mSaveBean.mUid = mUid;
        XbaseRequestClient.Instance.getTestApiService().saveFile(XBaseHeader.Instance.getHeadersMap(),
                mSaveBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Returns the Subscription so the caller can unsubscribe before the result arrives.
     */
    public static Subscription submitReport(String mFid, String mBaseId, String mIssue, String mOwnerId, XbaseSubscriber<OkJson<String>> subscriber) {
        ReportParam mReportParam = new ReportParam();
        mReportParam.mFid = mFid;
        mReportParam.mBaseId = mBaseId;
        mReportParam.mIssue = mIssue;
        mReportParam.mOwnerId = mOwnerId;
        return XbaseRequestClient.Instance.getTestApiService().uploadReport(XBaseHeader.Instance.getHeadersMap(),
                mReportParam).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Returns the Subscription like submitReport, for the share request.
     */
    public static Subscription shareFile(String mFid, String mBaseId, String mOwnerId, XbaseSubscriber<OkJson<String>> subscriber) {
        ShareFileParam mShareFileParam = new ShareFileParam();
        mShareFileParam.mFid = mFid;
        mShareFileParam.mBaseId = mBaseId;
        mShareFileParam.mOwnerId = mOwnerId;
        return XbaseRequestClient.Instance.getTestApiService().shareFile(XBaseHeader.Instance.getHeadersMap(),
                mShareFileParam).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * A null callback means no request. Offline, onFailed is posted to the main thread; a response
     * that is not ok and a request error also end in onFailed.
     */
    public final void loadMemberBases(MemberListCallback callback, String userId) {
        if (callback == null) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onFailed();
                }
            });
            return;
        }

        Map<String, String> headersMap = buildHeaders();
        if (AccountManager.getInstance().isLoggedIn()) {
            String myUserId = AccountManager.getInstance().getAccountInfo().getUserId();
            headersMap.put("X-Leo-userid", myUserId);
        }
        XbaseRequestClient.Instance.getTestApiService().getMemberBaseList(headersMap, userId).subscribeOn(Schedulers.io()).observeOn
                (AndroidSchedulers.mainThread()).subscribe(new XbaseSubscriber() {
            @Override
            public final void onNext(Object o) {
                OkJson<MemberBasesResponse> mOkJson = (OkJson<MemberBasesResponse>) o;
                super.onNext(mOkJson);
                LogUtils.info("member_base", "member base status:" + mOkJson.ok);
                if (mOkJson.ok) {
                    BaseMemberBean memberInfo = mOkJson.data.info;
                    List<MyBaseBean> bases = new ArrayList<>();
                    // A null or empty list from the server still yields an empty, non-null list
                    // for onLoaded.
                    if (mOkJson.data.list != null && mOkJson.data.list.size() > 0) {
                        for (JSONMyBaseBean mJSONMyBaseBean : mOkJson.data.list) {
                            bases.add(new MyBaseBean(mJSONMyBaseBean));
                        }
                    }
                    callback.onLoaded(memberInfo, bases);
                } else {
                    callback.onFailed();
                }
            }

            @Override
            public final void onError(Throwable e) {
                // Request errors are also recorded as the analytics event "other_fail".
                callback.onFailed();
                Analytics.onEvent("other_fail");
            }
        });
    }

    /**
     * Static pass-through using XBaseHeader's shared headers and fixed request values; the
     * subscriber receives the result on the main thread.
     */
    public static void loadBasePage(String bid, boolean lastPage, boolean forwards, int tagId, int alum, XbaseSubscriber<OkJson<BaseShowInfo>> subscriber) {
        XbaseRequestClient.Instance.getXBaseApiService().getBaseDetailByPage(XBaseHeader.Instance.getHeadersMap(),
                bid, "0", tagId, 10, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * err is non-null only on the offline path and on a request error; reason is then "no network"
     * or "request error".
     */
    public interface CreateCallback {
        void onResult(boolean ok, String reason, MyBaseBean baseBean, Throwable err);
    }

    /**
     * Used by deleteBase with the server's ok flag, or false on a request error.
     */
    public interface BoolCallback {
        void onResult(boolean ok);
    }

    public interface DeleteCallback {
        void onResult(boolean success);

        void onError(int code);
    }

    /**
     * On success the list is never null, though it may be empty.
     */
    public interface MemberListCallback {
        void onLoaded(BaseMemberBean info, List<MyBaseBean> list);

        void onFailed();
    }

    /**
     * onSuccess gets the base info and the raw member list; status codes are listed on
     * loadBaseMembers.
     */
    public interface MembersCallback {
        void onSuccess(MyBaseBean base, List<BaseMemberBean> items);

        void onFailure(int status);
    }

    /**
     * Sums each shared base's file count and stores it; for example counts 3 and 4 store 7, and an
     * empty list stores 0.
     */
    public final void syncSharedCount() {
        int count = 0;
        for (MyBaseBean baseBean : sharedBases) {
            count += baseBean.getShareBaseFileCount();
        }
        AppSettings.getInstance().setSharedBaseFileCount(count);
    }

    /**
     * Sums each of the user's own bases' file counts and stores the total, 0 for an empty list.
     */
    public final void syncMyCount() {
        int count = 0;
        for (MyBaseBean baseBean : myBases) {
            count += baseBean.getShareBaseFileCount();
        }
        AppSettings.getInstance().setMyBaseFileCount(count);
    }
}
